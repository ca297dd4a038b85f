/*
 * Second step of binding a bank card: it takes the card data from the previous screen and lets the
 * user request an SMS code, then submit it. Asking for a code disables the SMS button and starts a
 * 60-second countdown whose finish callback turns the button back on. The submit button is enabled
 * only while every condition in a shared checker holds, and the form listeners keep it up to date
 * as the user edits.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.BindCardStepTwoBean
import com.talribex.distributionedition.request.API
import app.util2.ViewConditionChecker
import kotlinx.android.synthetic.main.activity_add_bank_card_verify.*
import kotlinx.coroutines.launch
import app.util.showToast

class AddBankCardVerifyActivity : StaticActivity() {
    /**
     * This is read on first use, in initContent. The cast throws if the "data" extra is missing or
     * is of another type.
     */
    private val bindData by lazy { intent.getParcelableExtra<Parcelable>("data") as BindCardStepTwoBean }
    private var isCountingDown = false

    override fun getActionBarTitle(): String = "添加银行卡"

    private fun startCountdown() {
        // The button is disabled before the countdown so a second tap cannot send another code.
        // Only onFinish turns it back on.
        UI_GenerateSms.isEnabled = false
        isCountingDown = true
        // This is a suspend lambda because smsCountdownTask invokes it from its coroutine after
        // the last tick.
        val onFinish = suspend {
            UI_GenerateSms.text = getString(R.string.get_sms_code_again)
            UI_GenerateSms.isEnabled = true
        }

        launch {
            // Counts from 60 s down to 0 in 1 s ticks, showing the seconds left on the button.
            smsCountdownTask(60_000L, 0L, 1_000L, onFinish)
        }
    }


    private fun requestSmsCode() {
        launch {
            val api = API.sendSmsCode(bindData.phone, "303", true)
            // The countdown starts only when the send succeeds, so a failed request leaves the
            // button enabled for a retry.
            if (api.isOk()) {
                startCountdown()
            }
        }
    }

    private fun submitBind() {
        launch {
            val api = API.bindBankCardStepThree(bindData.bankCode, bindData.phone, UI_InputSms.text.toString(), true)
            if (api.isOk()) {
                showToast("绑定成功")
                // CLEAR_TOP with the manager's singleTop drops the add-card screens and hands the
                // intent to the manager already in the stack (onNewIntent reloads it).
                startActivity(Intent(this@AddBankCardVerifyActivity, BankCardManagerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            UI_GenerateSms -> requestSmsCode()
            UI_Submit -> submitBind()
        }
    }

    override fun getMainLayoutId(): Int = R.layout.activity_add_bank_card_verify

    override fun initContent() {
        UI_Submit.setOnClickListener(this)
        UI_GenerateSms.setOnClickListener(this)
        UI_Tip.text = "请输入手机${bindData.phone}收到的验证码"
        val checker = ViewConditionChecker<View>().check(UI_InputSms)

        // Sets the initial state from the checker's first results, before any typing.
        UI_Submit.isEnabled = checker.results.all { it }

        // Each checked view gets its own listener, and all of them share this checker. The index
        // tells each listener which result slot it owns.
        checker.viewConditions.forEachIndexed { index, (v, condition) ->
            if (v is TextView) {
                v.addTextChangedListener(BindFormTextWatcher(checker, index, v to condition, UI_Submit))
            } else if (v is ProgressBar) {
                v.setOnTouchListener(BindFormTouchListener(checker, index, v to condition, UI_Submit))
            }
        }
    }

}
