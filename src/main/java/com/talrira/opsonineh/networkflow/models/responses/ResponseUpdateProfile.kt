package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * success arrives as a string; "true" means the profile or photo was saved.
 */
data class ResponseUpdateProfile(
    @SerializedName("success")
    val success: String
)
