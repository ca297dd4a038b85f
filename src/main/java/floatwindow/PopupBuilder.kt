package floatwindow

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import anim.DefaultAnimator
import enums.ShowPattern
import kotlin.math.hypot

/**
 * Builds a float window: an overlay window (it needs the overlay permission) added through the
 * WindowManager, holding the given layout. A window is known by its tag until dismiss(tag); a
 * second show() with a tag that is showing does nothing.
 */
class PopupBuilder private constructor(private val context: Context) {
    private var layoutId = 0
    private var onInflated: ((View) -> Unit)? = null
    private var tag: String? = null
    private var showPattern = ShowPattern.ALL_TIME
    private var dragEnable = true
    private var hasEditText = false
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT
    private var gravity = Gravity.TOP or Gravity.START
    private var layoutChangedGravity = Gravity.TOP or Gravity.START
    private var animator: DefaultAnimator? = null
    private val callbacks = Callbacks()

    fun setLayout(layoutId: Int, onInflated: ((View) -> Unit)? = null) = apply { this.layoutId = layoutId; this.onInflated = onInflated }
    fun setShowPattern(showPattern: ShowPattern) = apply { this.showPattern = showPattern }
    fun setTag(tag: String?) = apply { this.tag = tag }
    fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }
    /** A window with an edit text takes the keyboard focus; others let it pass to the app below. */
    fun hasEditText(hasEditText: Boolean) = apply { this.hasEditText = hasEditText }
    fun setSize(width: Int, height: Int) = apply { this.width = width; this.height = height }
    fun setGravity(gravity: Int) = apply { this.gravity = gravity }
    /** The gravity the window keeps when its content changes size. */
    fun setLayoutChangedGravity(gravity: Int) = apply { layoutChangedGravity = gravity }
    fun setMatchParent(widthMatch: Boolean, heightMatch: Boolean) = apply {
        if (widthMatch) width = ViewGroup.LayoutParams.MATCH_PARENT
        if (heightMatch) height = ViewGroup.LayoutParams.MATCH_PARENT
    }
    fun setAnimator(animator: DefaultAnimator?) = apply { this.animator = animator }
    fun registerCallback(builder: Callbacks.() -> Unit) = apply { callbacks.builder() }

    fun show() {
        // Without the overlay permission the system refuses the window.
        if (!android.provider.Settings.canDrawOverlays(context)) return
        val key = tag ?: DEFAULT_TAG
        // A window left from an earlier application instance (a test run) does not count.
        if (windows[key]?.first?.context?.applicationContext === context.applicationContext) return
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val params = WindowManager.LayoutParams(
            width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                    (if (hasEditText) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE),
            PixelFormat.TRANSLUCENT
        ).also { it.gravity = gravity }
        val root = FloatFrame(context, windowManager, params, dragEnable)
        LayoutInflater.from(context).inflate(layoutId, root, true)
        root.addOnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
            if ((r - l != or - ol || b - t != ob - ot) && v.isAttachedToWindow && params.gravity != layoutChangedGravity) {
                params.gravity = layoutChangedGravity
                windowManager.updateViewLayout(v, params)
            }
        }
        windowManager.addView(root, params)
        windows[key] = root to callbacks
        onInflated?.invoke(root)
        animator?.enterAnim(root)?.start()
    }

    /** What the window's owner is told. */
    class Callbacks {
        internal var onDismiss: (() -> Unit)? = null
        fun dismiss(action: () -> Unit) { onDismiss = action }
    }

    /** The window's root: with dragging on, a drag moves the window and the taps still reach the content. */
    @SuppressLint("ViewConstructor")
    private class FloatFrame(
        context: Context, val windowManager: WindowManager, val params: WindowManager.LayoutParams, val drag: Boolean
    ) : FrameLayout(context) {
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var lastX = 0f
        private var lastY = 0f
        private var dragging = false

        override fun onInterceptTouchEvent(ev: MotionEvent) = drag && track(ev)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (drag) track(ev)
            return drag
        }

        private fun track(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = ev.rawX; lastY = ev.rawY; dragging = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - lastX
                    val dy = ev.rawY - lastY
                    if (dragging || hypot(dx, dy) >= slop) {
                        dragging = true
                        params.x += dx.toInt()
                        params.y += dy.toInt()
                        lastX = ev.rawX
                        lastY = ev.rawY
                        windowManager.updateViewLayout(this, params)
                    }
                }
                else -> dragging = false
            }
            return dragging
        }
    }

    companion object {
        private const val DEFAULT_TAG = "default"
        private val windows = HashMap<String, Pair<View, Callbacks>>()

        @JvmStatic
        fun with(context: Context) = PopupBuilder(context)

        /** The root view of the window showing under this tag, if any. */
        @JvmStatic
        fun getView(tag: String?): View? = windows[tag ?: DEFAULT_TAG]?.first

        @JvmStatic
        fun dismiss(tag: String?) {
            val (view, callbacks) = windows.remove(tag ?: DEFAULT_TAG) ?: return
            (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
            callbacks.onDismiss?.invoke()
        }
    }
}
