/*
 * Wraps a WebView and turns a downward drag that starts at the top of the page into a refresh
 * request. On each touch down it calls the page's hit-test script with the touch point, and the
 * asynchronous answer counts only if no newer gesture has begun. A clearly vertical downward drag
 * from an approved point is then intercepted and tracked as a damped distance, which drives a
 * pill-shaped indicator and arc icon. Releasing past the threshold goes through performClick to
 * onRefresh. ready() combines page-loading state, refreshing state, canRefresh and the WebView's
 * scroll position, and every step checks it again.
 */
package com.mivatra.android

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlin.math.abs

class PullToRefreshLayout(context: Context) : FrameLayout(context) {
    /**
     * Host-supplied gate checked inside ready(); it defaults to false, so no pull can start until
     * it is replaced.
     */
    var canRefresh: () -> Boolean = { false }
    var onRefresh: () -> Unit = {}

    private val density = context.resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Damped pull distance needed to trigger a refresh; the icon's progress also reaches 1 here.
     */
    private val threshold = 80.dp
    /**
     * Read once at construction and later called as "<source>(x, y)", so the asset text must form
     * a callable JavaScript expression.
     */
    private val hitTest =
        context.assets.open("pull-to-refresh.js").bufferedReader().use { it.readText() }

    private var webView: WebView? = null
    private var pageLoading = true
    private var refreshing = false
    private var candidate = false
    private var dragging = false
    /**
     * Incremented by cancelPull, so a hit-test callback from an earlier touch sees a different
     * value and is ignored.
     */
    private var gesture = 0
    private var startX = 0f
    private var startY = 0f
    /**
     * Damped pull offset in pixels, clamped to 0..112dp in onTouchEvent.
     */
    private var distance = 0f
    private val refreshTimeout = Runnable { setRefreshing(false) }

