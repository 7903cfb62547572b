/*
 * Draws a white startup screen with a centered logo, the app name below it and three pulsing dots
 * near the bottom. The logo bounds are computed when the size changes, and onDraw places the name
 * and dots relative to them. One looping animator supplies a 0..1 phase that drives the dots.
 * updateAnimation runs it only while the view is attached, shown, in a visible window and system
 * animations are enabled, and each attach or visibility callback checks this again.
 */
package com.mivatra.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

class StartupLoadingView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * Construction fails at once if the logo drawable cannot be loaded.
     */
    private val logo = requireNotNull(context.getDrawable(R.drawable.startup_logo))
    private val name = context.getString(R.string.startup_name)
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(34, 54, 74)
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            24f,
            resources.displayMetrics
        )
        typeface = resources.getFont(R.font.iran_sans_medium)
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(22, 180, 143)
    }
    private var phase = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_100
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    init {
        setBackgroundColor(Color.WHITE)
        layoutDirection = LAYOUT_DIRECTION_RTL
        // Being clickable makes the screen consume touches, and the description announces it as
        // loading.
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = context.getString(R.string.startup_loading)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // The logo box is the smallest of 128dp, a quarter of the height and 40% of the width,
        // e.g. 1080x1920 at density 2.75 gives min(352, 480, 432) = 352, with the logo 264 wide.
        val size = minOf(128f * density, height * 0.25f, width * 0.4f)
        val logoSize = size * 0.75f
        logo.setBounds(
            ((width - logoSize) / 2f).roundToInt(),
            ((height - size) / 2f).roundToInt(),
            ((width + logoSize) / 2f).roundToInt(),
            ((height + size) / 2f).roundToInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        logo.draw(canvas)
        // The dots sit 48dp above the bottom, or 10% of the height if that is smaller.
        val indicatorY = height - minOf(48f * density, height * 0.10f)
        val nameY = (logo.bounds.bottom + indicatorY) / 2f
        canvas.drawText(
            name,
            width / 2f,
            nameY - (namePaint.ascent() + namePaint.descent()) / 2f,
            namePaint
        )
        repeat(3) {
            // Each dot lags by 0.16 of a cycle, and +1 keeps the value positive before the modulo,
            // e.g. phase 0.1 gives 0.78 for the third dot.
            val local = (phase - it * 0.16f + 1f) % 1f
            // A raised cosine gives 0 at the ends of the cycle and 1 at 0.5.
            val alpha = ((1.0 - cos(local * 2f * PI)) / 2.0).toFloat()
            // Alpha ranges from 80 to 255, and the dot rises by up to 5dp at its peak.
            dotPaint.alpha = (80f + 175f * alpha).roundToInt()
            val x = width / 2f + (it - 1) * 18f * density
            val y = indicatorY - alpha * 5f * density
            canvas.drawCircle(x, y, 4f * density, dotPaint)
        }
    }

    private fun updateAnimation() {
        if (isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
            ValueAnimator.areAnimatorsEnabled()
        ) {
            if (!animator.isStarted) animator.start()
        } else animator.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // updateAnimation would only cancel outside a window, so the check is skipped until the
        // view is attached.
        if (isAttachedToWindow) updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }
}
