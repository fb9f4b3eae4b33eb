/*
 * Repeats a breathing pulse on a ring view by toggling between an enlarged, brighter state and a
 * normal, dimmer state every 1400 ms, re-posting itself each time.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.View

open class FloatingBallBreathRunnable(
  private var ring: View
) : Runnable {
  private var expanded = false

  override fun run() {
    // The loop stops once this ring is no longer floatingBallBreathView or has been detached.
    if (floatingBallBreathView != ring || ring.getParent() == null) {
      return
    }
    expanded = !expanded
    ring.animate().scaleX(if (expanded) 1.08f else 1.0f).scaleY(if (expanded) 1.08f else 1.0f).alpha(if (expanded) 0.38f else 0.22f).setDuration(1400)
      .start()
    ring.postDelayed(this, 1400)
  }
}
