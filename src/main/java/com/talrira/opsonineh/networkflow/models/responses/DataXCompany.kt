/*
 * Holds one company record parsed by Gson from snake_case JSON keys, with its timestamps kept as
 * raw strings.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * company_id uses the same key that DataXBrands carries.
 */
data class DataXCompany(
    @SerializedName("company_id")
    val company_id: Int,
    @SerializedName("company_name")
    val company_name: String,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("updated_at")
    val updated_at: String
)
