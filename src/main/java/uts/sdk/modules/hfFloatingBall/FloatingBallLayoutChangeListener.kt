/*
 * Repositions the current floating ball through its touch listener when a watched view switches
 * between wider-than-tall and not.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.View

open class FloatingBallLayoutChangeListener(
  private var ball: View,
  private var touchListener: FloatingBallTouchListener
) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    view: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    val newWidth = right - left
    val newHeight = bottom - top
    val oldWidth = oldRight - oldLeft
    val oldHeight = oldBottom - oldTop
    // Only an aspect flip counts: for example, 1080x2340 becoming 2340x1080 turns width>height
    // from false to true, while resizes that keep the same relation are ignored.
    if ((newWidth > newHeight) != (oldWidth > oldHeight) && floatingBallView == ball && ball.getParent() != null) {
      touchListener.relocateAfterRotation(ball)
    }
  }
}
