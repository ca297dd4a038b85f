package anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/** Fades a float window in when it shows. */
class DefaultAnimator {
    fun enterAnim(view: View): Animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(300)
}
