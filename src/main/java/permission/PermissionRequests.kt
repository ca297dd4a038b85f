package permission

import action.ActionItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import permissions.dispatcher.ktx.PermissionsRequestFragment

/**
 * Asks for [permissions]. All already granted: [requiresPermission] runs at once. Otherwise, when the system
 * asks for a rationale, [onShowRationale] gets an [ActionItem] whose execute() asks; else it asks at once.
 * The answer arrives in a headless fragment: all granted → [requiresPermission]; denied with "don't ask
 * again" → [onNeverAskAgain]; else [onPermissionDenied].
 */
fun FragmentActivity.requestPermissions(
    vararg permissions: String,
    onShowRationale: (ActionItem) -> Unit,
    onPermissionDenied: () -> Unit,
    onNeverAskAgain: () -> Unit,
    requiresPermission: () -> Unit
) {
    if (PermissionChecker.hasSelfPermissions(this, *permissions)) return requiresPermission()
    val request = ActionItem {
        addRequestFragment().requestPermissions(arrayOf(*permissions), requiresPermission, onNeverAskAgain, onPermissionDenied)
    }
    if (PermissionChecker.shouldShowRationale(this, *permissions)) onShowRationale(request) else request.execute()
}

/** The fragment that receives the answer; it removes itself once the answer is handled. */
internal fun FragmentActivity.addRequestFragment() = PermissionsRequestFragment.newInstance().also {
    supportFragmentManager.beginTransaction().add(it, PermissionsRequestFragment.tag()).commitNowAllowingStateLoss()
}

/** Same as [FragmentActivity.requestPermissions], with the activity and the permissions as arguments. */
fun requestPermission(
    activity: FragmentActivity, permissions: Array<String>, rationale: (ActionItem) -> Unit,
    onDenied: () -> Unit, onNeverAskAgain: () -> Unit, granted: () -> Unit
) = activity.requestPermissions(*permissions, onShowRationale = rationale, onPermissionDenied = onDenied,
    onNeverAskAgain = onNeverAskAgain, requiresPermission = granted)

object PermissionHelper {
    fun requestPermissions(
        activity: FragmentActivity, vararg permissions: String, rationale: (ActionItem) -> Unit,
        onDenied: () -> Unit, onNeverAskAgain: () -> Unit, granted: () -> Unit
    ) = requestPermission(activity, arrayOf(*permissions), rationale, onDenied, onNeverAskAgain, granted)
}

object PermissionRequester {
    /** For a fragment: asks through its activity. */
    fun request(
        fragment: Fragment, vararg permissions: String, rationale: (ActionItem) -> Unit,
        onDenied: () -> Unit, onNeverAskAgain: () -> Unit, onGranted: () -> Unit
    ) = requestPermission(fragment.requireActivity(), arrayOf(*permissions), rationale, onDenied, onNeverAskAgain, onGranted)

    fun request(
        activity: FragmentActivity, permissions: Array<String>, rationale: (ActionItem) -> Unit,
        onDenied: () -> Unit, onNeverAskAgain: () -> Unit, onGranted: () -> Unit
    ) = requestPermission(activity, permissions, rationale, onDenied, onNeverAskAgain, onGranted)
}
