/*
 * Runs the login screen. It fills in a stored phone number, routes the clicks of five views
 * through onClick, and keeps the login button enabled only while every registered check passes.
 * FormTextWatcher and FormTouchListener all write into one ViewConditionChecker. doLogin checks
 * the fields again, then calls API.login in a coroutine. On success it saves the user, sets the
 * key and uuid base headers, clears data and cache, and starts MainActivity in a fresh task.
 */
package com.talribex.distributionedition.activity.login

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.google.android.material.textfield.TextInputEditText
import com.quadera.lib.activity.StaticActivity
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.activity.register.CityActivity
import com.talribex.distributionedition.activity.user.setting.UpdatePWDActivity
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import status.OnlineStatusStore
import data.CacheCleaner
import data.DataCleaner
import user.UserHolder
import kotlinx.coroutines.launch
import app.util.bindPhoneInput
import app.util.formatPhoneNumber
import app.util.getTextWithoutSpaces
import app.util.hideKeyboard
import app.util.putBaseHeader
import app.util.showToast
import app.util2.ViewConditionChecker

class LoginActivity : StaticActivity() {
    private val viewCache = mutableMapOf<Int, android.view.View>()
    /**
     * The `return null` inside getOrPut leaves the whole function, so a missing id yields null and
     * nothing is cached for it. Found views stay cached and skip later findViewById calls.
     */
    private fun <T : View> findViewCached(id: Int): T? {
        return viewCache.getOrPut(id) { findViewById<T>(id) ?: return null } as T
    }
    override fun showActionBar(): Boolean = false
    override fun getMainLayoutId(): Int = R.layout.activity_login
    fun onDataReady() {}

    override fun initContent() {

        val editPhone = findViewCached<TextInputEditText>(R.id.UI_InputPhone)!!

        editPhone.bindPhoneInput()

        val user = UserHolder.getUser()
        val phone = user.userPhone
        // The stored phone is filled in only when it is not blank, and focus then moves straight
        // to the password field.
        if (!phone.isNullOrBlank()) {
            editPhone.setText(phone.formatPhoneNumber())
            findViewCached<TextInputEditText>(R.id.UI_InputPwd)!!.requestFocus()
        }

        // The activity itself is the listener for all five views; onClick tells them apart.
        findViewCached<Button>(R.id.UI_Login)!!.setOnClickListener(this)
        findViewCached<Button>(R.id.UI_Register)!!.setOnClickListener(this)
        findViewCached<TextView>(R.id.UI_ForgotPwd)!!.setOnClickListener(this)
        findViewCached<TextView>(R.id.UI_Agreement)!!.setOnClickListener(this)
        findViewCached<TextView>(R.id.UI_PrivacyAgreement)!!.setOnClickListener(this)


        // The phone passes only at 11 characters, and the box only while it is ticked. The
        // password is registered without a predicate of its own.
        val checker = ViewConditionChecker<TextView>()
            .check(findViewCached<TextInputEditText>(R.id.UI_InputPhone)!!, PhoneLengthValidator)
            .check(findViewCached<TextInputEditText>(R.id.UI_InputPwd)!!)
            .check(findViewCached<CheckBox>(R.id.UI_AgreementCheckBox)!!) { (it as CheckBox).isChecked }
        val loginButton: View? = findViewCached<Button>(R.id.UI_Login)

        // The login button is enabled only while every field passes its check
        if (checker.results.all { it }) {
            loginButton?.isEnabled = true
        } else {
            loginButton?.isEnabled = false
        }
        checker.viewConditions.forEachIndexed { index, pair ->
            val first: View = pair.first
            // Text fields are rechecked on every edit, the agreement box on every tick, and
            // progress bars on touch.
            if (first is CheckBox) {
                // A checkbox has no text, so each tick builds a watcher and calls
                // afterTextChanged(null) directly, only to rerun the recheck for this index.
                first.setOnCheckedChangeListener { _, _ -> FormTextWatcher(checker, index, pair, loginButton).afterTextChanged(null) }
            } else if (first is TextView) {
                first.addTextChangedListener(FormTextWatcher(checker, index, pair, loginButton))
            } else if (first is ProgressBar) {
                first.setOnTouchListener(FormTouchListener(checker, index, pair, loginButton))
            }
        }

        onDataReady()
    }

