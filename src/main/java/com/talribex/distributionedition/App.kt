package com.talribex.distributionedition

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.location.PushNotifier
import app.util.LoadCallback
import app.util.currentActivity
import app.util.putBaseHeader
import com.github.kittinunf.fuel.core.FuelManager
import com.quadera.lib.activity.BaseActivity
import user.UserHolder

class App : Application(), Application.ActivityLifecycleCallbacks {
    /** Activities started and not yet stopped; 0 means the app is in the background. */
    private var started = 0

    /** Told when the app comes to the front (onAppForeground) and goes to the background (onAppBackground). */
    var appStateListener: LoadCallback? = null

    fun isBackground() = started == 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        FuelManager.instance.basePath = System.getProperty("app.api.base") ?: getString(R.string.api_base_url)
        // The saved session's headers, which otherwise are set only right after login.
        UserHolder.getUser().let { user ->
            user.key?.let { FuelManager.instance.putBaseHeader("key", it) }
            user.uuid?.let { FuelManager.instance.putBaseHeader("uuid", it) }
        }
        PushNotifier.createNotificationChannel(this)
        registerActivityLifecycleCallbacks(this)
    }

    // app.util.currentActivity is the screen in front: set when one is created or resumed,
    // cleared when it stops or ends without another having come to the front.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity as? BaseActivity
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) appStateListener?.onAppForeground()
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity as? BaseActivity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) appStateListener?.onAppBackground()
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    companion object {
        lateinit var instance: App
            private set

        @JvmName("get")
        fun getInstance() = instance
    }
}
