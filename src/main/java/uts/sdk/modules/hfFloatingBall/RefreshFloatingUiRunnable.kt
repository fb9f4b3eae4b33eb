/*
 * Brings the floating UI back in line with the module's shared state, checking the panel first and
 * the ball only when no panel is expected. A stale item is rebuilt through its show runnable, and
 * an item counts as stale when it has no view, its view is detached, its root differs from the
 * current content root, or its controller or touch listener is missing. A current panel is relaid
 * out by its controller instead. A current ball is relocated, and then the root is laid out and
 * redrawn again. With scheduleFollowUp set, a second pass runs 320 ms later.
 */
package uts.sdk.modules.hfFloatingBall

import io.dcloud.uts.UTSAndroid

class RefreshFloatingUiRunnable(private val scheduleFollowUp: Boolean) : Runnable {
    override fun run() {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return
        }
        val root = contentRoot(activity)
        if (root == null) {
            return
        }

        if (paipanPanelExpectedVisible) {
            val options = paipanPanelOptions
            val panelView = paipanPanelView
            if (options != null &&
                (panelView == null || panelView.parent == null || paipanPanelRoot != root || paipanPanelController == null)
            ) {
                ShowPaipanPanelRunnable(options, animate = false).run()
            } else {
                paipanPanelController?.relayoutAfterConfiguration()
            }
        } else if (floatingBallExpectedVisible) {
            val options = floatingBallOptions
            val ball = floatingBallView
            if (options != null &&
                (ball == null || ball.parent == null || floatingBallRoot != root || floatingBallTouchListener == null)
            ) {
                ShowFloatingBallRunnable(options).run()
            } else {
                ball?.let { attachedBall ->
                    floatingBallTouchListener?.relocateAfterRotation(attachedBall)
                    root.requestLayout()
                    root.invalidate()
                }
            }
        }

        if (scheduleFollowUp) {
            // Passing false keeps the delayed pass from posting another, so at most one follow-up
            // runs.
            root.postDelayed(RefreshFloatingUiRunnable(false), 320)
        }
    }
}
