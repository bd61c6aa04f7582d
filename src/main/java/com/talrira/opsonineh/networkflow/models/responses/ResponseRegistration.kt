package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * success arrives as a string; "true" means the account was created.
 */
data class ResponseRegistration(
    @SerializedName("success")
    val success: String,
    @SerializedName("api_token")
    val apiToken: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("details")
    val details: String
)
