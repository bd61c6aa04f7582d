/*
 * Gson reads the JSON "email" key into a list of strings.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("email")
    val email: List<String>
)
