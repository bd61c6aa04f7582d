/*
 * Gson fills this pair from the insert and update keys of a brand JSON object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class BrandResponse(
    @SerializedName("insert")
    val insert: InsertBrands,
    @SerializedName("update")
    val update: UpdateBrands
)
