/*
 * Validator that accepts a text view when its text, spaces removed, is exactly eleven characters.
 */
package com.talribex.distributionedition.activity.register

import android.widget.TextView
import app.util.getTextWithoutSpaces

internal object PhoneLengthValidator : (TextView) -> Boolean {
    override fun invoke(view: TextView): Boolean {
        return view.getTextWithoutSpaces().length == 11
    }
}
