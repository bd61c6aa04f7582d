/*
 * Builds the HTTP client and Retrofit instance behind APIService, and exposes one shared service
 * through a top-level value.
 */
package com.talrira.opsonineh.networkflow.api

import com.talrira.opsonineh.utils.BASE_URL

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    // Request line and status only, so tokens and passwords stay out of the log
    private val interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
    /**
     * Connect, read and write each wait up to 180 seconds before the call fails with a timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .build()

    var retrofit: Retrofit = Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(BASE_URL)
        .client(client)
        .build()

    var apiService: APIService = retrofit.create(APIService::class.java)

}

/**
 * Initialised once, on first access to this file's top-level members, so every caller shares this
 * single client, its connection pool and its logger.
 */
var apiService: APIService = ApiClient().apiService
