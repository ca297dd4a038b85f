/*
 * Runs the second step of binding a bank card: it shows the bank and cardholder from the step-one
 * bean, takes a phone number and submits it. initContent sets up the views and enables the submit
 * button only while every registered view condition holds. A click goes through onClick to
 * submitBindCard, which calls the step-two API in a coroutine. On a successful response with data,
 * it opens the verify screen with that data. The bean and the "idCard" extra both come from the
 * launching intent and are read lazily on first use.
 */
package com.talribex.distributionedition.activity.user.wallet.bank

import android.content.Intent
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.util.bindPhoneInput
import app.util.getTextWithoutSpaces
import app.util2.ViewConditionChecker

import com.bumptech.glide.Glide
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.BindCardStepOneBean
import com.talribex.distributionedition.request.API

import kotlinx.coroutines.launch

//添加银行卡(输入手机号)
class AddBankCardPhoneActivity : StaticActivity() {

    /**
     * Counts characters only after spaces are stripped, so a formatted "138 1234 5678" passes with
     * length 11; the cast assumes the checked view is a TextView.
     */
    private object PhoneLengthValidator : (View) -> Boolean {
        override fun invoke(view: View): Boolean {
            return (view as TextView).getTextWithoutSpaces().length == 11
        }
    }

    /**
     * The non-null assertion makes a missing "data" extra throw on first access, which happens in
     * initContent.
     */
    private val bean by lazy {
        intent.getParcelableExtra<BindCardStepOneBean>("data")!!
    }

    /**
     * This can be null; submitBindCard asserts it with !!, so a missing extra only throws when the
     * user submits.
     */
    private val idCard by lazy {
        intent.getStringExtra("idCard")
    }

    override fun getActionBarTitle(): String = "添加银行卡"

    override fun getMainLayoutId(): Int = R.layout.ui_activity_add_bank_card_phone

    fun submitBindCard() {
        launch {
            val response = API.bindBankCardStepTwo(
                bean.name,
                bean.code,
                bean.bankName,
                bean.bankImg,
                idCard!!,
                findViewById<EditText>(R.id.UI_Phone).getTextWithoutSpaces(),
                true
            )
            // A failed or empty response does nothing here, so the user stays on this screen.
            if (response.isOk && response.data != null) {
                startActivity(Intent(this@AddBankCardPhoneActivity, AddBankCardVerifyActivity::class.java).apply {
                    // The cast throws if the returned data is not Parcelable.
                    putExtra("data", response.data as Parcelable)
                })
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        // This compares by reference against the submit button; other clicks only reach the parent
        // handler.
        if (v == findViewById<Button>(R.id.UI_Submit)) {
            submitBindCard()
        }
    }

    override fun initContent() {
        findViewById<Button>(R.id.UI_Submit).setOnClickListener(this)
        findViewById<EditText>(R.id.UI_Phone).bindPhoneInput()
        findViewById<TextView>(R.id.UI_ContactName).text = bean.name
        Glide.with(this).load(bean.bankImg).into(findViewById<ImageView>(R.id.UI_Bank_Icon))
        findViewById<TextView>(R.id.UI_Bank).text = bean.bankName
        val checker = ViewConditionChecker<View>().check(
            findViewById<EditText>(R.id.UI_Phone), PhoneLengthValidator
        )
        val button = findViewById<Button>(R.id.UI_Submit)
        // Sets the button from the results gathered when the condition was registered, before any
        // text has changed.
        button?.isEnabled = checker.results.all { it }
        // Re-evaluate the condition of each view when it changes and toggle the submit button
        checker.viewConditions.forEachIndexed { index, pair ->
            val view = pair.first
            // The captured index ties each listener to its own slot in results, so updating one
            // view leaves the other conditions intact.
            when (view) {
                is TextView -> view.addTextChangedListener(
                    object : TextWatcher {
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

                        override fun afterTextChanged(s: Editable?) {
                            checker.results[index] = pair.second(pair.first)
                            button?.isEnabled = checker.results.all { it }
                        }
                    }
                )

                is ProgressBar -> view.setOnTouchListener { _, _ ->
                    checker.results[index] = pair.second(pair.first)
                    button?.isEnabled = checker.results.all { it }
                    // Returning false lets the touch pass on to the view's normal handling.
                    false
                }
            }
        }
    }
}
