/*
 * Answers permission questions without asking the user: whether results or current grants cover
 * every permission, and whether the system wants a rationale shown before asking.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionChecker {
    /** An empty result (a cancelled request) counts as not granted. */
    fun allGranted(vararg grantResults: Int): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /**
     * Needs every permission granted; with no permissions passed, all() on an empty array gives
     * true.
     */
    fun hasSelfPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A single permission that needs a rationale is enough for true.
     */
    fun shouldShowRationale(activity: Activity, vararg permissions: String): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun shouldShowRationale(fragment: Fragment, vararg permissions: String): Boolean =
        permissions.any { fragment.shouldShowRequestPermissionRationale(it) }
}
