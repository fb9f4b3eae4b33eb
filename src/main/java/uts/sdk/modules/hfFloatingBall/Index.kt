/*
 * Shows a floating ball and a paipan panel over the current activity's content view. The public
 * functions, and the ByJs wrappers that turn JS callbacks into Kotlin functions, only record what
 * the caller wants in the globals below and post a runnable to the main thread; the runnables run
 * in call order and check the recorded expectation, so a show followed at once by a hide shows
 * nothing. The remove functions detach the views and clear every view global, while options,
 * expectations and panel state survive for rebuilding. A lifecycle listener, registered once per
 * application, posts a refresh on every activity resume and configuration change.
 */
package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.toString
import kotlin.math.roundToInt

// The ball as shown now; removeFloatingBall clears all of it.
var floatingBallView: View? = null
var floatingBallRoot: FrameLayout? = null
var floatingBallTouchListener: FloatingBallTouchListener? = null
var floatingBallLayoutListener: FloatingBallLayoutChangeListener? = null
var floatingBallBreathView: View? = null
var clickCallback: (() -> Unit)? = null

// What the caller asked for last, so queued shows and refreshes can tell whether they still apply.
var floatingBallExpectedVisible = false
/**
 * Stored before the show is posted, so a queued show can tell that newer options replaced it: two
 * shows in a row leave only the second ball.
 */
var floatingBallOptions: FloatingBallOptions? = null
var paipanPanelExpectedVisible = false
var paipanPanelOptions: PaipanPanelOptions? = null

// The panel as shown now; removePaipanPanel clears all of it.
var paipanPanelView: FrameLayout? = null
var paipanPanelRoot: FrameLayout? = null
var paipanPanelController: PaipanPanelController? = null
var paipanPanelOverlay: FrameLayout? = null

// Kept across rebuilds of the panel, so a recreated activity shows it as it was.
var paipanPanelState = PaipanPanelStateOptions("entry")
var paipanPanelExpectedMini = false
var paipanMiniRatioX: Number = 0
var paipanMiniRatioY: Number = 0
var paipanMiniPositionSaved = false

/**
 * Kinds for panelIcon, which loads "panel_icon_<kind>.png", e.g. PANEL_ICON_CLOSE gives
 * panel_icon_close.png.
 */
const val PANEL_ICON_DRAG = "drag"
const val PANEL_ICON_GRID = "grid"
const val PANEL_ICON_COLLAPSE = "collapse"
const val PANEL_ICON_BACK = "back"
const val PANEL_ICON_FULLSCREEN = "fullscreen"
const val PANEL_ICON_CLOSE = "close"

/**
 * Index 0 is day 1, so day d's label is at d - 1, e.g. day 15 is 十五.
 */
val LUNAR_DAY_LABELS_30: UTSArray<String> = _uA(
  "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
  "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
  "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
)
/**
 * The first 29 labels, for a 29-day month, ending at 廿九.
 */
val LUNAR_DAY_LABELS_29: UTSArray<String> = UTSArray(LUNAR_DAY_LABELS_30.subList(0, 29))

// Placeholder art for the 驿马 marker: a 20x20 orange disc.
const val YIMA_IMAGE_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAARElEQVR42mNgoCd40Wz1HxummkFkGUysYUQZSqpheA0l1zCchlLVQEoNwzB01MBBaODgT4c0yXo0KRxoUnzRpIClBAAAbamkH3cH5FkAAAAASUVORK5CYII="

/**
 * The application the listener was registered with, so registerAppLifecycleListeners registers it
 * only once.
 */
private var lifecycleApplication: Application? = null
/**
 * Every show, hide, update and refresh is posted here, so view work happens on the main thread in
 * the order of the calls.
 */
private val main = Handler(Looper.getMainLooper())

fun dp(value: Number): Int {
  // Uses the system display's density, not the activity's; the result is rounded, e.g. 16 dp at
  // density 2.625 gives 42 px.
  return (value.toDouble() * Resources.getSystem().displayMetrics.density).roundToInt()
}

fun contentRoot(activity: Activity): FrameLayout? {
  // Null when the content view is missing or not a FrameLayout.
  return activity.findViewById<View>(android.R.id.content) as? FrameLayout
}

// System bars and the display cutout; none before the view is attached to a window.
fun safeInsets(view: View): Insets {
  val insets = view.rootWindowInsets ?: return Insets.NONE
  // The two types together give, per side, the larger of the bar and cutout insets;
  // WindowInsets.Type needs API 30.
  return insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
}

fun removeFromParent(view: View?) {
  // Does nothing for null or for a view that has no ViewGroup parent.
  val parent = view?.parent as? ViewGroup ?: return
  parent.removeView(view)
}

