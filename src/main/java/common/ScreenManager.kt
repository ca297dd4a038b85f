package common

import android.view.WindowManager
import app.util.getCurrentActivity

/** Keeps the screen on while the rider works. */
object ScreenManager {
    fun disableScreenAutoOff() {
        getCurrentActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
