package com.talribex.distributionedition

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talribex.distributionedition.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command: stubs/server, then the launcher activity, with Robolectric doing the
 * host's part only. Prints the screen the app shows. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @org.junit.BeforeClass @JvmStatic fun backend() { println("stubs/server at " + Backend.server.baseUrl) }
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        waitUntil(3000) { ShadowDialog.getLatestDialog()?.isShowing == true || activity.isFinishing }
        println("Screen: " + activity.javaClass.name)
        texts(activity.window.decorView).forEach { println("  " + it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  " + it) }
        }
    }
}
