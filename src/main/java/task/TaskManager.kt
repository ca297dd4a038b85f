package task

import app.popup.RefreshPopup
import app.util.getCurrentActivity
import floatwindow.PopupBuilder

/**
 * Floating tasks by tag; "RefreshEasy" is the floating refresh button (RefreshPopup) shown while
 * the rider works in pop mode.
 */
object TaskManager {
    fun start(tag: String) {
        if (tag == "RefreshEasy") getCurrentActivity()?.let { RefreshPopup().show(it) }
    }

    fun stop(tag: String) = PopupBuilder.dismiss(tag)
}
