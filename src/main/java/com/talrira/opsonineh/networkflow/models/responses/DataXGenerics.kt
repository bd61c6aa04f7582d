/*
 * Holds one generic name and its id, parsed by Gson from snake_case JSON keys.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class DataXGenerics(
    @SerializedName("generic_id")
    val generic_id: Int,
    @SerializedName("generic_name")
    val generic_name: String
)
