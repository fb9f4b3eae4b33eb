/*
 * Handles touches on the controller's panel, telling a tap apart from a drag. DOWN records the raw
 * pointer position and the panel's current X and Y. Each MOVE measures the offset from that point
 * and, once a drag is detected, passes the new position to controller.updateMiniPosition. UP calls
 * controller.restoreMini only when no drag happened. All of this state is per gesture and is reset
 * on every DOWN.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus

open @Suppress("MISSING_DEPENDENCY_SUPERCLASS", "MISSING_DEPENDENCY_SUPERCLASS_IN_TYPE_ARGUMENT", "WRONG_SUPER_CALL", "MISSING_DEPENDENCY_SUPERCLASS_WARNING") class PaipanMiniTouchListener(private val controller: PaipanPanelController): View.OnTouchListener {

    private var downRawX: Number = 0;

    private var downRawY: Number = 0;

    private var startX: Number = 0;

    private var startY: Number = 0;

    /**
     * Once set, this stays set until the next DOWN, so later small movements still move the panel
     * and UP skips the restore.
     */
    private var moved: Boolean = false;

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v == null || event == null) {
            return false;
        }
        val panel = controller.panel;
        val parent = panel.getParent();
        // The panel must sit inside a ViewGroup parent; otherwise the event is left unconsumed.
        if (parent == null || !((parent is ViewGroup))) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startX = panel.getX();
            startY = panel.getY();
            moved = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Offsets are measured from the DOWN point, not from the previous MOVE, so the new
            // position is the start position plus total travel; e.g. startX 100, down at raw 50,
            // now at 80 gives 130.
            val deltaXMove = (event.getRawX() - downRawX);
            val deltaYMove = (event.getRawY() - downRawY);
            // Only treat as a drag once the finger has moved past a small threshold
            if (Math.abs(deltaXMove) > dp(4) || Math.abs(deltaYMove) > dp(4)) {
                moved = true;
            }
            if (moved) {
                controller.updateMiniPosition(startX + deltaXMove, startY + deltaYMove);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!moved) {
                controller.restoreMini();
            }
            return true;
        }
        // CANCEL is consumed without restoring, even if no drag happened.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            return true;
        }
        // Other actions are reported as unconsumed.
        return false;
    }

}
