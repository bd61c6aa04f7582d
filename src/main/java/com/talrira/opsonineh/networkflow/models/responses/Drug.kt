/*
 * Holds one drug entry that Gson reads by mapping snake_case JSON keys to camelCase properties
 * through @SerializedName. Every property except prescriptionId is nullable, so absent or null
 * keys come through as null.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * prescriptionId is a non-null Int, but Gson sets fields reflectively, so a missing key leaves it
 * at 0 instead of failing.
 */
data class Drug(
    @SerializedName("brand_id")
    val brandId: Int?,
    @SerializedName("brand_name")
    val brandName: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("dose")
    val dose: String?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("form")
    val form: String?,
    @SerializedName("generic_name")
    val genericName: String?,
    @SerializedName("id")
    val id: Int?,
    @SerializedName("notes")
    val notes: String?,
    @SerializedName("prescription_id")
    val prescriptionId: Int,
    @SerializedName("strength")
    val strength: String?,
    @SerializedName("updated_at")
    val updatedAt: String?
)
