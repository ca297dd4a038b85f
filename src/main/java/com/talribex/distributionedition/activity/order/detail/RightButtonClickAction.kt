/*
 * Handles the right dialog button: it dismisses the dialog, then launches rePayOrder("1") as a
 * coroutine on the fragment.
 */
package com.talribex.distributionedition.activity.order.detail

import android.widget.TextView
import app.dialog.MessageDialog
import kotlinx.coroutines.launch

class RightButtonClickAction(private val fragment: OrderMapFragment) : (MessageDialog, TextView) -> Unit {
    override fun invoke(dialog: MessageDialog, view: TextView) {
        dialog.dismiss()

        fragment.launch {
            fragment.rePayOrder("1")
        }
    }
}
