/*
 * Gson reads one brand entry, mapping the id and name keys to brand_id and brand_name; strength is
 * the only property allowed null.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class DataBrands(
    @SerializedName("id")
    val brand_id: Int,
    @SerializedName("name")
    val brand_name: String,
    @SerializedName("company_id")
    val company_id: Int,
    @SerializedName("form")
    val form: String,
    @SerializedName("generic_id")
    val generic_id: Int,
    @SerializedName("strength")
    val strength: String?
)
