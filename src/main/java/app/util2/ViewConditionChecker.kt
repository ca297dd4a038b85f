package app.util2

import android.view.View
import android.widget.TextView

/**
 * The conditions a form's submit button waits for: each registered view with its condition, and
 * in [results] the last outcome of each (first evaluated when the view is registered). Callers
 * re-evaluate a slot when its view changes.
 */
class ViewConditionChecker<T> {
    val viewConditions = ArrayList<Pair<View, (View) -> Boolean>>()
    val results = ArrayList<Boolean>()

    /** Registers [view]; without a condition, a TextView must be non-empty. */
    @Suppress("UNCHECKED_CAST")
    fun <V : View> check(view: V, condition: (V) -> Boolean = { (it as TextView).text.isNotEmpty() }) = apply {
        viewConditions.add(view to condition as (View) -> Boolean)
        results.add(condition(view))
    }
}
