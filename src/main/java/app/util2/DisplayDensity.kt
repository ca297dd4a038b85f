package app.util2

import android.content.res.Resources

object DisplayDensity {
    /** Pixels per dp of the device screen. */
    val density get() = Resources.getSystem().displayMetrics.density
}
