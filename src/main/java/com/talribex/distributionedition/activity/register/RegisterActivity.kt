/*
 * Registration screen. initContent reads the region and agent extras, wires the click handlers and
 * enables the submit button only while every input passes its check. requestSmsCode validates the
 * phone, asks the API for a code and, on success, starts a 60-second button countdown and sets
 * smsSent. submitRegister requires smsSent and valid fields, then registers and saves the returned
 * user. It then adds its key and uuid as base headers on FuelManager and restarts the task at
 * CertProcessActivity.
 */
package com.talribex.distributionedition.activity.register

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelManager
import com.quadera.lib.activity.StaticActivity
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL

import user.UserHolder

import app.util.bindPhoneInput
import app.util.getTextWithoutSpaces
import app.util.hideKeyboard
import app.util.putBaseHeader
import app.util.showToast

import app.util2.ViewConditionChecker

import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 注册activity
 */
class RegisterActivity : StaticActivity() {

    /**
     * Set to true on the first successful SMS request and never reset, so submit is refused only
     * until a code has been requested once.
     */
    private var smsSent = false//是否已发送短信
    /**
     * Filled from intent extras in initContent; reading these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var agentId: String
    private lateinit var cityCode: String
    private lateinit var adName: String

    /**
     * Called only after sendSmsCode succeeds; the button stays disabled until the loop below
     * finishes.
     */
    private fun startCountdown() {
        smsSent = true
        UI_GenerateSms.isEnabled = false
        launch {
            // 从60秒倒计时到0，每秒刷新一次按钮文字
            val from = 60_000L
            val to = 0L
            val interval = 1000L
            // With from = 60 000 and to = 0, total is 60 000 ms, and only the from > to branch
            // below ever runs.
            val total = abs(from - to)
            if (total != 0L) {
                val startTime = System.currentTimeMillis()
                val endTime = total + startTime
                do {
                    val elapsed = System.currentTimeMillis() - startTime
                    if (from < to) {
                        UI_GenerateSms.text = "${((from + elapsed) / 1000f).roundToLong()}s重新获取"
                    } else if (from > to) {
                        // Shows the rounded seconds left, e.g. 600 ms elapsed gives 59 400 / 1000
                        // = 59.4, shown as "59s".
                        UI_GenerateSms.text = "${((from - elapsed) / 1000f).roundToLong()}s重新获取"
                    }
                    val remaining = endTime - System.currentTimeMillis()
                    // Sleeps to the next whole-second boundary before endTime, e.g. 59 750 ms
                    // remaining gives a 750 ms delay. An exact multiple gives 0, so a full 1000 ms
                    // is used instead.
                    delay((remaining % interval).takeIf { it != 0L } ?: interval)
                } while (remaining > 0L)
            }
            // Restores the label and re-enables the button so a new code can be requested.
            UI_GenerateSms.text = getString(R.string.get_sms_code)
            UI_GenerateSms.isEnabled = true
        }
    }

