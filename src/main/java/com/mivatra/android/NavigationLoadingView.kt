/*
 * Draws a small rounded white card holding a blue arc that grows, shrinks and spins, used as a
 * navigation loading indicator. An endlessly repeating 1.4-second linear animator writes a phase
 * from 0 to 1 and invalidates the view, and onDraw turns that phase into the arc's length and
 * start angle. The view starts hidden. The animator runs only while the view is attached, shown,
 * in a visible window and system animations are enabled. This is re-checked on every attach and
 * visibility change, and the animator is cancelled on detach.
 */
package com.mivatra.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

class NavigationLoadingView(context: Context) : View(context) {
  /**
   * Starting at 0.25 gives a mid-length arc if the view is drawn before the animator first
   * updates.
   */
  private var phase = 0.25f
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.rgb(42, 125, 222)
    style = Paint.Style.STROKE
    strokeWidth = 2.5f * resources.displayMetrics.density
    strokeCap = Paint.Cap.ROUND
  }
  private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
    duration = 1_400
    repeatCount = ValueAnimator.INFINITE
    interpolator = LinearInterpolator()
    addUpdateListener {
      phase = it.animatedValue as Float
      invalidate()
    }
  }

  init {
    val density = resources.displayMetrics.density
    background = GradientDrawable().apply {
      setColor(Color.argb(245, 255, 255, 255))
      cornerRadius = 18f * density
      setStroke(max(1, density.toInt()), Color.argb(31, 42, 125, 222))
    }
    elevation = 6f * density
    visibility = GONE
    contentDescription = context.getString(R.string.navigation_loading)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The arc grows during the first half of the cycle and shrinks during the second.
    val cycle = if (phase < 0.5f) phase else phase - 0.5f
    // ease rises from 0 to 1 over each half cycle. At phase 0.25, cycle is 0.25 and ease is (1 −
    // cos(π/2)) / 2 = 0.5.
    val ease = (1 - cos(cycle * 2f * PI)) / 2
    // The arc is measured in percent of a circle, from 8 up to 70 and back to 8. At phase 0.25 it
    // is 39 percent, which is 140.4 degrees.
    val arc = if (phase < 0.5f) 8f + 62f * ease.toFloat() else 70f - 62f * ease.toFloat()
    // The head offset goes from 0 to 20 and then to 100 percent, so at phase 1 the start angle has
    // gained two full turns and lines up with phase 0.
    val head = if (phase < 0.5f) 20f * ease.toFloat() else 20f + 80f * ease.toFloat()
    // The circle has a fixed 14 dp radius and is always centred, whatever size the view is given.
    val radius = 14f * resources.displayMetrics.density
    canvas.drawArc(
      width / 2f - radius,
      height / 2f - radius,
      width / 2f + radius,
      height / 2f + radius,
      -90f + phase * 360f + head * 3.6f,
      arc * 3.6f,
      false,
      paint
    )
  }

  private fun updateAnimation() {
    if (isAttachedToWindow && isShown && windowVisibility == VISIBLE && ValueAnimator.areAnimatorsEnabled()) {
      // Checking isStarted keeps repeated calls from restarting the spin from phase 0.
      if (!animator.isStarted) animator.start()
    } else animator.cancel()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    updateAnimation()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    // Visibility changes before attachment are skipped because onAttachedToWindow checks the state
    // at that point.
    if (isAttachedToWindow) updateAnimation()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    updateAnimation()
  }

  override fun onDetachedFromWindow() {
    // Cancelling stops the update listener, so a detached view is no longer invalidated.
    animator.cancel()
    super.onDetachedFromWindow()
  }
}
