package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * JSON "total_pages" maps to totalPages.
 */
data class Pagination(
    @SerializedName("total_pages")
    val totalPages: Int
)
