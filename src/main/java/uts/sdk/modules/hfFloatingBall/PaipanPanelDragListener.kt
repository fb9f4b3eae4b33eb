/*
 * Lets a panel view be dragged inside its parent and snaps it to the nearer side on release. DOWN
 * stores the raw pointer position and the panel's start position. Later events compute bounds from
 * the parent's size, the values returned by safeInsets, a side and top margin, and a separate
 * bottom gap. MOVE then clamps the panel within those bounds, and UP or CANCEL sets X to the left
 * or right bound.
 */
package uts.sdk.modules.hfFloatingBall

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.dcloud.uts.Math
import io.dcloud.uts.minus
import io.dcloud.uts.plus

open @Suppress("MISSING_DEPENDENCY_SUPERCLASS", "MISSING_DEPENDENCY_SUPERCLASS_IN_TYPE_ARGUMENT", "WRONG_SUPER_CALL", "MISSING_DEPENDENCY_SUPERCLASS_WARNING") class PaipanPanelDragListener(private val panel: View, private val margin: Int, private val bottom: Int): View.OnTouchListener {

    private var downRawX: Number = 0;

    private var downRawY: Number = 0;

    private var startX: Number = 0;

    private var startY: Number = 0;

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) {
            return false;
        }
        // DOWN is handled before the parent check, so it is consumed even when the panel is
        // detached.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startX = panel.getX();
            startY = panel.getY();
            return true;
        }
        val parent = panel.getParent();
        if (parent == null || !((parent is ViewGroup))) {
            return false;
        }
        val safe = safeInsets(parent);
        val minX = (safe.left + margin).toFloat();
        val minY = (safe.top + margin).toFloat();
        // Math.max keeps maxX from falling below minX when the parent is too narrow; e.g. parent
        // 300, panel 280, margin 16 and no insets gives 300-280-16=4, so maxX becomes 16.
        val maxX = Math.max(safe.left + margin, parent.getWidth() - safe.right - panel.getWidth() - margin).toFloat();
        // The bottom limit reserves `bottom` instead of the margin.
        val maxY = Math.max(safe.top + margin, parent.getHeight() - safe.bottom - panel.getHeight() - bottom).toFloat();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            panel.setX(Math.max(minX, Math.min(startX + event.getRawX() - downRawX, maxX)).toFloat());
            panel.setY(Math.max(minY, Math.min(startY + event.getRawY() - downRawY, maxY)).toFloat());
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Snap the panel to the nearer horizontal edge
            val center = panel.getX() + (panel.getWidth() / 2);
            // A center exactly at the parent's midpoint snaps to the left.
            val snapLeft = center <= parent.getWidth() / 2;
            panel.setX(if (snapLeft) minX else maxX);
            return true;
        }
        // Any other action is still consumed here, unlike in PaipanMiniTouchListener.
        return true;
    }

}
