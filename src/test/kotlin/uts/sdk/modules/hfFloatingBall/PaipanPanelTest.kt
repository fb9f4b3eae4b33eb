/*
 * Drives the paipan panel through its JS entry points (show, update and hide) under Robolectric
 * and checks the views it builds on the host activity's content root. Each test begins from a bare
 * screen, because start hides both the panel and the floating ball before settling. show sets
 * every callback option to a recorder that appends the callback's name and arguments to calls, so
 * tests assert on that list. Views are found by walking the tree and matching text or content
 * descriptions rather than ids. Taps and dialog confirms end with Host.settle, so posted work runs
 * before the next assertion.
 */
package uts.sdk.modules.hfFloatingBall

import android.app.AlertDialog
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.NumberPicker
import android.widget.TextView
import example.Host
import example.HostActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaipanPanelTest {
  /**
   * Entries read as the callback name with its arguments in parentheses, such as "onTutorial(2)"
   * or "onClose()", in the order the panel fired them.
   */
  private val calls = ArrayList<String>()
  private lateinit var root: FrameLayout
  /**
   * Calendar for the lunar picker. The years are 2025 and 2026, and 2026 holds months 10 and 11,
   * with 11 having 29 days. The selection is 2026, month 11, day 8, which the lunar test expects
   * to open as year index 1, month index 1 and day 初八.
   */
  private val lunar = """{"selectedYear":2026,"selectedMonth":11,"selectedDay":8,"years":[""" +
    """{"label":"2025年","value":2025,"months":[{"label":"正月","value":1,"dayCount":30}]},""" +
    """{"label":"2026年","value":2026,"months":[{"label":"十月","value":10,"dayCount":30},{"label":"冬月","value":11,"dayCount":29}]}]}"""
  /**
   * The nine palaces arrive numbered 1 to 9 in ascending order, so the grid test shows that the
   * Luoshu order comes from the panel and not from this array.
   */
  private val places = (1..9).joinToString(",", "[", "]") { """{"number":$it,"name":"宫$it","tianPan":"天$it"}""" }
  /**
   * A success payload with palace 9 as the current one, a score total of 6 with only 天时 scored,
   * and one four-harms item; the result tests look for these values as shown text.
   */
  private val result = """{"solarDate":"2026-12-16 10:30","lunarDate":"冬月 初八","eightChar":{"dayGan":"甲"},"juShu":7,""" +
    """"xunShou":"甲子戊","zhiFu":"天英星","zhiShi":"景门","yinYangDun":"阳遁","places":$places,""" +
    """"analysis":{"currentPalace":{"number":9,"fullName":"离九宫","dayGan":"甲"},"scores":{"total":6,"tianShi":{"name":"天时","score":3}},""" +
    """"fourHarms":{"total":1,"items":[{"key":"menPo","name":"门迫","palaces":[{"number":7}]}]}}}"""

  @Before
  fun start() {
    // Host.start gives the activity, and tests compare the parents of the panel, overlay and ball
    // against its content root.
    root = contentRoot(Host.start())!!
    hidePaipanPanelByJs()
    hideFloatingBallByJs()
    Host.settle()
  }

  private fun callback(name: String) = object : UTSCallback() {
    // Records every call with its arguments; a call with no arguments is recorded as "name()".
    override fun invoke(vararg args: Any?): Any? = calls.add(name + args.joinToString(",", "(", ")"))
  }

  /**
   * type and lunarJson can be overridden per call. The !! fails the test at once if showing left
   * no panel.
   */
  private fun show(type: String = "qimen", lunarJson: String? = lunar): FrameLayout {
    val options = PaipanPanelOptionsJSONObject()
    options.type = type
    options.lunarCalendarJson = lunarJson
    options.onClose = callback("onClose")
    options.onFullscreen = callback("onFullscreen")
    options.onSubmit = callback("onSubmit")
    options.onLunarSubmit = callback("onLunarSubmit")
    options.onTutorial = callback("onTutorial")
    options.onBack = callback("onBack")
    options.onRetry = callback("onRetry")
    showPaipanPanelByJs(options)
    Host.settle()
    return paipanPanelView!!
  }

  /**
   * The status picks the screen: tests use entry, loading, error and success. resultJson matters
   * only for success and errorMessage only for error.
   */
  private fun update(status: String, resultJson: String? = null, errorMessage: String? = null) {
    updatePaipanPanelByJs(PaipanPanelStateOptions(status, resultJson = resultJson, errorMessage = errorMessage))
    Host.settle()
  }

  /**
   * Depth-first pre-order, so a parent comes before its children and later siblings come after
   * earlier ones.
   */
  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  private fun texts(view: View = root) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

  // The clickable view showing the text or described by it.
  private fun tap(text: String, within: View = root) {
    // last() picks the innermost, latest match, so a labelled clickable view wins over a clickable
    // wrapper around it; with no match it throws and fails the test.
    views(within).last { it.isClickable && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) }.performClick()
    Host.settle()
  }

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    // Down time and meta state are 0, and x and y are in the view's own coordinates. No settle
    // follows, so the steps of one gesture reach the view back to back.
    val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }

  /**
   * The wheels of the latest AlertDialog in tree order, destructured as year, month and day, plus
   * hour and minute for the solar picker.
   */
  private fun pickers(): List<NumberPicker> = views((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).filterIsInstance<NumberPicker>()

  // As the user's wheel does: the picker tells its listener.
  private fun spin(picker: NumberPicker, value: Int) {
    // NumberPicker.setValue does not notify its OnValueChangedListener. The private
    // setValueInternal with notify set to true does, and that is what rebuilds the dependent
    // wheels.
    val method = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
    method.isAccessible = true
    method.invoke(picker, value, true)
  }

  // Long enough for the 280 ms animations.
  private fun animate() = Host.frames(25)

  private fun confirm() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    Host.settle()
  }

  @Test
  fun showReplacesTheBallWithThePanelOverADimLayer() {
    // The ball is shown first so the test can see show remove it.
    showFloatingBallByJs(FloatingBallOptionsJSONObject())
    Host.settle()
    val panel = show()
    assertNull(floatingBallView)
    // Only upper bounds are checked, so a smaller panel also passes.
    assertTrue(panel.layoutParams.width <= dp(336) && panel.layoutParams.height <= dp(432))
    // Layering: the panel sits in the dim overlay, and the overlay sits on the content root.
    assertSame(paipanPanelOverlay, panel.parent)
    assertSame(root, paipanPanelOverlay!!.parent)
    val described = views(panel).mapNotNull { it.contentDescription?.toString() }
    assertTrue(described.containsAll(listOf("拖动排盘面板", "排盘工具", "收起排盘面板", "全屏排盘", "关闭排盘面板")))
    assertTrue(texts(panel).containsAll(listOf("公历", "农历", "请选择日期", "开始", "教学指引")))
  }

  @Test
  fun solarDateIsPickedThenSubmitted() {
    show()
    // Submitting before a date is chosen only shows a toast and fires no callback.
    tap("开始")
    assertEquals("请先选择日期", ShadowToast.getTextOfLatestToast())
    assertTrue(calls.isEmpty())
    tap("请选择日期")
    val (year, month, day, hour, minute) = pickers()
    assertEquals("1900年", year.displayedValues.first())
    assertEquals("2050年", year.displayedValues.last())
    // January 1900 starts on the 31st.
    spin(year, 0)
    spin(month, 0)
    // take(maxValue + 1) is needed because displayedValues may hold more entries than the wheel's
    // current range.
    assertEquals(listOf("31日"), day.displayedValues.toList().take(day.maxValue + 1))
    // The chosen day is kept, cut to the month's length: February 1901 has 28.
    spin(year, 1)
    spin(month, 1)
    assertEquals("28日", day.displayedValues[day.value])
    // Day index 26 is the 27th, giving the form text 1901年02月27日 08时05分 and the submit argument
    // 1901-02-27 08:05:00.
    spin(day, 26)
    spin(hour, 8)
    spin(minute, 5)
    confirm()
    assertTrue(texts().contains("1901年02月27日 08时05分"))
    tap("开始")
    assertEquals(listOf("onSubmit(1901-02-27 08:05:00)"), calls)
  }

  @Test
  fun lunarDateIsPickedFromTheCalendarJson() {
    show()
    tap("农历")
    tap("请选择日期")
    val (year, month, day) = pickers()
    assertEquals(listOf("2025年", "2026年"), year.displayedValues.toList())
    // The wheels open on the JSON's selection: 2026 at index 1, 冬月 (value 11) at index 1, and day
    // 8 at index 7 with maxValue 28 for its 29 days.
    assertEquals(1, year.value)
    assertEquals(listOf("十月", "冬月"), month.displayedValues.toList().take(month.maxValue + 1))
    assertEquals(1, month.value)
    assertEquals(28, day.maxValue)
    assertEquals("初八", day.displayedValues[day.value])
    // A new year starts at its first month, day 1.
    spin(year, 0)
    assertEquals(listOf("正月"), month.displayedValues.toList().take(month.maxValue + 1))
    assertEquals(0, day.value)
    // Returning to 2026, 冬月 and day index 7 restores the selection, and the submit passes year
    // 2026, month value 11 and day 8 first.
    spin(year, 1)
    spin(month, 1)
    spin(day, 7)
    confirm()
    assertTrue(texts().any { it.startsWith("2026年冬月初八 ") })
    tap("开始")
    assertTrue(calls.single().startsWith("onLunarSubmit(2026,11,8,"))
  }

  @Test
  fun lunarPickerNeedsReadableCalendarJson() {
    // Each input is refused: no JSON, no years, empty years with a complete selection, and text
    // that is not JSON.
    for (json in listOf(null, """{"selectedYear":2026,"years":[]}""", """{"selectedYear":2026,"selectedMonth":11,"selectedDay":8,"years":[]}""", "not json")) {
      show(lunarJson = json)
      tap("农历")
      tap("请选择日期")
      assertEquals("农历数据加载失败", ShadowToast.getTextOfLatestToast())
    }
    // The toast replaces the picker, so no dialog was ever opened.
    assertTrue(ShadowDialog.getShownDialogs().isEmpty())
  }

  @Test
  fun updateShowsLoadingErrorAndResult() {
    val panel = show()
    update("loading")
    // Loading shows a WebView together with its 生成中... text.
    assertTrue(views(panel).any { it is WebView } && texts(panel).contains("生成中..."))
    update("error", errorMessage = "网络超时")
    assertTrue(texts(panel).contains("网络超时"))
    tap("重新加载")
    // The retry button reports with no arguments.
    assertEquals(listOf("onRetry()"), calls)
    update("error")
    // An error without a message falls back to the default 请求失败，请重试.
    assertTrue(texts(panel).contains("请求失败，请重试"))
    update("success", resultJson = "{not json")
    // Result JSON that cannot be parsed shows a parse-failure message instead of a result.
    assertTrue(texts(panel).contains("排盘结果解析失败"))
    update("success", resultJson = result)
    assertTrue(texts(panel).containsAll(listOf("阳历", "2026-12-16 10:30", "阴历", "冬月 初八", "7局", "甲子戊", "天英星", "景门", "阳遁")))
  }

  @Test
  fun resultGridFollowsTheLuoshuOrderAndAnalysisHasItsTabs() {
    val panel = show()
    update("success", resultJson = result)
    // The palace grid is the nine-cell GridLayout whose cells are FrameLayouts. Each cell's last
    // child is an inner grid, and the seventh cell of that grid holds the palace number.
    val table = views(panel).filterIsInstance<GridLayout>().first { it.childCount == 9 && it.getChildAt(0) is FrameLayout }
    val numbers = (0 until 9).map { index ->
      val palace = table.getChildAt(index) as FrameLayout
      ((palace.getChildAt(palace.childCount - 1) as GridLayout).getChildAt(6) as TextView).text.toString()
    }
    // Read row by row, the 3×3 grid gives 4 9 2, 3 5 7 and 8 1 6, even though places arrive in
    // order 1 to 9.
    assertEquals(listOf("4", "9", "2", "3", "5", "7", "8", "1", "6"), numbers)
    tap("详细分析")
    val analysis = texts(panel)
    assertTrue(analysis.containsAll(listOf("我的分数：", "6分", "一、我的环境", "天时", "地利", "人和", "神助", "我的四害：", "1个", "门迫")))
    // The analysis tab hides the basic fields, so 旬首： returns only after 基础模式 is tapped.
    assertFalse(analysis.contains("旬首："))
    tap("地利")
    assertTrue(texts(panel).contains("我的五行：日干甲属“”"))
    tap("详细分析内容见体验课讲解")
    assertEquals(listOf("onTutorial(2)"), calls)
    tap("基础模式")
    assertTrue(texts(panel).contains("旬首："))
  }

  @Test
  fun headerActions() {
    var panel = show()
    tap("全屏排盘")
    // Fullscreen reports with no arguments.
    assertEquals(listOf("onFullscreen()"), calls)
    update("loading")
    // While loading, the header offers 返回日期选择, which reports onBack.
    tap("返回日期选择")
    assertEquals("onBack()", calls.last())
    // On the entry form the leading button closes, like 关闭.
    update("entry")
    tap("收起排盘面板")
    // Closing clears paipanPanelView and detaches the panel from its parent.
    assertNull(paipanPanelView)
    assertNull(panel.parent)
    assertEquals("onClose()", calls.last())
    panel = show()
    tap("关闭排盘面板")
    // 关闭 removes the dim overlay too.
    assertNull(paipanPanelOverlay)
    assertEquals("onClose()", calls.last())
  }

  @Test
  fun dragHandleMovesThePanelAndSnapsItToTheNearerSide() {
    val panel = show()
    Host.settle()
    // The drag listener sits on the handle icon's parent, not on the icon itself.
    val handle = views(panel).first { it.contentDescription == "拖动排盘面板" }.parent as View
    val insets = safeInsets(root)
    touch(handle, MotionEvent.ACTION_DOWN, 100f, 100f)
    // A move of -500 in x is clamped, so the panel stops at the left inset plus 12 dp instead of
    // leaving the screen.
    touch(handle, MotionEvent.ACTION_MOVE, -400f, 130f)
    assertEquals((insets.left + dp(12)).toFloat(), panel.x)
    touch(handle, MotionEvent.ACTION_MOVE, 400f, 130f)
    touch(handle, MotionEvent.ACTION_UP, 400f, 130f)
    // On release the panel snaps to the right edge less 12 dp. maxOf keeps it at the left margin
    // when the root is too narrow for that.
    assertEquals(maxOf(insets.left + dp(12), root.width - insets.right - panel.width - dp(12)).toFloat(), panel.x)
  }

  @Test
  fun miniModeShrinksMovesAndRestores() {
    val panel = show()
    Host.settle()
    (paipanPanelOverlay!!.getChildAt(0)).performClick()
    animate()
    // Mini mode scales the panel to 0.30 and moves it from the overlay straight onto the root, at
    // the left margin.
    assertEquals(0.30f, panel.scaleX, 0.001f)
    assertSame(root, panel.parent)
    val insets = safeInsets(root)
    assertEquals((insets.left + dp(12)).toFloat(), panel.x)
    // Dragging keeps the small panel inside the insets.
    val hit = views(panel).last { it.isClickable && it.visibility == View.VISIBLE && it !is TextView && it.layoutParams is FrameLayout.LayoutParams }
    touch(hit, MotionEvent.ACTION_DOWN, 10f, 10f)
    touch(hit, MotionEvent.ACTION_MOVE, 5000f, 5000f)
    touch(hit, MotionEvent.ACTION_UP, 5000f, 5000f)
    // A drag to 5000 is clamped so that the scaled width (panel.width × 0.30) plus 12 dp stays
    // inside the right inset. The 1 px tolerance allows for float rounding.
    assertEquals(root.width - insets.right - panel.width * 0.30f - dp(12), panel.x, 1f)
    assertEquals(0.30f, panel.scaleX, 0.001f)
    // A down and up with no movement counts as a tap, which restores the full size inside the
    // overlay.
    touch(hit, MotionEvent.ACTION_DOWN, 10f, 10f)
    touch(hit, MotionEvent.ACTION_UP, 10f, 10f)
    animate()
    assertEquals(1f, panel.scaleX, 0.001f)
    assertSame(paipanPanelOverlay, panel.parent)
  }

  @Test
  fun tutorialOpensAndClosesByButtonOrBack() {
    show(type = "xuantian")
    tap("教学指引")
    var web = views(root).filterIsInstance<WebView>().single()
    // The loaded content is exactly paipanTutorialHtml for the panel's type.
    assertEquals(paipanTutorialHtml("xuantian"), shadowOf(web).lastLoadDataWithBaseURL.data)
    tap("关闭教学指引")
    assertNull(web.parent)
    tap("教学指引")
    web = views(root).filterIsInstance<WebView>().single()
    // The WebView hands keys to its own key listener; Robolectric's WebView has no engine to do it.
    val listeners = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(web)
    val onKey = listeners.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(listeners) as View.OnKeyListener
    // Back on key down is consumed but leaves the tutorial open; the close comes on key up.
    assertTrue(onKey.onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
    assertNotNull(web.parent)
    onKey.onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    assertNull(web.parent)
  }

  @Test
  fun hideBringsTheBallBackAndARebuildKeepsTheState() {
    showFloatingBallByJs(FloatingBallOptionsJSONObject())
    Host.settle()
    val panel = show()
    update("success", resultJson = result)
    // The activity made anew (as on rotation) gets the panel back as it was when it resumes.
    val recreated = Robolectric.buildActivity(HostActivity::class.java).create()
    // UTSAndroid.activity points at the new activity before it starts, so the module treats it as
    // current when it resumes.
    UTSAndroid.activity = recreated.get()
    recreated.start().resume().visible()
    Host.settle()
    assertSame(contentRoot(recreated.get()), paipanPanelRoot)
    // The rebuilt panel is a new view that shows the success result again.
    assertTrue(paipanPanelView != panel && texts(paipanPanelView!!).contains("甲子戊"))
    hidePaipanPanelByJs()
    Host.settle()
    assertNull(paipanPanelView)
    // Hiding the panel brings the ball back on the new activity's root.
    assertSame(contentRoot(recreated.get()), floatingBallView!!.parent)
  }
}
