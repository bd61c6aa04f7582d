package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * One page of prescriptions under the insert key.
 */
data class ResponsePrescription(
    @SerializedName("insert")
    val insert: Insert
)
