/*
 * Re-evaluates one condition of a ViewConditionChecker after each text edit and enables the given
 * view only while every stored result is true. The condition's first element is passed to its
 * second, which is treated as a predicate.
 */
package com.talribex.distributionedition.activity.user.setting

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.util2.ViewConditionChecker

class PasswordTextWatcher(
    private val checker: ViewConditionChecker<*>,
    private val index: Int,
    private val pair: Pair<*, *>,
    private val view: View?
) : TextWatcher {
    @Suppress("UNCHECKED_CAST")
    override fun afterTextChanged(editable: Editable?) {
        // index must be a valid slot in checker.results, and pair.second must be a one-argument
        // function returning Boolean for this cast call to succeed.
        checker.results[index] = (pair.second as (Any?) -> Boolean)(pair.first)
        if (checker.results.all { it }) {
            view?.isEnabled = true
        } else {
            view?.isEnabled = false
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
