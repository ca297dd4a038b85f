/*
 * A shared, stateless dialog button handler that only dismisses the dialog and ignores the clicked
 * view.
 */
package com.talribex.distributionedition.activity.order.detail

import android.widget.TextView
import app.dialog.MessageDialog

object DismissLeftButtonAction : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()
    }
}
