/*
 * Re-runs one field's check after each text edit and stores the result at this watcher's index in
 * the checker's shared results. It then enables the login button only when every stored result is
 * true.
 */
package com.talribex.distributionedition.activity.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import app.util2.ViewConditionChecker

class FormTextWatcher<T>(
    private val checker: ViewConditionChecker<*>,
    private val index: Int,
    private val pair: Pair<T, (T) -> Boolean>,
    private val loginButton: View?,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        checker.results[index] = pair.second(pair.first)
        // The loop stops at the first false result, so the button is disabled and the enabling
        // line below is skipped. With no results at all, the button ends up enabled.
        checker.results.forEach { if (!it) { loginButton?.isEnabled = false; return } }
        loginButton?.isEnabled = true
    }
}
