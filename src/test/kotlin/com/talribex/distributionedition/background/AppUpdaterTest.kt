/*
 * Runs the update flow against this sandbox's stub server. The first test goes from the dialog
 * through the storage prompt to the download, the install intent, the notification's install path
 * and the retry notification. The second test denies storage on a forced update and expects a
 * failure toast, a relabelled button and no started activity.
 */
package com.talribex.distributionedition.background

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.util.downloadApk
import app.util.showUpdateDialog
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.R
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.service.PushHandlerService
import com.talribex.distributionedition.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    companion object {
        /**
         * Reading the server starts this sandbox's stub and points the app's base URL at it before
         * the instance fields below are built.
         */
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val link = Backend.server.baseUrl + "/download/update.apk"
    private val version = VersionBean(305, "1. 抢单更快", link, false, "5.4.20")
    /**
     * A plain FragmentActivity hosts the dialog and receives the permission answer.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** Answers the storage prompt as the user does: the system hands the answer back through the activity. */
    private fun answerStoragePrompt(granted: Boolean) {
        // The prompt shows up as a started activity with the system's request action; reading it
        // removes it from the queue, so later reads see the install intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Granting before the result is delivered keeps later permission checks in line with the
        // answer.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // This hidden Activity method is called by reflection with the shadow's request code, so
        // the answer reaches the requester the way the system's would.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, asked.requestCode, Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    @Test
    fun newVersionDownloadsFromTheServerAndStartsTheInstallOrOffersARetry() {
        showUpdateDialog(activity, version)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.UI_DialogTitle).text.toString())
        dialog.findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        answerStoragePrompt(granted = true)
        // The download runs off the main thread, so the main looper is pumped until the install
        // activity appears.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file in the external cache must match the server's bytes in length.
        assertEquals(URL(link).readBytes().size.toLong(), File(app.externalCacheDir, "update.apk").length())
        // The "download complete" notification installs through PushHandlerService too.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification's saved intent runs the service in place; its install intent must carry
        // the same data as the first one.
        Robolectric.buildIntentService(PushHandlerService::class.java, shadowOf(manager.getNotification(0).contentIntent).savedIntent)
            .create().handleIntent()
        assertEquals(install.data, shadowOf(app).nextStartedActivity.data)

        // This link has no file behind it, so the download must fail and end in the failure
        // notification.
        downloadApk(app, version.copy(link = Backend.server.baseUrl + "/download/missing.apk"))
        waitUntil { manager.getNotification(0)?.extras?.getString("android.text") == "下载失败，点击重新下载" }
        val retry = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals(PushHandlerService::class.java.name, retry.component!!.className)
        // Tapping the failure notification sends the "download" channel back to
        // PushHandlerService.
        assertEquals("download", retry.getStringExtra("PushChannel"))
    }

    @Test
    fun aForcedUpdateWithoutStorageFailsAndOffersANewDownload() {
        showUpdateDialog(activity, version.copy(forceUpdate = true))
        val button = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.UI_DialogRightBtn)
        button.performClick()
        answerStoragePrompt(granted = false)
        assertTrue(ShadowToast.showedToast("下载失败"))
        assertEquals("重新下载", button.text.toString())
        // The prompt was taken from the queue above, so null here means no install was started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
