/*
 * Checks the floating refresh button on the home screen and the overlay-permission flow in front
 * of it, using a stub backend and Robolectric's shadowed overlay setting. Each test fixes whether
 * overlays may be drawn before it starts the home screen, then polls with runUntil for the state
 * it needs. The FLOATING_PERMISSION_TIME key in shared preferences links the tests: asking for the
 * permission stamps it, and a stamp newer than ten minutes suppresses the next prompt. tidyUp runs
 * after every test.
 */
package com.talribex.distributionedition.pop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.activity.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class RefreshPopupTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val prefs = RuntimeEnvironment.getApplication().let { it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE) }

    @After fun clean() = tidyUp()

    /**
     * Permission prompts are found by their text, as any shown dialog whose view texts contain
     * 悬浮窗, not by dialog type.
     */
    private fun permissionDialogs() = ShadowDialog.getShownDialogs().filter { d -> texts(d.window!!.decorView).any { "悬浮窗" in it } }

    @Test
    fun buttonReloadsThePopTabOrBringsHomeForwardFromTheBackground() {
        ShadowSettings.setCanDrawOverlays(true)
        val controller = startHome()
        val home = controller.get()
        runUntil { home.popCodes() != null && floating("RefreshEasy") != null }
        val button = floating("RefreshEasy")!!.findViewById<TextView>(R.id.refresh)
        poolOrder("HZ9201")
        button.performClick()
        runUntil { home.popCodes()!!.contains("HZ9201") }
        // Pausing and stopping puts home in the background, so the same button must now bring
        // MainActivity forward with flags exactly FLAG_ACTIVITY_NEW_TASK instead of reloading.
        controller.pause().stop()
        button.performClick()
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.awaitStart(MainActivity::class.java).flags)
    }

    @Test
    fun withoutPermissionItAsksAndShowsTheButtonOnceGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val home = startHome().get()
        runUntil { home.popCodes() != null && permissionDialogs().isNotEmpty() }
        assertNull(floating("RefreshEasy"))
        // Asking stamps the time in prefs, so the stamp must be less than 60 000 ms old.
        assertTrue(System.currentTimeMillis() - prefs.getLong("FLOATING_PERMISSION_TIME", 0) < 60_000)
        permissionDialogs().last().window!!.decorView.descendants<TextView>().first { it.text == "申请权限" }.performClick()
        var settings: Intent? = null
        runUntil { settings = home.started().lastOrNull { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }; settings != null }
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(home).receiveResult(settings!!, Activity.RESULT_OK, null)
        runUntil { floating("RefreshEasy") != null }
    }

    @Test
    fun asksAtMostEveryTenMinutes() {
        ShadowSettings.setCanDrawOverlays(false)
        // A stamp 9 × 60 000 = 540 000 ms old is inside the ten-minute window, so neither a prompt
        // nor the button may appear.
        prefs.edit().putLong("FLOATING_PERMISSION_TIME", System.currentTimeMillis() - 9 * 60_000).commit()
        val home = startHome().get()
        runUntil { home.popCodes() != null }
        assertEquals(emptyList<Any>(), permissionDialogs())
        assertNull(floating("RefreshEasy"))
    }
}
