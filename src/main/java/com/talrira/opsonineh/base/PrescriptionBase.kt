package com.talrira.opsonineh.base

import android.app.Application
import android.content.Context

/**
 * Sets the shared context in onCreate, before AppUtils or WebService first read it.
 */
class PrescriptionBase : Application() {

    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