fun removeFloatingBall() {
  // The listener is taken off the old root before the globals are cleared; otherwise that root
  // would keep calling it on every layout.
  val layoutListener = floatingBallLayoutListener
  if (layoutListener != null) {
    floatingBallRoot?.removeOnLayoutChangeListener(layoutListener)
  }
  removeFromParent(floatingBallView)
  // Clearing the breath view ends its FloatingBallBreathRunnable loop.
  floatingBallView = null
  floatingBallRoot = null
  floatingBallTouchListener = null
  floatingBallLayoutListener = null
  floatingBallBreathView = null
  clickCallback = null
}

fun removePaipanPanel() {
  // The controller is disposed before its views are detached.
  paipanPanelController?.dispose()
  removeFromParent(paipanPanelOverlay)
  removeFromParent(paipanPanelView)
  paipanPanelController = null
  paipanPanelView = null
  paipanPanelRoot = null
  paipanPanelOverlay = null
}

/**
 * One object serves both registrations; only resume and configuration change act, and both post
 * the refresh so it runs after the current callback has returned.
 */
private object FloatingUiLifecycleListener : Application.ActivityLifecycleCallbacks, ComponentCallbacks {
  override fun onActivityResumed(activity: Activity) {
    main.post(RefreshFloatingUiRunnable(true))
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    main.post(RefreshFloatingUiRunnable(true))
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
  override fun onActivityStarted(activity: Activity) = Unit
  override fun onActivityPaused(activity: Activity) = Unit
  override fun onActivityStopped(activity: Activity) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
  override fun onActivityDestroyed(activity: Activity) = Unit
  override fun onLowMemory() = Unit
}

// Registered once per application: resuming an activity or a configuration change brings the ball
// or the panel back where it belongs.
fun registerAppLifecycleListeners() {
  // Without an application context nothing is registered, and a later call can try again.
  val application = UTSAndroid.getAppContext()?.applicationContext as? Application ?: return
  // Registering twice would post two refreshes for every resume and configuration change.
  if (lifecycleApplication == application) {
    return
  }
  lifecycleApplication = application
  application.registerActivityLifecycleCallbacks(FloatingUiLifecycleListener)
  application.registerComponentCallbacks(FloatingUiLifecycleListener)
}

fun colorWithAlpha(color: String, alpha: Int): Int {
  // parseColor throws IllegalArgumentException on a colour it cannot read; its alpha is dropped,
  // so ("#336699", 128) gives 0x80336699.
  val parsed = Color.parseColor(color)
  return Color.argb(alpha, Color.red(parsed), Color.green(parsed), Color.blue(parsed))
}

fun circleBackground(color: Int): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.shape = GradientDrawable.OVAL
  drawable.setColor(color)
  return drawable
}

fun panelBackground(color: String, radius: Number): GradientDrawable {
  val drawable = GradientDrawable()
  drawable.setColor(Color.parseColor(color))
  // The radius is in dp and turned into pixels.
  drawable.cornerRadius = dp(radius).toFloat()
  return drawable
}

fun borderedBackground(color: String, borderColor: String, radius: Number): GradientDrawable {
  val drawable = panelBackground(color, radius)
  // A 1 dp stroke around the same rounded shape.
  drawable.setStroke(dp(1), Color.parseColor(borderColor))
  return drawable
}

fun verticalGradientBackground(startColor: String, endColor: Int, radius: Number): GradientDrawable {
  // The end colour is already an int, such as one made by colorWithAlpha, while the start is
  // parsed from a string.
  val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor(startColor), endColor))
  drawable.cornerRadius = dp(radius).toFloat()
  return drawable
}

// The icons are placeholder art shipped beside this class, one PNG a kind. Each keeps its own
// colour, whatever color the caller asks for, so the kinds stay apart.
fun panelIcon(kind: String, color: String): Bitmap {
  // The PNG is looked up beside PaipanPanelController's class, and use closes the stream after
  // decoding.
  val stream = PaipanPanelController::class.java.getResourceAsStream("panel_icon_$kind.png")
  return stream!!.use { BitmapFactory.decodeStream(it) }
}

// Numbers print as JS prints them (3, not 3.0); null prints nothing.
fun valueText(value: Any?): String {
  if (value == null) {
    return ""
  }
  if (value is Number) {
    return value.toString(10)
  }
  return value.toString()
}

