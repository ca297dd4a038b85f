package status

import android.app.Activity
import android.content.Intent
import com.github.kittinunf.fuel.core.FuelManager
import com.talribex.distributionedition.BuildConfig
import com.talribex.distributionedition.activity.login.LoginActivity
import com.talribex.distributionedition.activity.main.MainActivity
import com.talribex.distributionedition.bean.VersionBean
import com.talribex.distributionedition.request.API
import user.UserHolder

/**
 * The rider's work (online) state and the session around it.
 */
object OnlineStatusStore {
    /** Whether the server has the rider at work (`/v1/work/check`); false when it can't say. */
    suspend fun getOnlineStatus(showLoadingBar: Boolean): Boolean = API.checkWorkStatus(showLoadingBar).data?.work ?: false

    /** The server's version when it is newer than this build, else null. */
    suspend fun latestVersion(showLoadingBar: Boolean): VersionBean? =
        API.checkVersion(showLoadingBar).data?.takeIf { it.build > BuildConfig.VERSION_CODE }

    /** The server answered 404 (rider offline): the home screen is shown again in its off-work state. */
    fun handleOfflineStatus(activity: Activity) {
        activity.startActivity(Intent(activity, MainActivity::class.java).putExtra("online", false)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /** Local logout: forgets the user and its request headers, then opens login as a new task. */
    fun handleLogout(activity: Activity) {
        UserHolder.clear()
        FuelManager.instance.baseHeaders = FuelManager.instance.baseHeaders?.minus(listOf("key", "uuid"))
        activity.startActivity(Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
