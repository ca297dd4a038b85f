/*
 * Accepts a field only when its text without spaces is exactly 11 characters.
 */
package com.talribex.distributionedition.activity.login

import android.widget.TextView
import app.util.getTextWithoutSpaces

val PhoneLengthValidator: (TextView) -> Boolean = { it.getTextWithoutSpaces().length == 11 }