    // Arc that grows with the pull progress and spins while refreshing.
    private class RefreshIcon(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 143, 131)
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density * 2
            strokeCap = Paint.Cap.ROUND
        }
        private var angle = 0f
        private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
        }
        var progress = 0f
            set(value) {
                field = value
                invalidate()
            }

        fun spin(spinning: Boolean) {
            // The isStarted check keeps repeated setRefreshing(true) calls from restarting the
            // rotation at 0.
            if (spinning && !animator.isStarted) animator.start()
            if (!spinning) {
                animator.cancel()
                angle = 0f
                invalidate()
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val inset = paint.strokeWidth * 2
            // While spinning, a fixed 270° arc rotates; otherwise it grows from 45° at progress 0
            // to 315° at progress 1, e.g. 180° at 0.5.
            val sweep = if (animator.isStarted) 270f else 45f + progress * 270f
            canvas.drawArc(
                inset, inset, width - inset, height - inset, angle - 90f, sweep, false, paint
            )
        }
    }

    private val icon = RefreshIcon(context)
    private val label = TextView(context).apply {
        setTextColor(Color.rgb(0, 100, 92))
        textSize = 13f
        gravity = Gravity.CENTER
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val indicator = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        // In RTL the first child, the icon, sits on the right, and its end margin separates it
        // from the label.
        layoutDirection = LAYOUT_DIRECTION_RTL
        setPadding(16.dp.toInt(), 10.dp.toInt(), 16.dp.toInt(), 10.dp.toInt())
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 24.dp
            setStroke(1.dp.toInt(), Color.rgb(217, 235, 232))
        }
        elevation = 6.dp
        visibility = View.GONE
        addView(icon, LinearLayout.LayoutParams(24.dp.toInt(), 24.dp.toInt()).apply {
            marginEnd = 8.dp.toInt()
        })
        addView(label)
    }

    init {
        addView(
            indicator,
            LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        )
    }

    /**
     * threshold and indicator call this during construction, which works only because density is
     * declared and initialized before them.
     */
    private val Int.dp: Float get() = this * density

    fun attachWebView(view: WebView) {
        // Any previous WebView is removed first; the new one goes in at index 0 so the indicator
        // draws above it.
        webView?.let(::removeView)
        webView = view
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The accessibility action reuses performClick, which refreshes only when ready() allows
        // it.
        ViewCompat.addAccessibilityAction(view, context.getString(R.string.refresh_action)) { _, _ ->
            performClick()
        }
    }

    /**
     * Any change in load state aborts a pull in progress; a finished load also ends refreshing and
     * hides the indicator.
     */
    fun setPageLoading(loading: Boolean) {
        pageLoading = loading
        cancelPull()
        if (!loading) setRefreshing(false)
    }

    fun setRefreshing(active: Boolean) {
        refreshing = active
        removeCallbacks(refreshTimeout)
        icon.spin(active)
        if (active) {
            setStatus(R.string.refresh_loading)
            // An offset of 64dp gives alpha 1 (64/32, clamped) and a translationY of 16dp below
            // the top.
            showIndicator(64.dp)
            // Stop refreshing on its own after 20 seconds.
            postDelayed(refreshTimeout, 20_000)
        } else hideIndicator()
    }

    fun cancelPull() {
        gesture++
        candidate = false
        dragging = false
        distance = 0f
        // While refreshing, the indicator stays visible so the spinner remains on screen.
        if (!refreshing) hideIndicator()
    }

    private fun ready(): Boolean {
        val source = webView
        // canScrollVertically(-1) being false means the WebView is already scrolled to its top.
        return !pageLoading && !refreshing && canRefresh() && source != null &&
            !source.canScrollVertically(-1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Bumps gesture, so a late result for the previous touch is dropped.
                cancelPull()
                startX = ev.x
                startY = ev.y
                val source = webView ?: return false
                if (!ready() || source.width == 0 || source.height == 0) return false

                val token = gesture
                // Normalizes to the WebView's size, e.g. x=540 in a 1080px-wide view at left 0
                // gives 0.5; values are clamped to 0..1.
                val x = (ev.x - source.left) / source.width
                val y = (ev.y - source.top) / source.height
                source.evaluateJavascript("""$hitTest(${x.coerceIn(0f, 1f)}, ${y.coerceIn(0f, 1f)})""") { result ->
                    if (gesture == token) {
                        // evaluateJavascript returns a JSON string, so only a boolean true matches
                        // "true"; ready() is checked again because state may have changed while
                        // the script ran.
                        candidate = result == "true" && ready()
                        // Calls super to bypass this class's override and clear any earlier
                        // disallow request from a child, so the drag can still be intercepted.
                        if (candidate) super.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - startX)
                val dy = ev.y - startY
                // A move that is mostly horizontal past slop, or upward past slop, gives up the
                // pull, e.g. dx=20, dy=10 with slop 8.
                if (dx > touchSlop && dx >= abs(dy) || dy < -touchSlop) {
                    cancelPull()
                    return false
                }
                // The drag must be steep: with dx=10, dy has to exceed 15 as well as the slop.
                if (candidate && ready() && dy > touchSlop && dy > dx * 1.5f) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }

            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                cancelPull()
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (ev.pointerCount != 1 || !ready()) {
                    cancelPull()
                    return true
                }
                // Slop is subtracted so the pull starts at zero, then halved for resistance; e.g.
                // at density 2 with a 16px slop, a 336px move gives 160px, which is 80dp, the
                // threshold.
                distance = ((ev.y - startY - touchSlop) * 0.5f).coerceIn(0f, 112.dp)
                setStatus(if (distance >= threshold) R.string.refresh_release else R.string.refresh_pull)
                icon.progress = (distance / threshold).coerceIn(0f, 1f)
                showIndicator(distance)
            }

            MotionEvent.ACTION_UP -> {
                // Read before cancelPull resets distance to 0.
                val shouldRefresh = distance >= threshold && ready()
                cancelPull()
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only onRefresh runs here; refreshing is set solely through setRefreshing.
                if (shouldRefresh) performClick()
            }

            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> {
                cancelPull()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // While a pull is still possible, a child's request to block interception is ignored so
        // this layout can take the drag.
        if (disallowIntercept && candidate && ready()) return
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (!ready()) return false
        onRefresh()
        return true
    }

    private fun setStatus(resource: Int) {
        val text = context.getString(resource)
        // Setting the text only when it changes keeps the polite live region from announcing the
        // same status on every move.
        if (label.text != text) label.text = text
    }

    private fun showIndicator(offset: Float) {
        indicator.animate().cancel()
        indicator.visibility = View.VISIBLE
        // Opacity ramps over the first 32dp, and the pill starts 48dp above its slot, e.g. at 80dp
        // it sits 32dp below the top.
        indicator.alpha = (offset / 32.dp).coerceIn(0f, 1f)
        indicator.translationY = offset - 48.dp
    }

    private fun hideIndicator() {
        indicator.animate().cancel()
        // The hide animation is started only when the indicator is visible; its end action sets it
        // to GONE.
        if (indicator.visibility == View.VISIBLE) {
            indicator.animate().translationY(-48.dp).alpha(0f).setDuration(160).withEndAction {
                indicator.visibility = View.GONE
            }.start()
        }
    }

    override fun onDetachedFromWindow() {
        // Clears pull state, removes the pending timeout and stops the spinner before detaching.
        cancelPull()
        setRefreshing(false)
        super.onDetachedFromWindow()
    }
}
