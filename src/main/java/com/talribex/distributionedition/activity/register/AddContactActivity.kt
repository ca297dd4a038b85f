/*
 * Collects an emergency contact's name and phone number and returns them to the caller as the
 * activity result. initContent prefills both fields from a Serializable map in the launching
 * intent. It then tracks one validity flag per field through ViewConditionChecker and enables
 * submit only while every flag is true. Submitting checks the fields again and, if they pass, puts
 * a HashMap with contact and phone keys into the same intent, which is returned with RESULT_OK.
 */
package com.talribex.distributionedition.activity.register

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import app.util.showToast
import app.util.bindPhoneInput
import app.util.formatPhoneNumber
import app.util.getTextWithoutSpaces
import app.util.isLettersOrChinese
import app.util2.ViewConditionChecker

class AddContactActivity : StaticActivity() {
    override fun getActionBarTitle(): String? {
        return "紧急联系人"
    }

    private fun submitContact() {
        // 获取EditText视图
        val contactNameEditText: EditText = findViewById(R.id.UI_ContactName)
        // 获取文本内容
        val contactName = contactNameEditText.text?.toString()

        val contactPhoneEditText: EditText = findViewById(R.id.UI_ContactPhone)
        val phone = contactPhoneEditText.getTextWithoutSpaces()

        // The checks run in order and stop at the first failure with a toast: a blank name first,
        // then a name failing isLettersOrChinese, then the phone length.
        if (contactName.isNullOrBlank()) {
            showToast("紧急联系人姓名不能为空")
            return
        }

        if (!contactName.isLettersOrChinese()) {
            showToast("紧急联系人姓名格式不正确")
            return
        }

        // Spaces are already stripped, so an entry typed as groups of 3, 4 and 4 digits counts as
        // 11 characters.
        if (phone.length != 11) {
            showToast("请输入正确的手机号")
            return
        }

        // HashMap is Serializable, so the map can travel in the result intent under the contact
        // key, in the same shape initContent accepts.
        val map = hashMapOf("contact" to contactName,"phone" to phone)
        intent.putExtra("contact", map)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // Compares by identity against the submit button, looked up again on each click.
        if (v == findViewById<Button>(R.id.UI_Submit)) {
            submitContact()
        }
    }

    override fun initContent() {
        val bundle = intent.extras
        // Missing extras or a value that is not a map leave contact null and both fields empty. A
        // present map must hold a CharSequence name and a String phone, or the casts below throw.
        val contact = bundle?.getSerializable("contact") as? Map<*, *>

        val contactPhoneEditText: EditText = findViewById(R.id.UI_ContactPhone)
        contactPhoneEditText.bindPhoneInput()

        if (contact != null) {
            val contactNameEditText: EditText = findViewById(R.id.UI_ContactName)
            contactNameEditText.setText(contact["contact"] as CharSequence?)
            contactPhoneEditText.setText(
                (contact["phone"] as String?)?.formatPhoneNumber()
            )
        }

        val submitButton: Button? = findViewById(R.id.UI_Submit)
        submitButton?.setOnClickListener(this)

        val contactNameEditText: EditText = findViewById(R.id.UI_ContactName)

        val checker = ViewConditionChecker<EditText>()
            .check(contactPhoneEditText, PhoneLengthValidator)
            .check(contactNameEditText)

        // Sets the button's starting state from the checker's initial results before any edit.
        submitButton?.isEnabled = checker.results.all { it }

        // Re-evaluate each view's condition when it changes and toggle the submit button
        checker.viewConditions.forEachIndexed { index, (view, validator) ->
            if (view is TextView) {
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

                    override fun afterTextChanged(s: Editable?) {
                        // Only the changed view's flag is recomputed; the button is enabled only
                        // when every flag is true.
                        checker.results[index] = validator(view)
                        submitButton?.isEnabled = checker.results.all { it }
                    }
                })
            } else if (view is ProgressBar) {
                view.setOnTouchListener { _, _ ->
                    checker.results[index] = validator(view)
                    submitButton?.isEnabled = checker.results.all { it }
                    // Returning false leaves the touch unconsumed, so the bar still handles it.
                    false
                }
            }
        }
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_register_add_contact
    }
}
