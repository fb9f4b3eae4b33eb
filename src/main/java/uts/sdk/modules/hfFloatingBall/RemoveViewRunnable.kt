/*
 * Runnable that detaches the given view from its parent when run.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.View

class RemoveViewRunnable(private val view: View) : Runnable {
    override fun run() {
        removeFromParent(view)
    }
}
