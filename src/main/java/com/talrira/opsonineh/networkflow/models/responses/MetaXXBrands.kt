/*
 * Gson reads the JSON "pagination" object into the only field here.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class MetaXXBrands(
    @SerializedName("pagination")
    val pagination: PaginationXXBrands
)
