/*
 * Tests the launch screen's two routes against the stub backend. On a first launch with no stored
 * user, it shows the version and then the personal-information consent dialog. The test follows
 * the agreement link in the dialog text, accepts, and checks that IS_FIRST_PROTOCOL is saved,
 * SoundService starts and LoginActivity follows. When that preference is already set and loginAs
 * has stored a rider, no dialog appears. MainActivity then starts with the rider's work state and
 * the newest server version.
 */
package com.talribex.distributionedition.start

import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.quadera.lib.activity.WebViewActivity
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.WelcomeActivity
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.service.SoundService
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import user.UserHolder

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    init { UserHolder.clear() }

    @Test
    fun firstLaunchAsksForConsentThenRoutesToLogin() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Version name, code and build type are pinned here, so a version bump must update this
        // string.
        assertEquals("v5.4.19(304) DEBUG", activity.findViewById<TextView>(R.id.UI_Version).text.toString())
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("个人信息保护指引", dialog.findViewById<TextView>(R.id.UI_DialogTitle).text.toString())

        // 《帮手协议》 opens the agreement page on the host the server gave.
        val content = dialog.findViewById<TextView>(R.id.UI_DialogContent)
        // Every clickable span in the text is collected in order; links[0], the first, is the
        // agreement link.
        val links = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Waiting for the resource config means the server-given host is known before the link
        // builds its url.
        waitUntil { app.config.ResourcesConfigStore.getConfig() != null }
        links[0].onClick(content)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(Backend.server.baseUrl + "/helper/agreement.html", page.getStringExtra("url"))

        // The right button is the consent; accepting it is what writes the preference checked
        // next.
        dialog.findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        val prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("IS_FIRST_PROTOCOL", false))
        assertEquals(SoundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterLaunchWithStoredUserOpensHomeWithWorkStatusAndVersion() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the activity built below already reads true and skips
        // the consent dialog.
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putBoolean("IS_FIRST_PROTOCOL", true).commit()
        val rider = loginAs("13800000003")

        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // Robolectric resets dialog shadows between tests, so null means this launch showed no
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The online extra must be true exactly when the rider's work field is 1.
        assertEquals(rider.work == 1, home.getBooleanExtra("online", false))
        // The version passed on must be the one with the highest build among the server's
        // versions.
        assertEquals(Backend.server.state.versions.maxOf { it.build }, home.getParcelableExtra<VersionBean>("versionBean")!!.build)
    }
}
