/*
 * Does the same re-check as BindFormTextWatcher, but on touch events, for views that take no text.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.view.MotionEvent
import android.view.View
import app.util2.ViewConditionChecker

class BindFormTouchListener(
    private val checker: ViewConditionChecker<View>,
    private val index: Int,
    private val condition: Pair<View, (View) -> Boolean>,
    private val submitButton: View?
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // This runs on every touch event (down, move and up), so the check repeats while a finger
        // moves.
        checker.results[index] = condition.second(condition.first)
        var btnEnable = true
        for(re in checker.results) {
            if(!re) {
                btnEnable = false
                break
            }
        }
        submitButton?.isEnabled = btnEnable
        // Returning false leaves the event unconsumed, so the view still handles the touch itself.
        return false
    }
}
