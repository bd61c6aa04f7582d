/*
 * Pairs an InsertGenerics and an UpdateGenerics object that Gson reads from the "insert" and
 * "update" JSON keys.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    @SerializedName("insert")
    val insert: InsertGenerics,
    @SerializedName("update")
    val update: UpdateGenerics
)
