/*
 * Launches DataDownloadService whenever a broadcast arrives, along the same path as
 * DataCopyReceiver: startForegroundService from Android O onward and startService before that,
 * with start failures printed and swallowed.
 */
package com.talrira.opsonineh.backgroundFlow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.talrira.opsonineh.utils.printLog

class ServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        printLog("Receiver", "Triggered")

        // This local intent shadows the received one, so the broadcast's action and extras play no
        // part in what is started.
        val intent = Intent(context!!, DataDownloadService::class.java)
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
        internal const val REQUEST_CODE = 1001

    }
}
