/*
 * Runnable that calls removePaipanPanel, so the removal can be posted or delayed.
 */
package uts.sdk.modules.hfFloatingBall

open class HidePaipanPanelRunnable : Runnable {
  override fun run() {
    removePaipanPanel()
  }
}
