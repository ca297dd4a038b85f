/*
 * Runs a permission request, or a settings screen for the overlay permission, from a fragment
 * without a UI. It stores the caller's callbacks, matches the result against its own request code,
 * calls exactly one callback and then removes itself. The screen orientation is locked while the
 * fragment is attached and released again in onDestroy.
 */
package permissions.dispatcher.ktx

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.provider.Settings
import androidx.fragment.app.Fragment
import permission.PermissionChecker
import java.util.Random

class PermissionsRequestFragment : Fragment() {

    private var onNeverAskAgain: (() -> Unit)? = null
    private var onPermissionDenied: (() -> Unit)? = null
    private var requiresPermission: (() -> Unit)? = null

    /**
     * This code is drawn at random from 0 to 999 for each instance. A result carrying any other
     * code runs no callback, but the fragment still removes itself.
     */
    private val requestCode = Random().nextInt(1000)

    /**
     * commitNowAllowingStateLoss allows the removal even after the activity's state is saved; if
     * the fragment is detached, the null fragmentManager makes this a no-op.
     */
    private fun removeSelf() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitNowAllowingStateLoss()
    }

    fun requestPermissions(
        permissions: Array<String>,
        requiresPermission: () -> Unit,
        onNeverAskAgain: (() -> Unit)?,
        onPermissionDenied: (() -> Unit)?
    ) {
        // The callbacks are stored before the request is made, because the result arrives later
        // through onRequestPermissionsResult.
        this.requiresPermission = requiresPermission
        this.onNeverAskAgain = onNeverAskAgain
        this.onPermissionDenied = onPermissionDenied

        requestPermissions(permissions, requestCode)
    }

    /**
     * Opens a settings page (the overlay permission); onActivityResult reports the permission.
     */
    fun startSettingsForResult(intent: Intent, requiresPermission: () -> Unit, onPermissionDenied: () -> Unit) {
        this.requiresPermission = requiresPermission
        this.onPermissionDenied = onPermissionDenied
        startActivityForResult(intent, requestCode)
    }

    /**
     * The result is judged only by Settings.canDrawOverlays; resultCode and data are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (Settings.canDrawOverlays(activity)) {
                requiresPermission?.invoke()
            } else {
                onPermissionDenied?.invoke()
            }
        }
        removeSelf()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // retainInstance keeps this instance, and its stored callbacks, if the activity is
        // recreated. The orientation lock below stops rotation from recreating the activity while
        // the request is open.
        retainInstance = true
        activity?.requestedOrientation =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The orientation is unlocked and the callbacks are cleared, so the fragment no longer
        // holds the caller's lambdas.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        requiresPermission = null
        onNeverAskAgain = null
        onPermissionDenied = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.requestCode) {
            when {
                // The checks run in order. If every permission is granted, the granted callback
                // runs. If no rationale should be shown, the never-ask-again callback runs.
                // Otherwise the denied callback runs. For example, one permission granted and one
                // denied that still warrants a rationale goes to onPermissionDenied.
                PermissionChecker.allGranted(*grantResults) -> requiresPermission?.invoke()
                !PermissionChecker.shouldShowRationale(this, *permissions) -> onNeverAskAgain?.invoke()
                else -> onPermissionDenied?.invoke()
            }
        }
        removeSelf()
    }

    companion object {
        /**
         * Serves as the fragment-manager tag that callers use to find or add this fragment.
         */
        private val TAG: String? = PermissionsRequestFragment::class.java.canonicalName

        fun tag(): String? = TAG

        fun newInstance(): PermissionsRequestFragment = PermissionsRequestFragment()
    }
}
