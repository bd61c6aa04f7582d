/*
 * Gson maps a company entry's id and name keys to company_id and company_name.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class DataCompany(
    @SerializedName("id")
    val company_id: Int,
    @SerializedName("name")
    val company_name: String
)
