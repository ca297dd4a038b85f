package callback

import androidx.fragment.app.Fragment
import app.popup.RefreshPopup

/** Once the overlay permission is granted, shows the floating refresh button over [fragment]'s activity. */
class FloatingPermissionCallback(private val fragment: Fragment) : OverlayPermissionCallback {
    override fun onResult(isOpen: Boolean) {
        if (isOpen) RefreshPopup().show(fragment.requireActivity())
    }
}
