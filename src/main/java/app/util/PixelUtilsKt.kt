package app.util

import app.util2.DisplayDensity
import kotlin.math.roundToInt

/** dp 转 px（Float） */
fun Float.dpToPx(): Float = this * DisplayDensity.density

/** dp 转 px（Int，四舍五入） */
fun Int.dpToPxRounded(): Int = (this * DisplayDensity.density).roundToInt()
