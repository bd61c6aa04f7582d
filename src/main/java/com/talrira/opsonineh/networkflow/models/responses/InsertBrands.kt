/*
 * Gson builds this from a JSON object, reading its "data" key as a list and its "meta" key as an
 * object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class InsertBrands(
    @SerializedName("data")
    val `data`: List<DataBrands>,
    @SerializedName("meta")
    val meta: MetaXBrands
)