fun paipanTutorialHtml(type: String): String {
  // Only "xuantian" gets 三明排盘; any other type, including an unknown one, gets 传统排盘.
  val name = if (type == "xuantian") "三明排盘" else "传统排盘"
  return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>" +
    "<body style=\"font-family:sans-serif;padding:56px 16px 16px;color:#333\"><h2>教学指引 · $name</h2><ol>" +
    "<li>选择公历或农历。</li><li>点击日期，选定年月日与时分后点“确定”。</li><li>点击“开始”，稍候即见排盘结果。</li>" +
    "<li>结果页可切换“基础模式”与“详细分析”。</li></ol></body></html>"
}

val showFloatingBall: (options: FloatingBallOptions) -> Unit = fun(options: FloatingBallOptions) {
  // The expectation is set at once, before the queued show runs, so a hide called right after
  // wins.
  floatingBallOptions = options
  floatingBallExpectedVisible = true
  main.post(ShowFloatingBallRunnable(options))
}

val hideFloatingBall: () -> Unit = fun() {
  // Cleared at once, so any show still queued finds the ball unwanted.
  floatingBallExpectedVisible = false
  main.post(HideFloatingBallRunnable())
}

/**
 * A new panel starts on the entry form and expanded.
 */
val showPaipanPanel: (options: PaipanPanelOptions) -> Unit = fun(options: PaipanPanelOptions) {
  paipanPanelOptions = options
  paipanPanelExpectedVisible = true
  // A new show always starts on the entry form, expanded, whatever state earlier updates left.
  paipanPanelState = PaipanPanelStateOptions("entry")
  paipanPanelExpectedMini = false
  main.post(ShowPaipanPanelRunnable(options))
}

val updatePaipanPanel: (state: PaipanPanelStateOptions) -> Unit = fun(state: PaipanPanelStateOptions) {
  // Stored before posting, so a panel rebuilt later starts from this state.
  paipanPanelState = state
  main.post(UpdatePaipanPanelRunnable(state))
}

/**
 * The ball comes back afterwards when it is still expected.
 */
val hidePaipanPanel: () -> Unit = fun() {
  paipanPanelExpectedVisible = false
  main.post(HidePaipanPanelRunnable())
  // Queued after the hide, so the refresh sees the panel gone and can bring the ball back.
  main.post(RefreshFloatingUiRunnable(false))
}

fun showFloatingBallByJs(options: FloatingBallOptionsJSONObject) {
  // Held in a local so the wrapper captures a non-null callback.
  val onClick = options.onClick
  showFloatingBall(
    FloatingBallOptions(
      title = options.title,
      text = options.text,
      size = options.size,
      right = options.right,
      bottom = options.bottom,
      backgroundColor = options.backgroundColor,
      textColor = options.textColor,
      draggable = options.draggable,
      onClick = if (onClick == null) null else fun() {
        onClick.invoke()
      },
    ),
  )
}

fun hideFloatingBallByJs() {
  hideFloatingBall()
}

fun showPaipanPanelByJs(options: PaipanPanelOptionsJSONObject) {
  // Each JS callback is wrapped so the native side only deals with plain Kotlin functions.
  val formatLunarDate = options.formatLunarDate
  val onClose = options.onClose
  val onFullscreen = options.onFullscreen
  val onSubmit = options.onSubmit
  val onLunarSubmit = options.onLunarSubmit
  val onTutorial = options.onTutorial
  val onBack = options.onBack
  val onRetry = options.onRetry
  showPaipanPanel(
    PaipanPanelOptions(
      type = options.type,
      title = options.title,
      lunarCalendarJson = options.lunarCalendarJson,
      formatLunarDate = if (formatLunarDate == null) null else fun(monthVal: String): String {
        // The JS function must return a string; anything else throws ClassCastException here.
        return formatLunarDate.invoke(monthVal) as String
      },
      onClose = if (onClose == null) null else fun() {
        onClose.invoke()
      },
      onFullscreen = if (onFullscreen == null) null else fun() {
        onFullscreen.invoke()
      },
      onSubmit = if (onSubmit == null) null else fun(content: String) {
        onSubmit.invoke(content)
      },
      onLunarSubmit = if (onLunarSubmit == null) null else fun(year: Number, lunarMonth: Number, day: Number, leap: Number, hour: Number) {
        // The five numbers reach the JS callback in the same order.
        onLunarSubmit.invoke(year, lunarMonth, day, leap, hour)
      },
      onTutorial = if (onTutorial == null) null else fun(tabIndex: Number) {
        onTutorial.invoke(tabIndex)
      },
      onBack = if (onBack == null) null else fun() {
        onBack.invoke()
      },
      onRetry = if (onRetry == null) null else fun() {
        onRetry.invoke()
      },
    ),
  )
}

fun updatePaipanPanelByJs(state: PaipanPanelStateOptions) {
  updatePaipanPanel(state)
}

fun hidePaipanPanelByJs() {
  hidePaipanPanel()
}