    /**
     * Validates the fields independently of the button state. It shows a toast for the first
     * failing field and stops there.
     */
    fun doLogin() {
        hideKeyboard()
        val phone = findViewCached<TextInputEditText>(R.id.UI_InputPhone)!!.getTextWithoutSpaces()
        val pwd = findViewCached<TextInputEditText>(R.id.UI_InputPwd)!!.text?.toString()
        // Exactly 11 characters are required, the same length that PhoneLengthValidator demands.
        if (phone.isBlank() || phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        if (pwd == null || pwd.isBlank()) {
            showToast("请输入密码")
            return
        }
        if (!findViewCached<CheckBox>(R.id.UI_AgreementCheckBox)!!.isChecked) {
            showToast(getString(R.string.check_agreement_url))
            return
        }
        // The loading dialog is dismissed in invokeOnCompletion, so it closes whether the
        // coroutine finishes, throws or is cancelled. A response that is not ok, or has null data,
        // only closes the dialog.
        launch {
            showLoadingDialog()
            val user = API.login(phone, pwd, false)
            if (user.isOk() && user.data != null) {
                val info = user.data!!
                // The saved user must have a non-null key and uuid, or the `!!` throws before
                // either header is set. Both values go to putBaseHeader on the shared FuelManager
                // instance.
                UserHolder.saveUser(info.userid, info.username, phone, info.key, info.lm_id, info.enable)
                        .also {
                            FuelManager.instance.putBaseHeader("key", it.key!!)
                            FuelManager.instance.putBaseHeader("uuid", it.uuid!!)
                        }
                // Clearing happens after the new user is saved and before MainActivity starts.
                DataCleaner.clear()
                CacheCleaner.clear()

                val intent = Intent(this@LoginActivity, MainActivity::class.java).apply {
                    // NEW_TASK together with CLEAR_TASK removes this activity and the rest of its
                    // task, so Back from MainActivity cannot return to the login screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("online", OnlineStatusStore.getOnlineStatus(false))
                }
                startActivity(intent)
            }
        }.invokeOnCompletion {
            dismissLoadingDialog()
        }
    }

    /**
     * super.onClick runs first. The clicked view is then compared by equality against each cached
     * view, and unmatched views fall into the empty else.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {

            findViewCached<Button>(R.id.UI_Login) -> doLogin()
            findViewCached<Button>(R.id.UI_Register) -> {
                Intent(this@LoginActivity, CityActivity::class.java)
                    .let { startActivity(it) }
            }
            findViewCached<TextView>(R.id.UI_ForgotPwd) -> {
                Intent(this@LoginActivity, UpdatePWDActivity::class.java)
                    .apply { putExtra("title", "找回密码") }
                    .let { startActivity(it) }
            }
            // Both agreement links open WebViewActivity with a title taken from a string resource
            // and an address taken from URL.
            findViewCached<TextView>(R.id.UI_Agreement) -> {
                Intent(this@LoginActivity, WebViewActivity::class.java)
                    .apply {
                        putExtra("title", getString(R.string.agreement_title))
                        putExtra("url", URL.agreementUrl)
                    }
                    .let { startActivity(it) }
            }
            findViewCached<TextView>(R.id.UI_PrivacyAgreement) -> {
                Intent(this@LoginActivity, WebViewActivity::class.java)
                    .apply {
                        putExtra("title", getString(R.string.privacy_title))
                        putExtra("url", URL.privacyAgreement)
                    }
                    .let { startActivity(it) }
            }
            else -> {}
        }
    }

}
