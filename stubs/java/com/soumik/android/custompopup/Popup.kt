// Stand-in for the custom popup library's com.soumik.android.custompopup.Popup: the exit dialog
// that PrescribedDateActivity shows on Back. Yes ends the app, No just closes the dialog.
package com.soumik.android.custompopup

import android.app.Activity
import android.app.AlertDialog

object Popup {

    fun exit(activity: Activity, title: String, message: String, icon: Int) {
        AlertDialog.Builder(activity)
            .setIcon(icon)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Yes") { _, _ -> activity.finishAffinity() }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
