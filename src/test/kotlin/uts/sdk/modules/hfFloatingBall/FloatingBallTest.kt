/*
 * Tests the floating ball through its JS entry points on the activity Host.start builds, checking
 * its place against the content root and its safe insets. start hides both the panel and the ball
 * and settles, so every test begins without either. show settles after the call, because the real
 * work is posted to the main thread, and returns the ball now shown. touch and drag send synthetic
 * events straight to the ball, so a drag of (0, 0) is a tap.
 */
package uts.sdk.modules.hfFloatingBall

import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import example.Host
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FloatingBallTest {
  /**
   * Counts onClick calls; every show sets a callback that increments it.
   */
  private var clicks = 0
  private lateinit var root: FrameLayout

  @Before
  fun start() {
    root = contentRoot(Host.start())!!
    // Hiding the panel also queues a refresh, and the settle below lets both run.
    hidePaipanPanelByJs()
    hideFloatingBallByJs()
    Host.settle()
  }

  private fun show(configure: FloatingBallOptionsJSONObject.() -> Unit = {}): View {
    val options = FloatingBallOptionsJSONObject()
    options.onClick = object : UTSCallback() {
      override fun invoke(vararg args: Any?): Any? = clicks++
    }
    options.configure()
    showFloatingBallByJs(options)
    Host.settle()
    return floatingBallView!!
  }

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }

  // Down on the ball's centre, moves by (dx, dy), then up there.
  private fun drag(view: View, dx: Float, dy: Float) {
    val x = view.x + view.width / 2
    val y = view.y + view.height / 2
    touch(view, MotionEvent.ACTION_DOWN, x, y)
    touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy)
    touch(view, MotionEvent.ACTION_UP, x + dx, y + dy)
  }

  /**
   * The home position: right edge less the right inset, the ball's width and the default 16 dp
   * margin.
   */
  private fun homeX(view: View) = (root.width - safeInsets(root).right - view.width - dp(16)).toFloat()

  /**
   * Likewise from the bottom, with the default 120 dp margin.
   */
  private fun homeY(view: View) = (root.height - safeInsets(root).bottom - view.height - dp(120)).toFloat()

  @Test
  fun showPutsOneBreathingBallAtTheBottomRight() {
    val first = show()
    assertSame(root, first.parent)
    // The view is 8 dp larger than its size: the default 56 gives 64, and size 40 below gives 48.
    assertEquals(dp(64), first.width)
    val label = (first as FrameLayout).getChildAt(1) as TextView
    assertEquals("盘", label.text)
    assertEquals("排盘工具", first.contentDescription)
    assertEquals(homeX(first), first.x)
    assertEquals(homeY(first), first.y)
    // The ring behind the label grows and fades in turns.
    Host.settle(0)
    assertTrue(floatingBallBreathView!!.scaleX > 1f)
    val second = show { title = "排盘"; size = 40; right = 30; bottom = 10 }
    Host.settle(0)
    assertNull(first.parent)
    // Only one view with a content description remains, so the new show replaced the old ball.
    assertEquals(1, (0 until root.childCount).count { root.getChildAt(it).contentDescription != null })
    assertEquals("排盘", second.contentDescription)
    assertEquals(dp(48), second.width)
    // The new right margin of 30 dp replaces the default 16.
    assertEquals((root.width - safeInsets(root).right - dp(48) - dp(30)).toFloat(), second.x)
  }

  @Test
  fun tapClicksAndADragDocksTheBallHalfOffTheNearerEdge() {
    val ball = show()
    drag(ball, 0f, 0f)
    assertEquals(1, clicks)
    // Moved left past the middle: docked on the left, half off.
    drag(ball, -200f, -50f)
    assertEquals(1, clicks)
    assertEquals(safeInsets(root).left - ball.width / 2f, ball.x)
    assertEquals(homeY(ball) - 50f, ball.y)
    // The next tap expands it instead of clicking.
    drag(ball, 0f, 0f)
    assertEquals(1, clicks)
    assertEquals(safeInsets(root).left.toFloat(), ball.x)
    drag(ball, 0f, 0f)
    assertEquals(2, clicks)
  }

  @Test
  fun dragRulesSlopClampAndRightDock() {
    val ball = show()
    // Within 4 dp a move is still a tap.
    drag(ball, dp(3).toFloat(), 0f)
    assertEquals(1, clicks)
    // Past the bottom: clamped inside the insets, then docked on the right, half off.
    drag(ball, dp(5).toFloat(), 5000f)
    assertEquals(1, clicks)
    assertEquals((root.height - safeInsets(root).bottom - ball.height).toFloat(), ball.y)
    assertEquals(root.width - safeInsets(root).right - ball.width / 2f, ball.x)
    // A ball that may not be dragged stays put and does not click either.
    val fixed = show { draggable = false }
    drag(fixed, -100f, -100f)
    assertEquals(homeX(fixed), fixed.x)
    assertEquals(1, clicks)
  }

  @Test
  fun hideRemovesTheBallAndAQueuedShowForOldOptionsDoesNothing() {
    val ball = show()
    hideFloatingBallByJs()
    Host.settle()
    assertNull(ball.parent)
    assertNull(floatingBallView)
    showFloatingBallByJs(FloatingBallOptionsJSONObject())
    // The hide comes before the queued show has run, so the show finds the ball unwanted.
    hideFloatingBallByJs()
    Host.settle()
    assertNull(floatingBallView)
    showFloatingBall(FloatingBallOptions(title = "old"))
    // Both shows are queued; the first sees newer options and does nothing, so only "new" appears.
    showFloatingBall(FloatingBallOptions(title = "new"))
    Host.settle()
    assertEquals(listOf("new"), (0 until root.childCount).mapNotNull { root.getChildAt(it).contentDescription?.toString() })
  }

  @Test
  fun rotationResumeAndConfigurationChangeBringTheBallBack() {
    val ball = show()
    drag(ball, -200f, 0f)
    // A flip to landscape puts the docked ball back on the right, 36 dp above the bottom.
    root.layout(0, 0, root.height, root.width)
    assertEquals(homeX(ball), ball.x)
    assertEquals((root.height - safeInsets(root).bottom - ball.height - dp(36)).toFloat(), ball.y)
    // Asking for a new layout and settling brings the root back to portrait.
    root.requestLayout()
    Host.settle()
    // Resuming the activity puts a moved ball back in its place, still docked in portrait.
    ball.x = 0f
    Host.controller.pause().resume()
    Host.settle()
    assertEquals(safeInsets(root).left - ball.width / 2f, ball.x)
    // After a configuration change a ball that went missing is built again.
    root.removeView(ball)
    // The configuration change reaches the ball's component callback through the application.
    RuntimeEnvironment.getApplication().onConfigurationChanged(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
    Host.settle()
    assertNotSame(ball, floatingBallView)
    assertSame(root, floatingBallView!!.parent)
  }
}
