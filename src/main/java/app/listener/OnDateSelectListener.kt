package app.listener

import android.view.View
import java.util.Date

/** Told the date picked; v is the button that confirmed it. */
fun interface OnDateSelectListener {
    fun onDateSelect(date: Date, v: View?)
}
