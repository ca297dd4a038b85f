/*
 * Keeps the reset-password submit button enabled only while every ViewConditionChecker condition
 * holds, here built around the password input. Each condition gets a listener chosen by its view
 * type: text views re-check on edits, and progress bars re-check on touch. Each listener writes
 * into its own index of checker.results.
 */
package com.talribex.distributionedition.activity.user.setting

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import app.util2.ViewConditionChecker

class ResetPWDActivity : StaticActivity() {
    override fun getMainLayoutId(): Int = R.layout.ui_activity_logic_reset_pwd

    override fun initContent() {
        val checker = ViewConditionChecker<View>().check(findViewById<TextInputEditText>(R.id.UI_InputPwd))
        val submitButton: View? = findViewById<Button>(R.id.UI_Submit)
        // The submit button is enabled only while every condition holds
        if (checker.results.all { it }) {
            submitButton?.isEnabled = true
        } else {
            submitButton?.isEnabled = false
        }
        // The index ties each listener to its condition's result slot. A view that is neither a
        // TextView nor a ProgressBar gets no listener, so its slot is never updated here.
        checker.viewConditions.forEachIndexed { index, condition ->
            val target = condition.first
            // The password field is a TextInputEditText, which is a TextView, so it gets a
            // PasswordTextWatcher.
            if (target is TextView) {
                target.addTextChangedListener(PasswordTextWatcher(checker, index, condition, submitButton))
            } else if (target is ProgressBar) {
                target.setOnTouchListener(PasswordTouchListener(checker, index, condition, submitButton))
            }
        }
    }
}
