/*
 * Does the same re-check as PasswordTextWatcher but on any touch event. It updates one result slot
 * and enables the target view only when all results are true.
 */
package com.talribex.distributionedition.activity.user.setting

import android.view.MotionEvent
import android.view.View
import app.util2.ViewConditionChecker

class PasswordTouchListener(
    private val checker: ViewConditionChecker<*>,
    private val index: Int,
    private val pair: Pair<*, *>,
    private val view: View?
) : View.OnTouchListener {
    @Suppress("UNCHECKED_CAST")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        checker.results[index] = (pair.second as (Any?) -> Boolean)(pair.first)
        if (checker.results.all { it }) {
            view?.isEnabled = true
        } else {
            view?.isEnabled = false
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it.
        return false
    }
}
