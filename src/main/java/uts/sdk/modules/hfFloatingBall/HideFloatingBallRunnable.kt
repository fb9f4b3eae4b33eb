/*
 * Runnable that calls removeFloatingBall, so the removal can be posted or delayed.
 */
package uts.sdk.modules.hfFloatingBall

open class HideFloatingBallRunnable : Runnable {
  override fun run() {
    removeFloatingBall()
  }
}
