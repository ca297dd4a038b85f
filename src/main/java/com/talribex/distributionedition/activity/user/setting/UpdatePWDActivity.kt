/*
 * Lets the user change or recover a password by confirming an SMS code sent to a phone number. The
 * screen title comes from the "title" intent extra, and the exact title 修改密码 switches to update
 * mode, where the phone field is filled from UserHolder and locked. A ViewConditionChecker holds
 * one validity result per input field, and text listeners recompute those results to enable or
 * disable the submit button. Tapping the code button sends the SMS and then runs a 60-second
 * countdown on that button, and submit only goes ahead after a code has been sent in this session.
 */
package com.talribex.distributionedition.activity.user.setting

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.util.ToastUtil
import app.util.bindPhoneInput
import app.util.getContextColor
import app.util.getTextWithoutSpaces
import app.util.hideKeyboard
import app.util2.ViewConditionChecker
import com.google.android.material.textfield.TextInputEditText
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import user.UserHolder
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 描述 修改密码
 */
class UpdatePWDActivity : StaticActivity() {

    /**
     * Reads the intent only once, and falls back to the recovery title when the extra is missing.
     */
    private val titleLazy = lazy {
        intent.getStringExtra("title") ?: "找回密码"
    }

    private fun getScreenTitle(): String {
        return titleLazy.value
    }

    /**
     * 是否已发送短信
     */
    private var smsSent = false

    override fun getMainLayoutId(): Int {
        return R.layout.activity_update_pwd
    }

