/*
 * Forwards new state to the current panel controller and does nothing when there is no controller.
 */
package uts.sdk.modules.hfFloatingBall

class UpdatePaipanPanelRunnable(private val state: PaipanPanelStateOptions) : Runnable {
    override fun run() {
        paipanPanelController?.update(state)
    }
}
