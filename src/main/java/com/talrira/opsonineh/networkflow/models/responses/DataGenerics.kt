/*
 * Gson maps a generic entry's id and name keys to generic_id and generic_name.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class DataGenerics(
    @SerializedName("id")
    val generic_id: Int,
    @SerializedName("name")
    val generic_name: String
)
