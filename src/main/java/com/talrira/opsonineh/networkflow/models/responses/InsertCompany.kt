/*
 * Gson fills both fields from a JSON object's "data" array and its "meta" object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class InsertCompany(
    @SerializedName("data")
    val `data`: List<DataCompany>,
    @SerializedName("meta")
    val meta: MetaXCompany
)
