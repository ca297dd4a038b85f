package com.talribex.distributionedition.home

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import androidx.fragment.app.Fragment
import app.config.ResourcesConfigStore
import com.amap.api.location.AMapLocationClient
import com.talribex.distributionedition.Backend
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.entity.ResourcesConfigBean
import com.talribex.distributionedition.loginAs
import com.talribex.distributionedition.service.StatisticsService
import com.talribex.distributionedition.service.WebSocketService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** This build's own version, as the splash passes it when there is nothing newer. */
val thisVersion = VersionBean(304, "", "", false, "5.4.19")

/**
 * Opens the home screen as the splash and login do (extras `online`, `versionBean`) for the seeded rider [phone],
 * with what the splash leaves ([prepareHome]); the platform's order mode is [mode] (map_switch: 2 = list),
 * the rider stands in Hangzhou with location granted; with [seenNotice] the seeded pop-up notice counts as seen.
 */
fun openHome(phone: String, online: Boolean, mode: Int = 2, version: VersionBean? = thisVersion, seenNotice: Boolean = true): MainActivity {
    if (seenNotice) common.NoticeRecord.markShown("noticeDialog_13")
    loginAs(phone).work = if (online) 1 else 0
    Backend.server.state.config.map_switch = mode
    System.setProperty(AMapLocationClient.PROPERTY, "30.2741,120.1551")
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    prepareHome()
    val intent = Intent(app, MainActivity::class.java).putExtra("online", online)
    version?.let { intent.putExtra("versionBean", it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).also { opened += it }.setup().get()
}

/**
 * What the splash and the system leave for the home screen: the resources config the splash stores, and each
 * service's binder handed over on binding, as the system does (the services themselves are not started here).
 */
fun prepareHome() {
    ResourcesConfigStore.save(ResourcesConfigBean(host = Backend.server.baseUrl, lbs = 1))
    val app = RuntimeEnvironment.getApplication()
    listOf(Robolectric.buildService(StatisticsService::class.java).get(), Robolectric.buildService(WebSocketService::class.java).get()).forEach {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, it.javaClass), ComponentName(app, it.javaClass), it.onBind(null))
    }
}

/** Screens opened by [openHome]: they stay subscribed to the app's events until destroyed. */
private val opened = mutableListOf<ActivityController<MainActivity>>()

/** The page shown in `UI_Container` under [tag] (the fragment's simple name), or null. */
fun MainActivity.page(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)?.takeIf { it.isAdded && !it.isHidden }

/** Puts back what the home tests change on the shared server: work states, the order mode, grabbed pool orders. */
fun resetHome() = with(Backend.server.state) {
    com.talribex.distributionedition.App.instance.appStateListener = null
    opened.onEach { it.pause().stop().destroy() }.clear()
    riders.forEach { it.work = if (it.id == 1003) 1 else 0 }
    config.map_switch = 1
    orders.filter { it.order_code in setOf("HZ1001", "HZ1002", "HZ1003") }
        .forEach { it.rider = 0; it.order_state = 2; it.receive_time = 0 }
}

/** Lets the main looper run for [ms] ms, for checks that something did NOT happen. */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    com.talribex.distributionedition.waitUntil { System.currentTimeMillis() > end }
}
