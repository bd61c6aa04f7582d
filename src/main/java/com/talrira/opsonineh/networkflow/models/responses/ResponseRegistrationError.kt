package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * The reply to a refused registration: success is "false" and message lists the field errors.
 */
data class ResponseRegistrationError(
    @SerializedName("success")
    val success: String,
    @SerializedName("message")
    val message: Message
)
