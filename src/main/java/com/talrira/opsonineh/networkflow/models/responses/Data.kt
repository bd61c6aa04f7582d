/*
 * Holds one record's details and its Drug list, each property filled by Gson from the JSON key
 * named in its annotation.
 */
package com.talrira.opsonineh.networkflow.models.responses

import com.google.gson.annotations.SerializedName

/**
 * The note key fills advice; investigation, advice and weight are the only nullable properties.
 */
data class Data(
    @SerializedName("age")
    val age: String,
    @SerializedName("cc")
    val cc: String,
    @SerializedName("date")
    val date: String,
    @SerializedName("drugs")
    val drugs: List<Drug>,
    @SerializedName("id")
    val id: Int,
    @SerializedName("investigation")
    val investigation: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("sex")
    val sex: Int,
    @SerializedName("note")
    val advice: String?,
    @SerializedName("weight")
    val weight: String?
)
