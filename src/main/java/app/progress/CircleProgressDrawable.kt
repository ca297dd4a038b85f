/*
 * Draws an indeterminate spinner. The animator's 0 to 360 value is each frame's start angle, and
 * its update listener invalidates the drawable so draw() runs again. Stroke width and the arc box
 * come from the bounds on every draw.
 */
package app.progress

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * 圆形加载动画：一段270°的圆弧匀速旋转（一圈1秒）。作为ProgressBar的indeterminateDrawable时由ProgressBar启停。
 */
class CircleProgressDrawable : Drawable(), Animatable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidateSelf() }
    }

    /** ARGB colour of the arc */
    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // The stroke is a tenth of the shorter side, e.g. 48×48 bounds give 4.8px.
        paint.strokeWidth = minOf(bounds.width(), bounds.height()) / 10f
        rect.set(bounds)
        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the bounds.
        rect.inset(paint.strokeWidth / 2, paint.strokeWidth / 2)
        // Angle 0 is at three o'clock, going clockwise; the sweep stays 270°, leaving a 90° gap
        // that rotates.
        canvas.drawArc(rect, animator.animatedValue as Float, 270f, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun start() = animator.start()

    /**
     * cancel() stops the rotation, and the animated value stays at its last angle.
     */
    override fun stop() = animator.cancel()

    override fun isRunning() = animator.isRunning
}
