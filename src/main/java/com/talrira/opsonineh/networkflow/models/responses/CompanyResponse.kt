/*
 * Gson fills this pair from the insert and update keys of a company JSON object.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class CompanyResponse(
    @SerializedName("insert")
    val insert: InsertCompany,
    @SerializedName("update")
    val update: UpdateCompany
)
