package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Only the page count is kept; other paging keys are dropped on parse.
 */
data class PaginationXXGenerics(
    @SerializedName("total_pages")
    val total_pages: Int
)
