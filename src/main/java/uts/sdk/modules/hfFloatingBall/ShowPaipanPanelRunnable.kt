/*
 * Builds the floating panel view and hands it to a PaipanPanelController, which presents it in
 * full or mini form. It returns early unless the panel is still expected with these same options.
 * It then removes any existing panel and also the floating ball, so only the panel remains. Size
 * caps come from the root's size, or the display's before first layout, minus safe insets, margin
 * and a bottom gap. The header's buttons delegate to the controller, the header's left part drags
 * the panel, and the view, root and controller are stored globally for the refresh and update
 * runnables.
 */
package uts.sdk.modules.hfFloatingBall

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import io.dcloud.uts.UTSAndroid

class ShowPaipanPanelRunnable(
    private val options: PaipanPanelOptions,
    private val animate: Boolean = true
) : Runnable {
    override fun run() {
        if (!paipanPanelExpectedVisible || paipanPanelOptions != options) {
            return
        }

        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            return
        }
        val root = contentRoot(activity)
        if (root == null) {
            return
        }

        removePaipanPanel()
        removeFloatingBall()

        val margin = dp(12)
        val bottomGap = dp(96)
        // Before the root has been laid out its width and height are 0, so the display metrics are
        // used instead.
        val screenWidth = if (root.width > 0) root.width else activity.resources.displayMetrics.widthPixels
        val screenHeight = if (root.height > 0) root.height else activity.resources.displayMetrics.heightPixels
        val insets = safeInsets(root)
        // Width cap is at most 336dp, otherwise the space between the insets less a 12dp margin on
        // each side, floored at 0. For example, a 300dp root with no insets gives min(336, 276) =
        // 276dp.
        val maxPanelWidth = io.dcloud.uts.Math.max(
            0,
            io.dcloud.uts.Math.min(dp(336), screenWidth - insets.left - insets.right - margin * 2)
        ).toInt()
        // Height cap subtracts one 12dp margin and the 96dp bottom gap. For example, a 600dp root
        // with no insets gives min(432, 492) = 432dp.
        val maxPanelHeight = io.dcloud.uts.Math.max(
            0,
            io.dcloud.uts.Math.min(dp(432), screenHeight - insets.top - insets.bottom - margin - bottomGap)
        ).toInt()
        val panelTheme = options.type
        // Any type other than "xuantian", including null, takes the second color, and the title
        // icon below follows the same rule.
        val themeColor = if (panelTheme == "xuantian") "#007E80" else "#B49570"

        val panel = FrameLayout(activity)
        panel.background = panelBackground(themeColor, 20)
        panel.clipToOutline = true
        panel.elevation = dp(12).toFloat()
        panel.isClickable = true

        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL

        val header = LinearLayout(activity)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(dp(10), dp(2), dp(4), dp(2))
        header.setBackgroundColor(Color.parseColor("#FFFFFF"))

        val headerLeft = LinearLayout(activity)
        headerLeft.orientation = LinearLayout.HORIZONTAL
        headerLeft.gravity = Gravity.CENTER_VERTICAL

        val panelDragIcon = ImageView(activity)
        panelDragIcon.setImageBitmap(panelIcon(PANEL_ICON_DRAG, "#7A8784"))
        panelDragIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        panelDragIcon.setPadding(dp(6), dp(10), dp(6), dp(10))
        panelDragIcon.contentDescription = "拖动排盘面板"
        val panelDragParams = LinearLayout.LayoutParams(dp(36), dp(44))
        headerLeft.addView(panelDragIcon, panelDragParams)

        val titleIcon = ImageView(activity)
        titleIcon.setImageBitmap(panelIcon(
            PANEL_ICON_GRID,
            if (panelTheme != "xuantian") "#B49570" else "#007E80"
        ))
        titleIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        titleIcon.setPadding(dp(10), dp(10), dp(10), dp(10))
        titleIcon.contentDescription = options.title ?: "排盘工具"
        val titleParams = LinearLayout.LayoutParams(dp(44), dp(44))
        headerLeft.addView(titleIcon, titleParams)

        // Local helper so the three header buttons share padding, background, description and
        // click/focus settings.
        fun panelControlIcon(contentDescription: String, bitmap: Bitmap): ImageView {
            val icon = ImageView(activity)
            icon.setImageBitmap(bitmap)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            icon.setPadding(dp(10), dp(10), dp(10), dp(10))
            icon.background = panelBackground("#F1F6F5", 10)
            icon.contentDescription = contentDescription
            icon.isClickable = true
            icon.isFocusable = true
            return icon
        }

        val collapseButton = panelControlIcon("收起排盘面板", panelIcon(PANEL_ICON_COLLAPSE, "#47615C"))
        val fullscreenButton = panelControlIcon("全屏排盘", panelIcon(PANEL_ICON_FULLSCREEN, "#47615C"))
        val closeButton = panelControlIcon("关闭排盘面板", panelIcon(PANEL_ICON_CLOSE, "#47615C"))

        // Zero width with weight 1 lets the left part take whatever the three 44dp buttons and two
        // 4dp spacers leave.
        header.addView(headerLeft, LinearLayout.LayoutParams(0, dp(52), 1f))
        header.addView(collapseButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        header.addView(View(activity), LinearLayout.LayoutParams(dp(4), 1))
        header.addView(fullscreenButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        header.addView(View(activity), LinearLayout.LayoutParams(dp(4), 1))
        header.addView(closeButton, LinearLayout.LayoutParams(dp(44), dp(44)))
        container.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))

        val webHost = FrameLayout(activity)
        // Zero height with weight 1 makes the web host fill everything below the 56dp header.
        val webParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        container.addView(webHost, webParams)

        panel.addView(container, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Hidden transparent overlay above the content; when shown it swallows touches
        val miniHitView = View(activity)
        miniHitView.setBackgroundColor(Color.TRANSPARENT)
        miniHitView.isClickable = true
        miniHitView.visibility = View.GONE
        panel.addView(miniHitView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // The controller receives the views it may change, the size caps computed above and the
        // shared paipanPanelState.
        val controller = PaipanPanelController(
            activity,
            root,
            options,
            panel,
            webHost,
            titleIcon,
            collapseButton,
            miniHitView,
            maxPanelWidth,
            maxPanelHeight,
            paipanPanelState
        )
        // The buttons only forward to the controller, so their behaviour lives there.
        collapseButton.setOnClickListener { controller.handleLeadingAction() }
        fullscreenButton.setOnClickListener { controller.openFullscreen() }
        closeButton.setOnClickListener { controller.close() }
        // Dragging is bound to the header's left part, not its buttons, and uses the same margin
        // and bottom gap as the size caps.
        headerLeft.setOnTouchListener(PaipanPanelDragListener(panel, margin, bottomGap))

        // Recorded globally so UpdatePaipanPanelRunnable and the refresh pass can reach this
        // panel; the refresh compares paipanPanelRoot with the current root.
        paipanPanelView = panel
        paipanPanelRoot = root
        paipanPanelController = controller
        // The mini flag comes from shared state, so a rebuild keeps the panel's last mini or full
        // form. Rebuilds started by the refresh runnable pass animate = false.
        controller.present(paipanPanelExpectedMini, animate)
        root.post(RefreshFloatingUiRunnable(false))
        registerAppLifecycleListeners()
    }
}
