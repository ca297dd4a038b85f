/*
 * Does the same recheck as the text watcher, but on every touch event: it writes this field's
 * result into the shared checker and then switches the login button on or off.
 */
package com.talribex.distributionedition.activity.login

import android.view.MotionEvent
import android.view.View
import app.util2.ViewConditionChecker

class FormTouchListener<T>(
    private val checker: ViewConditionChecker<*>,
    private val index: Int,
    private val pair: Pair<T, (T) -> Boolean>,
    private val loginButton: View?,
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        checker.results[index] = pair.second(pair.first)
        checker.results.forEach { if (!it) { loginButton?.isEnabled = false; return false } }
        loginButton?.isEnabled = true
        // Returning false leaves the touch unconsumed, so the view still handles it.
        return false
    }
}
