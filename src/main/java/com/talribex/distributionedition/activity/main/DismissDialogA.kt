/*
 * Closes the given message dialog; the text view passed alongside is not touched.
 */
package com.talribex.distributionedition.activity.main

import android.widget.TextView
import app.dialog.MessageDialog

internal object DismissDialogA {
    fun dismissDialog(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }
}
