/*
 * Lets the user change the emergency contact's name and phone, and keeps the submit button enabled
 * only while every registered check passes. Setup registers both fields with a checker, sets the
 * button from its first results, then adds listeners that each refresh one result and recompute
 * the button. A click checks the name's characters before a coroutine sends the update and closes
 * the screen with RESULT_OK.
 */
package com.talribex.distributionedition.activity.user.setting

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ToastUtil
import app.util.bindPhoneInput
import app.util.getTextWithoutSpaces
import app.util.isLettersOrChinese
import app.util2.ViewConditionChecker
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import kotlinx.coroutines.launch

class UpdateContactActivity  : StaticActivity() {

    override fun getActionBarTitle() = "修改紧急联系人"


    override fun initContent() {
        findViewById<EditText>(R.id.UI_ContactPhone).bindPhoneInput()

        val btnSubmit = findViewById<Button>(R.id.UI_Submit)
        // The activity itself is the listener, so clicks arrive in onClick below.
        btnSubmit.setOnClickListener(this)

        // 配置提交检测条件
        val checker = ViewConditionChecker<TextView>()
            .check(findViewById<EditText>(R.id.UI_ContactPhone), PhoneLengthValidator)
            .check(findViewById<EditText>(R.id.UI_ContactName))

        // Sets the button before any listener fires, so an empty form starts disabled rather than
        // in the layout's default state.
        btnSubmit.isEnabled = checker.results.all { it }
        // The index follows the order of the check calls, so results[index] stays paired with its
        // view: the phone is 0 and the name is 1.
        checker.viewConditions.forEachIndexed { index, condition ->

            val view: View = condition.first
            if (view is TextView) {
                view.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(editable: Editable?) {
                        // Only this view's result is recomputed: typing the 11th digit sets
                        // results[0] to true, and the button enables only if results[1] is true as
                        // well.
                        checker.results[index] = condition.second.invoke(condition.first)
                        btnSubmit.isEnabled = checker.results.all { it }
                    }
                })
            } else if (view is ProgressBar) {
                view.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        checker.results[index] = condition.second.invoke(condition.first)
                        btnSubmit.isEnabled = checker.results.all { it }
                        // Returning false leaves the touch unconsumed, so the bar still handles it
                        // as usual.
                        return false
                    }
                })
            }
        }
    }


    override fun getMainLayoutId() = R.layout.activity_user_setting_contact2


    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == findViewById<Button>(R.id.UI_Submit)) {
            // The checker never tests the name's format, so an enabled button can still be refused
            // here with a toast.
            if (!findViewById<EditText>(R.id.UI_ContactName).text.toString().isLettersOrChinese()) {
                ToastUtil.showToast(this, "紧急联系人姓名格式不正确")
            } else {
                submitContact()
            }
        }
    }


    fun submitContact() {
        val name  = findViewById<EditText>(R.id.UI_ContactName).text.toString()
        // The phone is sent without the spaces of its 3-4-4 grouping; the name is sent untrimmed.
        val phone = findViewById<EditText>(R.id.UI_ContactPhone).getTextWithoutSpaces()
        launch {
            // On a response that is not ok, nothing happens here, and the screen stays open with
            // the form as typed.
            if (API.modifyEmergencyContact(name, phone, true).isOk) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
