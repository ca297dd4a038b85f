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

    private var c: (() -> Unit)? = null
    private var d: (() -> Unit)? = null
    private var b: (() -> Unit)? = null

    /**
     * Request code in 0..999. Results carrying any other code invoke no callback, but the fragment
     * still removes itself.
     */
    private val a = Random().nextInt(1000)

    private fun f() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitNowAllowingStateLoss()
    }

    fun g(
        permissions: Array<String>,
        requiresPermission: () -> Unit,
        onNeverAskAgain: (() -> Unit)?,
        onPermissionDenied: (() -> Unit)?
    ) {
        this.b = requiresPermission
        this.c = onNeverAskAgain
        this.d = onPermissionDenied

        requestPermissions(permissions, a)
    }

    /**
     * Opens a settings page (the overlay permission); onActivityResult reports the permission.
     */
    fun h(intent: Intent, requiresPermission: () -> Unit, onPermissionDenied: () -> Unit) {
        this.b = requiresPermission
        this.d = onPermissionDenied
        startActivityForResult(intent, a)
    }

    /**
     * Used for the overlay permission, which is checked directly because no grant array comes
     * back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.a) {
            if (Settings.canDrawOverlays(activity)) {
                b?.invoke()
            } else {
                d?.invoke()
            }
        }
        f()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Retained and orientation-locked so a rotation during the dialog keeps the stored
        // callbacks. onDestroy unlocks the orientation.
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
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        b = null
        c = null
        d = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == this.a) {
            when {
                PermissionChecker.allGranted(*grantResults) -> b?.invoke()
                // Denied with no rationale to show is treated as "never ask again". Otherwise it
                // is a plain denial.
                !PermissionChecker.shouldShowRationale(this, *permissions) -> c?.invoke()
                else -> d?.invoke()
            }
        }
        f()
    }

    companion object a_2 {
        private val e: String? = PermissionsRequestFragment::class.java.canonicalName

        /**
         * Class name, usable as a tag to find an existing instance.
         */
        fun a(): String? = e

        fun b(): PermissionsRequestFragment = PermissionsRequestFragment()
    }
}
