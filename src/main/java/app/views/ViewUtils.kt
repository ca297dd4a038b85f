/*
 * Builds view hierarchies in code. The extension builders create a FrameLayout or LinearLayout,
 * apply layout params and an optional layout transition, and add the children in the given order.
 * setContentViews puts views on an Activity, and default() supplies the animated transition that
 * linearLayout uses unless the caller passes another. ViewUtils exposes the fragment builder as an
 * object method.
 */
package app.views

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

fun Activity.setContentViews(vararg children: View) {
    // One view replaces the content; with several or none, the existing content stays and each
    // view is added over it at full size, in order.
    if (children.size == 1) {
        setContentView(children[0])
    } else {
        children.forEach {
            addContentView(it, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }
}

/**
 * children comes after the defaulted parameters, so callers pass it by name or give every earlier
 * argument.
 */
fun Context.frameLayout(
    layoutTransition: LayoutTransition? = null,
    width: Int = MATCH_PARENT,
    height: Int = MATCH_PARENT,
    layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(width, height),
    vararg children: View
) = FrameLayout(this).apply {
    this.layoutParams = layoutParams
    this.layoutTransition = layoutTransition
    children.forEach { v -> addView(v) }
}

fun Fragment.frameLayout(
    layoutTransition: LayoutTransition? = null,
    width: Int = MATCH_PARENT,
    height: Int = MATCH_PARENT,
    layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(width, height),
    vararg children: View
) = context!!.frameLayout(layoutTransition, width, height, layoutParams, *children)

fun Context.linearLayout(
    orientation: Int = LinearLayout.HORIZONTAL,
    layoutTransition: LayoutTransition? = default(),
    width: Int = MATCH_PARENT,
    height: Int = MATCH_PARENT,
    layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(width, height),
    vararg children: View
) = LinearLayout(this).apply {
    this.orientation = orientation
    this.layoutParams = layoutParams
    this.layoutTransition = layoutTransition
    children.forEach { v -> addView(v) }
}

/**
 * Each of the five change types gets its own new interpolator instance.
 */
fun default(): LayoutTransition {
    return LayoutTransition().apply {
        setInterpolator(LayoutTransition.APPEARING, FastOutSlowInInterpolator())
        setInterpolator(LayoutTransition.DISAPPEARING, FastOutSlowInInterpolator())
        setInterpolator(LayoutTransition.CHANGE_APPEARING, FastOutSlowInInterpolator())
        setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, FastOutSlowInInterpolator())
        setInterpolator(LayoutTransition.CHANGING, FastOutSlowInInterpolator())
    }
}

/** Object form that callers use for [frameLayout] */
object ViewUtils {
    /**
     * Uses every default: match-parent size, no transition and no children.
     */
    fun createFrameLayoutForFragment(fragment: Fragment) = fragment.frameLayout()
}
