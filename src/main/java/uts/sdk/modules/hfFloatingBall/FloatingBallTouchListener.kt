/*
 * Handles touch on the floating ball. A press shrinks it, a drag moves it inside the bounds given
 * by safeInsets, and release either docks a dragged ball half off the nearer side edge, expands a
 * docked ball, or fires clickCallback for a plain tap. The fields carry state from ACTION_DOWN to
 * the later events, so ACTION_DOWN must come first. The docking state is also read by
 * relocateAfterRotation to place the ball again after an orientation change.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class FloatingBallTouchListener(
  private var draggable: Boolean,
  private var rightMargin: Int,
  private var bottomMargin: Int
) : View.OnTouchListener {
  /**
   * These are the raw screen coordinates of the last press; moves are measured from them, so the
   * threshold does not depend on where the ball itself has moved.
   */
  private var downRawX = 0.0
  private var downRawY = 0.0
  /**
   * This is the ball's position at press time; the drag position is this value plus the finger
   * delta.
   */
  private var startX = 0.0
  private var startY = 0.0
  /**
   * moved latches true for the rest of a gesture once the threshold is passed and is reset only by
   * the next ACTION_DOWN.
   */
  private var moved = false
  /**
   * minimized and dockedLeft describe the half-hidden docked state: minimize sets them, and expand
   * or a real drag clears minimized.
   */
  private var minimized = false
  private var dockedLeft = false

  private fun animateInteraction(view: View, scale: Number, alpha: Number, duration: Number) {
    val animator = view.animate()
    // Cancelling first makes a quick press and release animate from the current scale instead of
    // stacking animations.
    animator.cancel()
    animator
      .scaleX(scale.toFloat())
      .scaleY(scale.toFloat())
      .alpha(alpha.toFloat())
      .setDuration(duration.toLong())
      .start()
  }

  open fun relocateAfterRotation(view: View) {
    val parent = view.getParent() as? ViewGroup ?: return
    val insets = safeInsets(parent)
    val parentWidth = parent.getWidth()
    val parentHeight = parent.getHeight()
    // The ball is left in place until the parent has a measured size.
    if (parentWidth <= 0 || parentHeight <= 0) {
      return
    }
    val isLandscape = parentWidth > parentHeight
    // The default spot is bottom-right at the configured margins, but never left of or above the
    // insets.
    var nextLeft = max(insets.left, parentWidth - insets.right - view.getWidth() - rightMargin)
    var nextTop = max(insets.top, parentHeight - insets.bottom - view.getHeight() - bottomMargin)
    // In landscape the ball is shown in full on the right with dp(36) in place of bottomMargin,
    // even if docked; in portrait a docked ball stays half off its docked edge.
    if (isLandscape) {
      nextTop = max(insets.top, parentHeight - insets.bottom - view.getHeight() - dp(36))
    } else if (minimized) {
      nextLeft = if (dockedLeft) {
        insets.left - view.getWidth() / 2
      } else {
        parentWidth - insets.right - view.getWidth() / 2
      }
    }
    view.setX(nextLeft.toFloat())
    view.setY(nextTop.toFloat())
    view.bringToFront()
  }

  private fun minimize(view: View) {
    val parent = view.getParent() as? ViewGroup ?: return
    val insets = safeInsets(parent)
    // The ball docks to whichever half holds its centre: with parent width 1080, x=500 and width
    // 120, the centre is 560 > 540, so it docks right at 1080 - insets.right - 60.
    val ballCenter = view.getX() + view.getWidth() / 2
    dockedLeft = ballCenter <= parent.getWidth() / 2
    view.setX(
      (if (dockedLeft) {
        insets.left - view.getWidth() / 2
      } else {
        parent.getWidth() - insets.right - view.getWidth() / 2
      }).toFloat()
    )
    minimized = true
  }

  private fun expand(view: View) {
    val parent = view.getParent() as? ViewGroup ?: return
    val insets = safeInsets(parent)
    view.setX(
      (if (dockedLeft) {
        insets.left.toFloat()
      } else {
        // Expanding on the right puts the whole ball flush with the right inset, clamped so it
        // never goes left of the left inset.
        max(insets.left, parent.getWidth() - insets.right - view.getWidth()).toFloat()
      })
    )
    minimized = false
  }

  override fun onTouch(view: View?, event: MotionEvent?): Boolean {
    if (view == null || event == null) {
      return false
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      downRawX = event.getRawX().toDouble()
      downRawY = event.getRawY().toDouble()
      startX = view.getX().toDouble()
      startY = view.getY().toDouble()
      moved = false
      animateInteraction(view, 0.92, 0.92, 90)
      return true
    }
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      val deltaX = event.getRawX().toDouble() - downRawX
      val deltaY = event.getRawY().toDouble() - downRawY
      val wasMoved = moved
      // A move counts once either axis passes dp(4), and the scale back to 1.0 plays only on that
      // first crossing.
      if (abs(deltaX) > dp(4).toDouble() || abs(deltaY) > dp(4).toDouble()) {
        moved = true
      }
      if (!wasMoved && moved) {
        animateInteraction(view, 1.0, 1.0, 80)
      }
      // Horizontal swipes starting near the left edge are not consumed.
      if (downRawX < dp(50).toDouble() && abs(deltaX) > abs(deltaY)) {
        // moved is already updated at this point, so an ACTION_UP that follows such a swipe is
        // still handled as the end of a drag.
        return false
      }
      if (draggable) {
        if (moved) {
          // A real drag undocks the ball so it moves as a full ball.
          minimized = false
        }
        val parent = view.getParent() as? ViewGroup
        var nextX = startX + deltaX
        var nextY = startY + deltaY
        if (parent != null) {
          val insets = safeInsets(parent)
          val minX = insets.left.toDouble()
          val minY = insets.top.toDouble()
          val maxX = max(insets.left, parent.getWidth() - insets.right - view.getWidth()).toDouble()
          val maxY = max(insets.top, parent.getHeight() - insets.bottom - view.getHeight()).toDouble()
          // The outer max keeps the range valid when the parent is too small: maxX then equals
          // insets.left and the ball is pinned there.
          nextX = max(minX, min(nextX, maxX))
          nextY = max(minY, min(nextY, maxY))
        }
        view.setX(nextX.toFloat())
        view.setY(nextY.toFloat())
      }
      return true
    }
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Both UP and CANCEL settle at scale 1.0 and alpha 0.88.
      animateInteraction(view, 1.0, 0.88, 140)
      // The order matters: a drag ends in docking, a tap on a docked ball only expands it, and
      // only a tap on an undocked ball fires clickCallback; a drag on a non-draggable ball that is
      // not docked does nothing.
      if (moved && draggable) {
        minimize(view)
      } else if (minimized) {
        expand(view)
      } else if (!moved) {
        clickCallback?.invoke()
      }
      return true
    }
    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
      animateInteraction(view, 1.0, 0.88, 140)
      return true
    }
    // Other actions, such as secondary pointers, are left unhandled.
    return false
  }
}
