/*
 * A shared click listener that simply closes whichever dialog its button belongs to.
 */
package com.talrira.opsonineh.activities

import android.content.DialogInterface

object DialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
