/*
 * Gives the activity's display width and height in pixels, read from its resources' current
 * display metrics.
 */
package app.util2

import android.app.Activity

object ScreenUtils {
    fun getScreenWidth(activity: Activity) = activity.resources.displayMetrics.widthPixels
    fun getScreenHeight(activity: Activity) = activity.resources.displayMetrics.heightPixels
}
