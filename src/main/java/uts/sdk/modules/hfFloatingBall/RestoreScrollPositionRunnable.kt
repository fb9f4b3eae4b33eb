/*
 * Runnable that scrolls the given ScrollView to a stored vertical offset, with x fixed at 0.
 */
package uts.sdk.modules.hfFloatingBall

import android.widget.ScrollView

class RestoreScrollPositionRunnable(
    private val scroll: ScrollView,
    private val scrollY: Int
) : Runnable {
    override fun run() {
        scroll.scrollTo(0, scrollY)
    }
}