    override fun initContent() {
        findViewById<TextView>(R.id.UI_Title).text = getScreenTitle()
        findViewById<TextView>(R.id.UI_GenerateSms).setOnClickListener(this)
        val btnSubmit = findViewById<Button>(R.id.UI_Submit)
        findViewById<Button>(R.id.UI_Submit).setOnClickListener(this)

        findViewById<TextInputEditText>(R.id.UI_InputPhone).bindPhoneInput()

        // Update mode depends on an exact string match, so a caller must pass exactly 修改密码 to lock
        // the phone field.
        val isUpdate = getScreenTitle() == "修改密码"
        if (isUpdate) {
            val userPhone = UserHolder.getUser().userPhone
            findViewById<TextInputEditText>(R.id.UI_InputPhone).setText(userPhone)
            findViewById<TextInputEditText>(R.id.UI_InputPhone).setTextColor(getContextColor(R.color.black2))
            findViewById<TextInputEditText>(R.id.UI_InputPhone).isEnabled = false
        }

        // The phone counts as valid only at 11 characters once spaces are removed; the SMS and
        // password fields rely on the checker's own default condition.
        val checker = ViewConditionChecker<TextView>()
            .check(findViewById<TextInputEditText>(R.id.UI_InputPhone)) { view ->
                view.getTextWithoutSpaces().length == 11
            }
            .check(findViewById<TextInputEditText>(R.id.UI_InputSms))
            .check(findViewById<TextInputEditText>(R.id.UI_InputPwd))
        // 实时检测所有监听
        val views = checker.viewConditions
        // Runs the check once before any typing, so the button already matches a phone number
        // filled in by update mode.
        var hasError = false
        for (i in checker.results) {
            if (!i) {
                hasError = true
                btnSubmit?.isEnabled = false
                break
            }
        }
        if (!hasError) {
            btnSubmit?.isEnabled = true
        }
        // The index ties each listener to its slot in checker.results, so viewConditions and
        // results must stay in the same order.
        views.forEachIndexed { index, pair ->
            val first: View = pair.first
            if (first is TextView) {
                first.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // Only this field's result is recomputed, and then every slot is scanned
                        // again; any false slot disables the button.
                        checker.results[index] = pair.second.invoke(pair.first)
                        var hasError = false
                        for (i in checker.results) {
                            if (!i) {
                                hasError = true
                                btnSubmit?.isEnabled = false
                                break
                            }
                        }
                        if (!hasError) {
                            btnSubmit?.isEnabled = true
                        }
                    }
                })
            } else if (first is ProgressBar) {
                first.setOnTouchListener { _, _ ->
                    checker.results[index] = pair.second.invoke(pair.first)
                    var hasError = false
                    for (i in checker.results) {
                        if (!i) {
                            hasError = true
                            btnSubmit?.isEnabled = false
                            break
                        }
                    }
                    if (!hasError) {
                        btnSubmit?.isEnabled = true
                    }
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return@setOnTouchListener false
                }
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // Each branch compares the clicked view with a fresh lookup by id, which returns the same
        // instance as the clicked view.
        when (v) {
            findViewById<TextView>(R.id.UI_GenerateSms) -> {
                onClickGetCode()
            }

            findViewById<Button>(R.id.UI_Submit) -> {
                onClickUpdate()
            }
        }
    }

    fun onClickGetCode(){
        val phone = findViewById<TextInputEditText>(R.id.UI_InputPhone).getTextWithoutSpaces()
        // Any length other than 11 stops here with a toast, and no request is made.
        if (phone.length != 11) {
            ToastUtil.showToast(this, "请输入正确的手机号码")
            return
        }
        launch {
            val result = API.sendSmsCode(phone, "302", true)
            // The toast and countdown happen only on success; on failure the button stays enabled
            // so the user can retry.
            if (result.isOk()) {
                ToastUtil.showToast(this@UpdatePWDActivity, "短信已发送，请注意查收")
                onSmsSent()
            }
        }
    }

    private fun onSmsSent() {
        // Once set, this flag stays true for the rest of the activity's life, even after the
        // countdown ends, and it is what lets onClickUpdate proceed.
        smsSent = true
        val btn = findViewById<TextView>(R.id.UI_GenerateSms)
        btn.isEnabled = false
        launch {
            val start: Long = 0
            val end: Long = 60000
            val gap = 1000L
            // With start 0 and end 60000, gapAll is 60000, so the countdown always runs here.
            val gapAll = abs(end - start)
            // 倒计时结束或无需倒计时时都恢复按钮
            if (gapAll != 0L) {
                val startTime = System.currentTimeMillis()
                val endTime = gapAll + startTime
                do {
                    val totalRunTime = System.currentTimeMillis() - startTime
                    if (end < start) {
                        val res = (totalRunTime + end) / 1000.00.toFloat()
                        btn.text = "${res.roundToLong()}s重新获取"
                    } else if (end > start) {
                        // Shows the seconds left, rounded; for example, after 1500 ms the result
                        // is (60000−1500)/1000 = 58.5, which displays as 59s.
                        val res = (end - totalRunTime) / 1000.00.toFloat()
                        btn.text = "${res.roundToLong()}s重新获取"
                    }
                    // Each sleep is aligned to the next whole second before endTime; for example,
                    // 58500 ms left gives a 500 ms sleep, and exact multiples sleep a full 1000
                    // ms.
                    val nextTime = endTime - System.currentTimeMillis()
                    val nextGap = if (nextTime % gap != 0L) {
                        nextTime % gap
                    } else gap
                    delay(nextGap)

                } while (nextTime > 0)
            }

            // Restores the original label and lets the user request a new code.
            btn.text = getString(R.string.sms_code)
            btn.isEnabled = true
        }
    }

    fun onClickUpdate(){
        // Checks run in this order: phone length, code sent, code not empty, password from 6 to 20
        // characters; the first failure shows a toast and returns.
        hideKeyboard()
        val phone = findViewById<TextInputEditText>(R.id.UI_InputPhone).getTextWithoutSpaces()
        val pwd = findViewById<TextInputEditText>(R.id.UI_InputPwd).text.toString()
        val sms = findViewById<TextInputEditText>(R.id.UI_InputSms).text.toString()
        if (phone.length != 11) {
            ToastUtil.showToast(this, "请输入正确的手机号码")
            return
        }
        if (!smsSent) {
            ToastUtil.showToast(this, "还未发送验证码")
            return
        }
        if (sms.isEmpty()) {
            ToastUtil.showToast(this, "请输入验证码")
            return
        }
        if (pwd.isEmpty()) {
            ToastUtil.showToast(this, "请设置密码")
            return
        } else {
            if (pwd.length < 6) {
                ToastUtil.showToast(this, "密码长度至少6位")
                return
            } else if (pwd.length > 20) {
                ToastUtil.showToast(this, "密码长度不能超过20位")
                return
            }
        }
        launch {
            val result = API.updatePassword(phone, pwd, sms, true)
            // The screen closes only on success; on failure the inputs stay as they are.
            if (result.isOk()) {
                ToastUtil.showToast(this@UpdatePWDActivity, "修改成功")
                finish()
            }
        }
    }
}
