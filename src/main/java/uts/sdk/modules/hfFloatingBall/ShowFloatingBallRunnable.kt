/*
 * Builds the floating ball, attaches it to the activity's content root and records it in the
 * module's shared state. It returns early unless the ball is still expected with these exact
 * options, so a stale posted run does nothing. Any existing ball is removed before a new one is
 * built. The ball is a frame holding a faint full-size circle, animated by the breath runnable,
 * under a smaller, more opaque labelled circle. A touch listener is given the draggable flag and
 * the right and bottom offsets. A layout-change listener built from the ball and that touch
 * listener is registered on the root, and a refresh pass is posted afterwards.
 */
package uts.sdk.modules.hfFloatingBall

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid

class ShowFloatingBallRunnable(private val options: FloatingBallOptions) : Runnable {
    override fun run() {
        if (!floatingBallExpectedVisible || floatingBallOptions != options) {
            return
        }

        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return
        }
        val root = contentRoot(activity)
        if (root == null) {
            return
        }
        removeFloatingBall()

        val ballDp = options.size ?: 56
        val ballSize = dp(ballDp)
        // The outer frame is 8dp larger than the circles, so the default 56dp ball gives a 64dp
        // frame and a 44dp label circle (56 - 12).
        val outerSize = ballSize + dp(8)
        val ball = FrameLayout(activity)
        ball.clipChildren = false
        ball.clipToPadding = false
        ball.elevation = dp(8).toFloat()
        ball.alpha = 0.88f
        ball.contentDescription = options.title ?: "排盘工具"

        val backgroundColor = options.backgroundColor ?: "#007E80"
        val breathView = View(activity)
        breathView.background = circleBackground(colorWithAlpha(backgroundColor, 255))
        breathView.alpha = 0.22f
        val breathParams = FrameLayout.LayoutParams(ballSize, ballSize)
        breathParams.gravity = Gravity.CENTER
        ball.addView(breathView, breathParams)

        val label = TextView(activity)
        label.text = options.text ?: "盘"
        label.setTextColor(Color.parseColor(options.textColor ?: "#FFFFFF"))
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(20).toFloat())
        label.paint.isFakeBoldText = true
        label.gravity = Gravity.CENTER
        label.maxLines = 1
        label.background = circleBackground(colorWithAlpha(backgroundColor, 214))
        // Clamped at 0 so a ball smaller than 12dp yields an empty label instead of a negative
        // layout size.
        val labelSize = io.dcloud.uts.Math.max(0, ballSize - dp(12)).toInt()
        val labelParams = FrameLayout.LayoutParams(labelSize, labelSize)
        labelParams.gravity = Gravity.CENTER
        ball.addView(label, labelParams)

        val draggable = options.draggable ?: true
        val touchListener = FloatingBallTouchListener(
            draggable,
            dp(options.right ?: 16),
            dp(options.bottom ?: 120)
        )
        ball.setOnTouchListener(touchListener)

        val params = FrameLayout.LayoutParams(outerSize, outerSize)
        params.gravity = Gravity.TOP or Gravity.START
        val layoutListener = FloatingBallLayoutChangeListener(ball, touchListener)

        // These globals let RefreshFloatingUiRunnable, posted below, find this ball on this root
        // with its touch listener, so it relocates the ball instead of rebuilding it.
        clickCallback = options.onClick
        floatingBallView = ball
        floatingBallRoot = root
        floatingBallTouchListener = touchListener
        floatingBallLayoutListener = layoutListener
        floatingBallBreathView = breathView

        root.addView(ball, params)
        root.addOnLayoutChangeListener(layoutListener)
        touchListener.relocateAfterRotation(ball)
        breathView.post(FloatingBallBreathRunnable(breathView))
        root.requestLayout()
        root.invalidate()
        root.post(RefreshFloatingUiRunnable(false))
        registerAppLifecycleListeners()
    }
}
