/*
 * Gson reads the JSON "pagination" object into the only field here.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class MetaXXGenerics(
    @SerializedName("pagination")
    val pagination: PaginationXXGenerics
)