    /**
     * Checks run in this order, and the first failure shows a toast and returns without any
     * request.
     */
    private fun submitRegister() {

        hideKeyboard()
        val phone = UI_InputPhone.getTextWithoutSpaces()
        val pwd = UI_InputPwd.text.toString()
        val smsCode = UI_InputSms.text.toString()

        // Length is measured after spaces are removed, so formatted input such as "138 0000 0000"
        // counts as 11.
        if (phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        if (!smsSent) {
            showToast("还未发送验证码")
            return
        }
        if (smsCode.isEmpty()) {
            showToast("请输入验证码")
            return
        }
        if (pwd.isEmpty()) {
            showToast("请设置密码")
            return
        }

        // Together with the next check, the allowed password length is 6 to 20 characters
        // inclusive.
        if (pwd.length < 6) {
            showToast("密码长度至少6位")
            return
        }

        if (pwd.length > 20) {
            showToast("密码长度不能超过20位")
            return
        }

        // The toast text comes from the check_agreement_url string resource.
        if (!UI_AgreementCheckBox.isChecked) {
            val string = getString(R.string.check_agreement_url)
            showToast(string)
            return
        }

        launch {
            // Registration counts as successful only if result.isOk is true and data is non-null;
            // otherwise nothing more happens in this block.
            API.register(
                phone = phone,
                pwd = pwd,
                sms = smsCode,
                agentId = agentId,
                cityCode = cityCode,
                showLoadingBar = true
            ).also { result ->
                if (result.isOk && result.data != null) {
                    this@RegisterActivity.showToast("注册成功")
                    val loginBean = result.data!!
                    // The saved user's key and uuid are force-unwrapped below, so a null in either
                    // throws.
                    val user = UserHolder.saveUser(
                        userId = loginBean.userid,
                        name = loginBean.username,
                        phone = phone,
                        key = loginBean.key,
                        uuid = loginBean.lm_id,
                        enable = loginBean.enable
                    )
                    //头部加入用户信息
                    FuelManager.instance.putBaseHeader("key", user.key!!)
                    // Added as base headers on FuelManager.instance, so later Fuel requests carry
                    // the new user's credentials.
                    FuelManager.instance.putBaseHeader("uuid", user.uuid!!)

                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
                    // registration.
                    this@RegisterActivity.startActivity(Intent(this@RegisterActivity, CertProcessActivity::class.java)
                        .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
                }
            }
        }
    }

    private fun requestSmsCode() {
        val phone = UI_InputPhone.getTextWithoutSpaces()
        if (phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        launch {
            val bean = API.sendSmsCode(phone, "301", true)
            if (bean.isOk) {
                this@RegisterActivity.showToast("短信已发送，请注意查收")
                startCountdown()
            }
        }
    }

    /**
     * super.onClick runs first, then the clicked view is matched by identity against the four
     * bound views.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            UI_GenerateSms -> {
                requestSmsCode()
            }
            UI_Submit -> {
                submitRegister()
            }
            UI_Agreement -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.account_agreement))
                intent.putExtra("url", URL.agreementUrl)
                startActivity(intent)
            }
            UI_PrivacyAgreement -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.privacy_agreement))
                intent.putExtra("url", URL.privacyAgreement)
                startActivity(intent)
            }
        }
    }

    override fun inflateActionBar(): View {
        return super.inflateActionBar().apply {
            setBackgroundColor(Color.WHITE)
        }
    }

    override fun getMainLayoutId() = R.layout.activity_register

    override fun initContent() {
        // The !! means a missing adCode, agentId or adName extra crashes the screen on startup.
        cityCode = intent.getStringExtra("adCode")!!
        agentId = intent.getStringExtra("agentId")!!
        adName = intent.getStringExtra("adName")!!

        UI_RegisterAdCode.text = "已选择区域：$adName"
        UI_InputPhone.bindPhoneInput()
        UI_GenerateSms.setOnClickListener(this)
        UI_Submit.setOnClickListener(this)
        UI_Agreement.setOnClickListener(this)
        UI_PrivacyAgreement.setOnClickListener(this)


        // Only the phone gets an explicit condition, exactly 11 characters without spaces. The SMS
        // and password fields are registered without one.
        val checker = ViewConditionChecker<Button>().check(
            UI_InputPhone,
            condition = { it.getTextWithoutSpaces().length == 11 }//必须是11位才有效
        ).check(
            UI_InputSms
        ).check(
            UI_InputPwd
        )

        val submitButton: View? = UI_Submit
        // Sets the initial enabled state from the results before any text changes.
        submitButton?.isEnabled = checker.results.all { it }

        // The index links each view to its slot in checker.results, so each listener updates only
        // its own slot.
        checker.viewConditions.forEachIndexed { index, (view, condition) ->
            when (view) {
                is TextView -> {
                    view.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                        }

                        // Re-evaluates this view's condition after every edit, then enables the
                        // button only if all slots are true.
                        override fun afterTextChanged(s: Editable?) {
                            checker.results[index] = condition(view)
                            submitButton?.isEnabled = checker.results.all { it }
                        }
                    })
                }

                is ProgressBar -> {
                    view.setOnTouchListener { _, _ ->
                        checker.results[index] = condition(view)
                        submitButton?.isEnabled = checker.results.all { it }
                        // Returning false leaves the touch unconsumed, so the ProgressBar still
                        // handles it normally.
                        false
                    }
                }
            }
        }
    }
}
