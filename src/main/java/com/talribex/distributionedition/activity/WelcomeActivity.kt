/*
 * Shows a launch screen, asks for consent to the user and privacy agreements on first use, then
 * sends the user to the login or main screen. onCreate starts loading the resource config into
 * configJob. If consent was stored earlier, it starts push setup, the sound service and routing at
 * once; otherwise the dialog's accept button does the same. routeToNextScreen waits for configJob
 * and then checks the stored user key. Only a logged-in user triggers the work-status and version
 * requests. The launch screen then stays up for at least minSplashDurationMs before the next
 * activity starts and this one finishes.
 */
package com.talribex.distributionedition.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.quadera.lib.activity.CoroutineActivity
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.BuildConfig
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.request.API
import com.talribex.distributionedition.request.URL
import com.talribex.distributionedition.service.SoundService

import user.UserHolder

import app.config.ResourcesConfigStore
import app.dialog.MessageDialog
import app.order.PushConfigurator

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WelcomeActivity : CoroutineActivity() {
    /**
     * Set by loadStartupData and passed to MainActivity as extras; they stay false and null on the
     * login path.
     */
    private var isOnline = false
    private var versionBean: VersionBean? = null
    private var isFirstProtocol = false
    /**
     * Captured when the activity is constructed, so time spent in the consent dialog also counts
     * toward the minimum launch-screen time.
     */
    private val startTime = System.currentTimeMillis()
    private val minSplashDurationMs = 300
    // Loads the help-page host and the location settings (/v1/resources/host); routing waits for it.
    private var configJob: Job? = null

    private fun showPrivacyDialog() {
        // The span offsets below are character indices into this text: 15 to 21 covers the first
        // bracketed title and its brackets, 22 to 28 the second. Any change to the text must move
        // them too.
        val sp = SpannableStringBuilder("您好，初次使用软件，请务必阅读《帮手协议》和《隐私协议》条款，如需要继续使用，请点击下方同意并继续")
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.feedback_desc))
                intent.putExtra("url", URL.agreementUrl)
                startActivity(intent)
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.color = Color.parseColor("#c00002")
                paint.isUnderlineText = false
            }
        }, 15, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        sp.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                val intent = Intent(this@WelcomeActivity, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.title_privacy_agreement))
                intent.putExtra("url", URL.privacyAgreement)
                startActivity(intent)
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.color = Color.parseColor("#c00002")
                paint.isUnderlineText = false
            }
        }, 22, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val messageDialog = MessageDialog(this)
        messageDialog
            .withCancelable(false)
            .setDialogTitle("个人信息保护指引")
            .setContentWithLinks(sp)
            .setLeftButton("不同意并退出") {
                dismiss()
                finish()
            }
            .setRightButton("同意并继续") {
                dismiss()
                // Writes the flag that onCreate reads into isFirstProtocol, so later launches skip
                // this dialog.
                applicationContext.getSharedPreferences(packageName, MODE_PRIVATE)
                    .edit()
                    .apply {
                        putBoolean("IS_FIRST_PROTOCOL", true)
                        apply()
                    }
                PushConfigurator().initPush(this.context)
                startService(Intent(this@WelcomeActivity, SoundService::class.java))
                launchRouting()
            }
            .show()
    }

    private suspend fun loadStartupData() {
        // Both requests start before either is awaited, so they run concurrently and the wait is
        // roughly that of the slower one.
        val workDeferred = async { API.checkWorkStatus(false) }
        val versionDeferred = async { API.checkVersion(false) }

        val workData = workDeferred.await()
        // Missing work data counts as offline.
        isOnline = workData.data?.work == true
        versionBean = versionDeferred.await().data
    }

    private fun launchRouting() {
        try {
            launch {
                routeToNextScreen()
            }
        } catch (e: Exception) {
        } catch (e: UnsatisfiedLinkError) {
        }
    }

    // Started again from the launcher while the app's task already exists
    private fun isLauncherEntry(): Boolean {
        return !isTaskRoot &&
            intent != null &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            Intent.ACTION_MAIN == intent.action
    }

    private suspend fun routeToNextScreen() {
        configJob?.join()
        // A null or blank key sends the user to login without the startup requests, still after
        // the minimum launch-screen time.
        if (UserHolder.getUser().key.isNullOrBlank()) {
            waitMinSplashDuration()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Runs only for a stored user, and after configJob, so MainActivity starts once the config
        // has been saved.
        loadStartupData()
        waitMinSplashDuration()

        val i = Intent(this, MainActivity::class.java)
        i.putExtra("online", isOnline)
        i.putExtra("versionBean", versionBean)
        startActivity(i)
        finish()
    }

    private suspend fun waitMinSplashDuration() {
        // Example: with 300 ms as the minimum, 120 ms elapsed gives a 180 ms delay, while 500 ms
        // elapsed gives none.
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed < minSplashDurationMs) {
            delay(minSplashDurationMs - elapsed)
        }
    }


    override fun onClick(v: View?) {

    }

    /**
     * Reads the field declared below; nothing in this class changes it from true.
     */
    override val isTranslucentStatusBar get() = translucentStatusBar

    private var translucentStatusBar = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here also means configJob is never started for this instance.
        if (isLauncherEntry()) {
            finish()
            return
        }
        window.setBackgroundDrawableResource(R.drawable.ic_skin_launch_screen)
        // A failed request keeps the config stored by an earlier launch.
        configJob = launch {
            (API.initResourcesConfig().data ?: ResourcesConfigStore.getConfig())?.let {
                ResourcesConfigStore.save(it)
            }
        }
        setContentView(R.layout.activity_welcome_kt)
        findViewById<TextView>(R.id.UI_Version).text = "v${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})"
        // Non-release builds show the build type after the version in upper case, for example
        // "debug" becomes "DEBUG".
        if (BuildConfig.BUILD_TYPE != "release") {
            findViewById<TextView>(R.id.UI_Version).append(" " + BuildConfig.BUILD_TYPE.uppercase())
        }

        val sharedPreferences = applicationContext.getSharedPreferences(packageName, MODE_PRIVATE)
        sharedPreferences.edit().apply {
            // The flag is read as false when it was never saved, which leads to the consent
            // dialog.
            isFirstProtocol = sharedPreferences.getBoolean("IS_FIRST_PROTOCOL", false)
            apply()
        }

        if (isFirstProtocol) {
            // Consent was given at an earlier launch: push setup and the sound service start here too.
            PushConfigurator().initPush(this)
            startService(Intent(this, SoundService::class.java))
            launchRouting()
        } else {
            showPrivacyDialog()
        }
    }
}
