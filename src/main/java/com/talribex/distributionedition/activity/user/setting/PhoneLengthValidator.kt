/*
 * Accepts a phone field only when its text, stripped of spaces, has exactly 11 characters.
 */
package com.talribex.distributionedition.activity.user.setting

import android.widget.TextView
import app.util.getTextWithoutSpaces

internal object PhoneLengthValidator : Function1<TextView, Boolean> {
    override fun invoke(it: TextView) = it.getTextWithoutSpaces().length == 11
}
