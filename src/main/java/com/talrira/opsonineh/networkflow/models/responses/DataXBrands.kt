/*
 * Holds one brand record that Gson fills by binding each property to its snake_case JSON key with
 * @SerializedName. Price, strength and packsize stay as text, not numbers.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * company_id and generic_id use the same JSON keys as the id fields of DataXCompany and
 * DataXGenerics.
 */
data class DataXBrands(
    @SerializedName("brand_id")
    val brand_id: Int,
    @SerializedName("brand_name")
    val brand_name: String,
    @SerializedName("company_id")
    val company_id: Int,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("form")
    val form: String,
    @SerializedName("generic_id")
    val generic_id: Int,
    @SerializedName("packsize")
    val packsize: String,
    @SerializedName("price")
    val price: String,
    @SerializedName("strength")
    val strength: String,
    @SerializedName("updated_at")
    val updated_at: String
)
