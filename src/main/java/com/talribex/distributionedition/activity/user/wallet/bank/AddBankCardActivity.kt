/*
 * Collects a cardholder name, an 18-character ID number and a card number, sends the first
 * card-binding step, and opens AddBankCardPhoneActivity with the result. loadData fetches the
 * user-center record and prefills the name. onContentReady wires a ViewConditionChecker, whose
 * results list decides whether the submit button is enabled, and refreshes it on each text change.
 * Clicking submit runs submitBankCard inside launch.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.util.bindCardNumberInput
import app.util.getTextWithoutSpaces
import app.util2.ViewConditionChecker
import com.quadera.lib.activity.DynamicActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 功能：添加银行卡
 */
class AddBankCardActivity : DynamicActivity() {
    override fun getMainLayoutId(): Int {
        return R.layout.activity_add_bank_card
    }

    override fun getActionBarTitle(): String {
        return "添加银行卡"
    }

    /**
     * A failed response shows the error page and null data shows the empty page. Only on success
     * is the content page shown and the name field filled, after showContentPage.
     */
    override suspend fun loadData() {
        val response = API.userCenter(false)
        if (!response.isOk) {
            showErrorPage()
        } else if (response.data == null) {
            showEmptyPage()
        } else {
            showContentPage()
            findViewById<EditText>(R.id.UI_ContactName).setText(response.data!!.name)
        }
    }

    override fun onContentReady() {
        // 提交 按钮
        val submitBtn = findViewById<Button>(R.id.UI_Submit)    // 提交 按钮
        submitBtn.setOnClickListener(this)

        // 银行卡 输入
        val bankCardEt = findViewById<EditText>(R.id.UI_BankCard)
        bankCardEt.bindCardNumberInput()

        // 处理 输入 联动效果
        val viewConditionChecker = ViewConditionChecker<View>()
            .check(findViewById<EditText>(R.id.UI_ContactName))
            .check(
                findViewById<EditText>(R.id.UI_IDCard),
                { tv ->
                    (tv as TextView).length() == 18
                }
            )
            .check(findViewById<EditText>(R.id.UI_BankCard))

        // The enabled state is computed once before any listener is attached, so a prefilled name
        // already counts. For example, results of [true, false, false] leave the button disabled
        // until the other fields pass.
        submitBtn.isEnabled = viewConditionChecker.results.all { it }

        // The index ties each listener to its own slot in results. A 17-character ID keeps slot 1
        // false, and only exactly 18 characters sets it true.
        viewConditionChecker.viewConditions.forEachIndexed { index, pair ->
            val view = pair.first
            if (view is TextView) {
                view.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Only this view's slot is re-evaluated, then all slots are ANDed again to
                        // set the button state.
                        viewConditionChecker.results[index] = pair.second(pair.first)
                        submitBtn.isEnabled = viewConditionChecker.results.all { it }
                    }
                })
            } else if (view is ProgressBar) {
                view.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        viewConditionChecker.results[index] = pair.second(pair.first)
                        submitBtn.isEnabled = viewConditionChecker.results.all { it }
                        // Returning false does not consume the touch, so the view's normal touch
                        // handling still runs.
                        return false
                    }
                })
            }
        }
    }


    override suspend fun retryLoad() {
        loadData()
    }

    /**
     * 功能：提交银行卡
     */
    private fun submitBankCard() {
        launch {
            val uiCnText = findViewById<EditText>(R.id.UI_ContactName)
                .text
                .toString()

            val uiBankCardEt = findViewById<EditText>(R.id.UI_BankCard)
            val uiBankCardText = uiBankCardEt.getTextWithoutSpaces()
            // The ID is uppercased with the default locale, so a trailing x is sent on as X. It is
            // not part of bindBankCardStepOne and only travels to the next screen as the "idCard"
            // extra.
            val uiIDCardText = findViewById<EditText>(R.id.UI_IDCard).text.toString().uppercase(Locale.getDefault())
            val response = API.bindBankCardStepOne(uiCnText, uiBankCardText, true)
            // If the request fails or returns no data, this method does nothing further: it shows
            // no message and opens no screen.
            if (response.isOk && response.data != null) {
                // 设置 持卡人、卡号
                response.data!!.name = uiCnText
                // The returned object's name and code are overwritten with the entered name and
                // space-free card number before it is forwarded as the "data" extra.
                response.data!!.code = uiBankCardText

                startActivity(Intent(this@AddBankCardActivity, AddBankCardPhoneActivity::class.java).apply {
                    putExtra("idCard", uiIDCardText)
                    putExtra("data", response.data)
                })
            }
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view) {
            // The clicked view is matched by comparing it with the submit button found by id.
            findViewById<Button>(R.id.UI_Submit) -> {
                // 提交
                submitBankCard()
            }
        }
    }
}
