package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * Holds the server id given to the saved prescription.
 */
data class ResponseCreatePrescription(
    @SerializedName("id")
    val id: Int
)
