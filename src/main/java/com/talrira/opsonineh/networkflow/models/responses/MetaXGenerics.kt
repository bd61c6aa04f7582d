/*
 * Gson fills the single field from the JSON "pagination" object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class MetaXGenerics(
    @SerializedName("pagination")
    val pagination: PaginationXGenerics
)
