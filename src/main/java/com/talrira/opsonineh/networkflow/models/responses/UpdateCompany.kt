/*
 * Gson fills this from a reply: the "data" array as DataXCompany items, and the "meta" object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class UpdateCompany(
    @SerializedName("data")
    val `data`: List<DataXCompany>,
    @SerializedName("meta")
    val meta: MetaXXCompany
)
