package com.talribex.distributionedition.background

import android.app.NotificationManager
import android.content.Intent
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
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { Backend.server }
    }

    @Test
    fun newVersionDownloadsFromTheServerAndStartsTheInstallOrOffersARetry() {
        val app = RuntimeEnvironment.getApplication()
        val link = Backend.server.baseUrl + "/download/update.apk"
        val version = VersionBean(305, "1. 抢单更快", link, false, "5.4.20")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        showUpdateDialog(activity, version)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.UI_DialogTitle).text.toString())
        dialog.findViewById<TextView>(R.id.UI_DialogRightBtn).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(URL(link).readBytes().size.toLong(), File(app.externalCacheDir, "update.apk").length())
        // The "download complete" notification installs through PushHandlerService too.
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        Robolectric.buildIntentService(PushHandlerService::class.java, shadowOf(manager.getNotification(0).contentIntent).savedIntent)
            .create().handleIntent()
        assertEquals(install.data, shadowOf(app).nextStartedActivity.data)

        downloadApk(app, version.copy(link = Backend.server.baseUrl + "/download/missing.apk"))
        waitUntil { manager.getNotification(0)?.extras?.getString("android.text") == "下载失败，点击重新下载" }
        val retry = shadowOf(manager.getNotification(0).contentIntent).savedIntent
        assertEquals(PushHandlerService::class.java.name, retry.component!!.className)
        assertEquals("download", retry.getStringExtra("PushChannel"))
    }
}
