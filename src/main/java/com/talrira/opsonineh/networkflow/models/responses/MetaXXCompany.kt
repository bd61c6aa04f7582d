/*
 * Gson fills the single field from the JSON "pagination" object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class MetaXXCompany(
    @SerializedName("pagination")
    val pagination: PaginationXXCompany
)
