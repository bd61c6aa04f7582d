/*
 * Starts DatabaseCopyService on each broadcast this receiver gets, without reading the incoming
 * intent. On Android O and later it calls startForegroundService, and on older releases
 * startService. Any exception from starting is only printed, so onReceive returns normally.
 */
package com.talrira.opsonineh.backgroundFlow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.talrira.opsonineh.utils.printLog

class DataCopyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        printLog("Receiver", "Copy R Triggered")

        // context!! throws if the system passes a null context, and then no service is started.
        val intent = Intent(context!!, DatabaseCopyService::class.java)
        intent.putExtra("foo", "bar")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            try {
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        internal const val COPY_REQUEST_CODE = 1001

    }
}
