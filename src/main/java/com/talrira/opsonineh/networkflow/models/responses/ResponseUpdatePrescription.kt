package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * success arrives as a string; "true" means the server applied the change.
 */
data class ResponseUpdatePrescription(
    @SerializedName("success")
    val success: String
)
