/*
 * Re-checks one form field after each text change and enables the submit button only when every
 * result in the shared checker is true. Several watchers can share one checker, and each writes
 * only its own slot, given by index.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.util2.ViewConditionChecker

class BindFormTextWatcher(
    private val checker: ViewConditionChecker<View>,
    private val index: Int,
    private val condition: Pair<View, (View) -> Boolean>,
    private val submitButton: View?
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Example: the results are [true, false] and this watcher owns slot 1. When an edit makes
        // its condition pass, the list becomes all true and the button turns on.
        checker.results[index] = condition.second(condition.first)
        var btnEnable = true
        // The loop stops at the first false, because one failing field is enough to disable
        // submit.
        for(re in checker.results) {
            if(!re) {
                btnEnable = false
                break
            }
        }
        submitButton?.isEnabled = btnEnable
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
