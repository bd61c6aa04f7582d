package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * success arrives as a string. A failed login carries only success and message, so Gson leaves
 * the other properties null.
 */
data class ResponseLogin(
    @SerializedName("success")
    val success: String,
    @SerializedName("message")
    val message: String?,
    @SerializedName("api_token")
    val apiToken: String?,
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String?,
    @SerializedName("details")
    val details: String?,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("designation")
    val designation: String?,
    @SerializedName("organization")
    val organization: String?,
    @SerializedName("bmdc")
    val bmdc: String?,
    @SerializedName("photo")
    val photo: String?
)
