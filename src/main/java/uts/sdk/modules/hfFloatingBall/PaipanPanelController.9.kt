package uts.sdk.modules.hfFloatingBall

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

// Controller of the floating paipan panel: placement, mini mode, dim overlay and tutorial.
// Used here, declared in other parts:
//   private fun makeButton(text: String, description: String? = null): TextView
//   private fun render()
open class PaipanPanelController(
  private val activity: Activity,
  private val root: FrameLayout
) {
  lateinit var panel: FrameLayout
    private set
  private lateinit var body: FrameLayout
  private lateinit var miniHitView: View
  private lateinit var options: PaipanPanelOptions
  private lateinit var state: PaipanPanelStateOptions
  private var dimView: View? = null
  private var loadingWebView: WebView? = null
  private var tutorialOverlay: FrameLayout? = null
  private var tutorialWebView: WebView? = null
  private var pickerDialog: AlertDialog? = null
  private var isMini = false
  private var lastX: Number = 0
  private var lastY: Number = 0
  private var panelWidth = 0
  private var panelHeight = 0
  private var margin: Int = 0
  private var bottom: Int = 0
  private lateinit var miniScale: Number
  open fun update(state: PaipanPanelStateOptions) {
    if (activity.isFinishing || activity.isDestroyed) {
      return
    }
    this.state = state
    render()
  }

  private fun addPanelToRoot() {
    removeFromParent(panel)
    val params = FrameLayout.LayoutParams(panelWidth, panelHeight)
    params.gravity = Gravity.TOP or Gravity.START
    root.addView(panel, params)
    panel.bringToFront()
  }

  private fun attachOverlay(dimAlpha: Number) {
    removeFromParent(paipanPanelOverlay)
    // The panel's position is read before it is detached, because re-adding it under a new overlay
    // with TOP|START gravity would otherwise lose where it was.
    val x = panel.getX()
    val y = panel.getY()
    removeFromParent(panel)
    val overlay = FrameLayout(activity)
    val dim = View(activity)
    dim.setBackgroundColor(Color.parseColor("#1A000000"))
    dim.alpha = dimAlpha.toFloat()
    dim.isClickable = true
    dim.setOnClickListener({ minimizeFromOutside() })
    overlay.addView(dim, FrameLayout.LayoutParams(
					                LayoutParams.MATCH_PARENT,
					                LayoutParams.MATCH_PARENT
					              ))
    val panelParams = FrameLayout.LayoutParams(panelWidth, panelHeight)
    panelParams.gravity = Gravity.TOP or Gravity.START
    overlay.addView(panel, panelParams)
    panel.setX(x)
    panel.setY(y)
    // The dim view stays transparent (alpha 0) when the caller will fade it in; otherwise it is
    // fully shown at once.
    root.addView(overlay, FrameLayout.LayoutParams(
					                LayoutParams.MATCH_PARENT,
					                LayoutParams.MATCH_PARENT
					              ))
    dimView = dim
    paipanPanelOverlay = overlay
    overlay.bringToFront()
    root.requestLayout()
    root.invalidate()
  }

  private fun fullMaximumX(width: Int): Number {
    val insets = safeInsets(root)
    return Math.max(insets.left + margin, width - insets.right - panelWidth - margin)
  }

  private fun fullMaximumY(height: Int): Number {
    val insets = safeInsets(root)
    return Math.max(insets.top + margin, height - insets.bottom - panelHeight - bottom)
  }

  private fun miniBounds(): PaipanMiniBounds {
    val insets = safeInsets(root)
    val minX = insets.left + margin;
    val minY = insets.top + margin;
    // Each max is clamped to its min, so the range never inverts when the scaled panel is larger
    // than the free area.
    return PaipanMiniBounds(minX = minX,
      minY = minY,
      maxX = Math.max(minX, root.getWidth() - insets.right - panelWidth * miniScale - margin),
      maxY = Math.max(minY, root.getHeight() - insets.bottom - panelHeight * miniScale - margin))
  }

  open fun updateMiniPosition(x: Number, y: Number) {
    if (!isMini) {
      return
    }
    val bounds = miniBounds()
    val nx = Math.max(bounds.minX, Math.min(x, bounds.maxX));
    val ny = Math.max(bounds.minY, Math.min(y, bounds.maxY));
    panel.animate().cancel()
    panel.setScaleX(miniScale.toFloat())
    panel.setScaleY(miniScale.toFloat())
    panel.setX(nx.toFloat())
    panel.setY(ny.toFloat())
    // The ratio is only stored when the range is non-zero, which avoids dividing by zero. Example:
    // minX 16, maxX 216, nx 116 gives ratio 0.5, so the position survives a change in size.
    if (bounds.maxX > bounds.minX) {
      paipanMiniRatioX = (nx - bounds.minX) / (bounds.maxX - bounds.minX)
    }
    if (bounds.maxY > bounds.minY) {
      paipanMiniRatioY = (ny - bounds.minY) / (bounds.maxY - bounds.minY)
    }
    paipanMiniPositionSaved = true
  }

  private fun moveMiniToSavedPosition(animate: Boolean) {
    val width = root.getWidth()
    val height = root.getHeight()
    // The root has not been laid out yet, so there are no bounds to place against.
    if (width <= 0 || height <= 0) {
      return
    }
    val bounds = miniBounds()
    // With no saved ratio, the mini panel starts at the left edge, and its y is maxY - bottom +
    // margin, never above minY.
    val x = (if (paipanMiniPositionSaved) bounds.minX + (bounds.maxX - bounds.minX) * paipanMiniRatioX else bounds.minX);
    val y = (if (paipanMiniPositionSaved) bounds.minY + (bounds.maxY - bounds.minY) * paipanMiniRatioY else Math.max(bounds.minY, (bounds.maxY - bottom) + margin));
    val animator = panel.animate()
    animator.cancel()
    if (animate) {
      animator
        .x(x.toFloat())
        .y(y.toFloat())
        .scaleX(miniScale.toFloat())
        .scaleY(miniScale.toFloat())
        .alpha(1f)
        .setDuration(280)
        .start()
    } else {
      panel.setX(x.toFloat())
      panel.setY(y.toFloat())
      panel.setScaleX(miniScale.toFloat())
      panel.setScaleY(miniScale.toFloat())
      panel.setAlpha(1f)
    }
  }

  open fun present(startMini: Boolean, animate: Boolean) {
    // The pivot is at the top-left, so scaling keeps x and y as the visible corner; miniBounds
    // assumes this when it uses panelWidth * miniScale.
    panel.setPivotX(0f)
    panel.setPivotY(0f)
    val width = if (root.getWidth() > 0) root.getWidth() else activity.getResources().getDisplayMetrics().widthPixels;
    val height = if (root.getHeight() > 0) root.getHeight() else activity.getResources().getDisplayMetrics().heightPixels;
    // In portrait the panel is centred horizontally; in landscape it sits against the right edge.
    lastX = if (width <= height) (width - panelWidth) / 2 else fullMaximumX(width)
    lastY = fullMaximumY(height)
    panel.setX(lastX.toFloat())
    panel.setY(lastY.toFloat())
    if (startMini) {
      isMini = true
      paipanPanelExpectedMini = true
      miniHitView.setVisibility(View.VISIBLE)
      addPanelToRoot()
      moveMiniToSavedPosition(false)
    } else {
      isMini = false
      paipanPanelExpectedMini = false
      miniHitView.setVisibility(View.GONE)
      attachOverlay(if (animate) 0 else 1)
      if (animate) {
        playAppearAnimation()
      }
    }
  }

  open fun relayoutAfterConfiguration() {
    val width = if (root.getWidth() > 0) root.getWidth() else activity.getResources().getDisplayMetrics().widthPixels;
    val height = if (root.getHeight() > 0) root.getHeight() else activity.getResources().getDisplayMetrics().heightPixels;
    if (width <= 0 || height <= 0) {
      return
    }
    val insets = safeInsets(root)
    // The width is capped at 336dp and at the area left inside the insets and both margins.
    // Example: a 300dp-wide area with 12dp margins and no insets gives 276dp.
    val nextWidth = Math.max(0, Math.min(dp(336), width - insets.left - insets.right - margin * 2)).toInt();
    val nextHeight = Math.max(0, Math.min(dp(432), height - insets.top - insets.bottom - margin - bottom)).toInt();
    val changed = nextWidth != panelWidth;
    panelWidth = nextWidth
    panelHeight = nextHeight
    val params = FrameLayout.LayoutParams(nextWidth, nextHeight)
    params.gravity = Gravity.TOP or Gravity.START
    panel.setLayoutParams(params)
    // The content is rebuilt only on a width change; a change in height alone keeps the current
    // content.
    if (changed) {
      render()
    }
    if (isMini) {
      moveMiniToSavedPosition(false)
      panel.bringToFront()
    } else {
      val minX = insets.left + margin;
      val minY = insets.top + margin;
      // The full-size panel is clamped back inside the new bounds, and the result becomes lastX
      // and lastY for a later restore.
      var x = Math.max(minX, Math.min(panel.getX(), fullMaximumX(width)))
      var y = Math.max(minY, Math.min(panel.getY(), fullMaximumY(height)))
      panel.setX(x.toFloat())
      panel.setY(y.toFloat())
      lastX = x
      lastY = y
      paipanPanelOverlay?.bringToFront()
    }
    root.requestLayout()
    root.invalidate()
  }

  open fun minimizeFromOutside() {
    if (isMini) {
      return
    }
    isMini = true
    paipanPanelExpectedMini = true
    lastX = panel.getX()
    lastY = panel.getY()
    val oldOverlay = paipanPanelOverlay
    // The panel is moved to root first so that removing the old overlay does not take the panel
    // with it.
    addPanelToRoot()
    paipanPanelOverlay = null
    val dim = dimView
    dimView = null
    dim?.animate()?.alpha(0f)?.setDuration(180)?.start()
    if (oldOverlay != null) {
      // Removal waits the same 180 ms as the dim fade, so the fade stays visible.
      root.postDelayed(RemoveViewRunnable(oldOverlay), 180)
    }
    miniHitView.setVisibility(View.VISIBLE)
    moveMiniToSavedPosition(true)
  }

  open fun restoreMini() {
    if (!isMini) {
      return
    }
    isMini = false
    paipanPanelExpectedMini = false
    // The overlay starts transparent (alpha 0), and the dim view is faded to 1 below.
    attachOverlay(0)
    miniHitView.setVisibility(View.GONE)
    val width = root.getWidth()
    val height = root.getHeight()
    val insets = safeInsets(root)
    // lastX and lastY are clamped again because the screen may have changed while the panel was
    // mini.
    val x = Math.max(insets.left + margin, Math.min(lastX, fullMaximumX(width)))
    val y = Math.max(insets.top + margin, Math.min(lastY, fullMaximumY(height)))
    dimView?.animate()?.alpha(1f)?.setDuration(280)?.start()
    panel
      .animate()
      .cancel()
    panel
      .animate()
      .x(x.toFloat())
      .y(y.toFloat())
      .scaleX(1f)
      .scaleY(1f)
      .alpha(1f)
      .setDuration(280)
      .start()
  }

  open fun playAppearAnimation() {
    val targetY = panel.getY()
    panel.setAlpha(0f)
    // The panel starts 36dp below its target and rises while fading in.
    panel.setY(targetY + dp(36))
    dimView?.animate()?.alpha(1f)?.setDuration(280)?.start()
    panel
      .animate()
      .alpha(1f)
      .y(targetY)
      .setDuration(280)
      .start()
  }

  open fun handleLeadingAction() {
    if (state.status == "entry") {
      close()
    } else {
      options.onBack?.invoke()
    }
  }

  open fun openFullscreen() {
    Log.i("HFFloatingBall", "panel fullscreen: dispatch JS callback")
    options.onFullscreen?.invoke()
  }

  open fun close() {
    // onClose is read before hiding, so it is still available if hiding the panel resets options
    // the way dispose() does.
    val onClose = options.onClose
    Log.i("HFFloatingBall", "panel close: remove native panel, then dispatch JS callback")
    hidePaipanPanel()
    onClose?.invoke()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun showTutorial() {
    // An open tutorial is never stacked twice.
    if (activity.isFinishing || activity.isDestroyed || tutorialOverlay != null) {
      return
    }
    val overlay = FrameLayout(activity)
    overlay.setBackgroundColor(Color.parseColor("#F5F5F5"))
    overlay.isClickable = true
    val insets = safeInsets(root)
    overlay.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    val webView = WebView(activity)
    webView.getSettings().setJavaScriptEnabled(true)
    webView.setBackgroundColor(Color.parseColor("#F5F5F5"))
    webView.loadDataWithBaseURL(null, paipanTutorialHtml(options.type ?: "qimen"), "text/html", "UTF-8", null)
    overlay.addView(webView, FrameLayout.LayoutParams(
					                LayoutParams.MATCH_PARENT,
					                LayoutParams.MATCH_PARENT
					              ))
    val close = makeButton("关闭")
    close.setContentDescription("关闭教学指引")
    close.setOnClickListener({ closeTutorial() })
    val closeParams = FrameLayout.LayoutParams(dp(64), dp(44), Gravity.TOP or Gravity.RIGHT)
    closeParams.rightMargin = dp(8)
    overlay.addView(close, closeParams)
    tutorialOverlay = overlay
    tutorialWebView = webView
    root.addView(overlay, FrameLayout.LayoutParams(
					          LayoutParams.MATCH_PARENT,
					          LayoutParams.MATCH_PARENT
					        ))
    overlay.bringToFront()
    webView.setOnKeyListener({ _, keyCode, event ->
      if (keyCode != KeyEvent.KEYCODE_BACK) {
        return@setOnKeyListener false
      }
      // Back is consumed on both down and up so it does not reach the activity; the tutorial
      // closes only on up.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        closeTutorial()
      }
      true
    })
    webView.requestFocus()
  }

  private fun closeTutorial() {
    val webView = tutorialWebView
    tutorialWebView = null
    tutorialOverlay?.removeAllViews()
    tutorialOverlay?.let { root.removeView(it) }
    tutorialOverlay = null
    // The WebView is destroyed only after it has been detached from the view tree.
    webView?.destroy()
  }

  open fun dispose() {
    closeTutorial()
    pickerDialog?.dismiss()
    pickerDialog = null
    options = PaipanPanelOptions()
    panel.animate().cancel()
    dimView?.animate()?.cancel()
    miniHitView.setOnTouchListener(null)
    dimView?.setOnClickListener(null)
    val oldLoadingWebView = loadingWebView
    loadingWebView = null
    body.removeAllViews()
    // The old loading WebView is destroyed after body has released it.
    oldLoadingWebView?.destroy()
    options = PaipanPanelOptions()
  }
}
