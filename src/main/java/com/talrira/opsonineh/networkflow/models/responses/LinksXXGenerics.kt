/*
 * Gson copies the JSON "next" value into this single string field.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class LinksXXGenerics(
    @SerializedName("next")
    val next: String
)
