/*
 * Wraps a list of Data items and a Meta object that Gson reads from "data" and "meta".
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class Insert(
    @SerializedName("data")
    val `data`: List<Data>,
    @SerializedName("meta")
    val meta: Meta
)
