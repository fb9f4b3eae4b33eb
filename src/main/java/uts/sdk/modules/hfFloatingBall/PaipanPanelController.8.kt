package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import io.dcloud.uts.JSON
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.rem

class PaipanPanelController constructor() {
    private lateinit var activity: Activity
    private lateinit var options: PaipanPanelOptions
    private lateinit var state: PaipanPanelStateOptions
    private lateinit var body: FrameLayout
    private lateinit var titleIcon: ImageView
    private lateinit var leadingButton: ImageView
    private var panelWidth: Int = 0
    private var selectedHour: Number = 0
    private var selectedMinute: Number = 0
    private var hasSelectedDate: Boolean = false
    private var calendarType = "solar"
    private var lunarCalendar: PaipanLunarCalendarData? = null
    private var selectedLunarYearIndex: Number = 0
    private var selectedLunarMonthIndex: Number = 0
    private var selectedLunarDay: Number = 0
    private var loadingWebView: WebView? = null
    private var resultScrollView: ScrollView? = null
    private var resultMode = "chart"

    private fun renderEntry() {
        val column = LinearLayout(activity)
        column.setOrientation(LinearLayout.VERTICAL)
        column.setPadding(dp(12), dp(16), dp(12), dp(12))
        val title = makeText("学习工具", 18, "#FFFFFF", true)
        title.setGravity(Gravity.CENTER)
        column.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addVerticalSpace(column, 4)
        val hint = makeText("请选择日期", 11, "#CCFFFFFF")
        hint.setGravity(Gravity.CENTER)
        column.addView(hint, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addVerticalSpace(column, 14)

        val formCard = LinearLayout(activity)
        formCard.setOrientation(LinearLayout.VERTICAL)
        formCard.setPadding(dp(14), dp(14), dp(14), dp(14))
        formCard.setBackground(panelBackground("#F2FFFFFF", 9))
        formCard.setElevation(dp(8).toFloat())

        val calendarTabs = LinearLayout(activity)
        calendarTabs.setOrientation(LinearLayout.HORIZONTAL)
        calendarTabs.setPadding(dp(2), dp(2), dp(2), dp(2))
        calendarTabs.setBackground(panelBackground("#F2F2F7", 16))
        val solarBtn = makeCalendarTypeButton("公历", "solar")
        // Both tabs get weight 1 with zero width, so they split the tab bar evenly.
        calendarTabs.addView(solarBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        val lunarBtn = makeCalendarTypeButton("农历", "lunar")
        calendarTabs.addView(lunarBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        formCard.addView(calendarTabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)))
        addVerticalSpace(formCard, 10)
        val dateLabel = makeText("日期", 13, "#333333", true)
        formCard.addView(dateLabel)
        addVerticalSpace(formCard, 5)
        // Until a date is chosen, the button shows the placeholder. After that, it shows the date
        // in the format of the active calendar type.
        val dateButton = makeText(if (hasSelectedDate) { (if (calendarType == "lunar") { lunarDisplayDate() } else { displayDate() }) } else { "请选择日期" }, 13, "#333333")
        dateButton.setGravity(Gravity.CENTER_VERTICAL)
        dateButton.setPadding(dp(11), 0, dp(11), 0)
        dateButton.setBackground(borderedBackground("#FFFFFF", "#DDDDDD", 6))
        dateButton.setClickable(true)
        dateButton.setOnClickListener {
            if (calendarType == "lunar") {
                chooseLunarDateTime()
            } else {
                chooseDateTime()
            }
        }
        formCard.addView(dateButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
        addVerticalSpace(formCard, 10)
        val submitButton = makeButton("开始", "#FFFFFF")
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
        // The accent colour depends on the panel type: xuantian uses teal and every other type
        // uses tan.
        submitButton.setBackground(panelBackground(if (options.type == "xuantian") { "#007E80" } else { "#B49570" }, 6))
        submitButton.setOnClickListener {
            // Nothing is submitted until a date has been picked. Before that, tapping only shows a
            // toast.
            if (!hasSelectedDate) {
                Toast.makeText(activity, "请先选择日期", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (calendarType == "lunar") {
                // The stored indices are resolved against lunarCalendar here. The callback
                // receives the year and month values, not the indices.
                val year = lunarCalendar!!.years[selectedLunarYearIndex]
                val month = year.months[selectedLunarMonthIndex]
                options.onLunarSubmit?.invoke(year.value, month.value, selectedLunarDay, selectedHour, selectedMinute)
            } else {
                // The solar path sends a single formatted date string. The lunar path sends
                // separate year, month, day, hour and minute values. Each path does nothing if its
                // callback is unset.
                options.onSubmit?.invoke(formattedDate())
            }
        }
        formCard.addView(submitButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
        column.addView(formCard, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addVerticalSpace(column, 10)
        val guideRow = LinearLayout(activity)
        guideRow.setOrientation(LinearLayout.HORIZONTAL)
        val tutorialButton = makeButton("教学指引")
        tutorialButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(12).toFloat())
        tutorialButton.setBackground(panelBackground("#F2FFFFFF", 6))
        tutorialButton.setElevation(dp(2).toFloat())
        tutorialButton.setOnClickListener { showTutorial() }
        val tutorialButtonParams = LinearLayout.LayoutParams(0, dp(44), 1f)
        guideRow.addView(tutorialButton, tutorialButtonParams)
        column.addView(guideRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
        // The entry form is wrapped in a ScrollView so it stays reachable when the panel is
        // shorter than its content.
        val scrollView = ScrollView(activity)
        scrollView.addView(column)
        body.addView(scrollView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    private fun renderLoading() {
        val wrapper = LinearLayout(activity)
        wrapper.setOrientation(LinearLayout.VERTICAL)
        wrapper.setGravity(Gravity.CENTER)
        val loadingView = WebView(activity)
        // A transparent background lets the animation sit directly on the panel instead of on a
        // white page.
        loadingView.setBackgroundColor(Color.TRANSPARENT)
        loadingView.setVerticalScrollBarEnabled(false)
        loadingView.setHorizontalScrollBarEnabled(false)
        loadingView.getSettings().setLoadWithOverviewMode(true)
        loadingView.getSettings().setUseWideViewPort(true)
        loadingView.loadDataWithBaseURL("https://assets.example/", "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{width:100%;height:100%;margin:0;background:transparent;overflow:hidden}body{display:flex;align-items:center;justify-content:center}img{width:100%;height:100%;object-fit:contain}</style></head><body><img src=\"https://assets.example/static/img/paipan_loading.gif\"></body></html>", "text/html", "UTF-8", null)
        // This reference is held so the next render() can destroy this WebView.
        loadingWebView = loadingView
        wrapper.addView(loadingView, LinearLayout.LayoutParams(dp(150), dp(150)))
        addVerticalSpace(wrapper, 10)
        val hint = makeText("生成中...", 14, "#FFFFFF", true)
        hint.setGravity(Gravity.CENTER)
        wrapper.addView(hint)
        body.addView(wrapper, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    private fun renderError() {
        val column = LinearLayout(activity)
        column.setOrientation(LinearLayout.VERTICAL)
        column.setGravity(Gravity.CENTER)
        column.setPadding(dp(24), dp(24), dp(24), dp(24))
        val title = makeText("排盘结果加载失败", 17, "#FFFFFF", true)
        title.setGravity(Gravity.CENTER)
        column.addView(title)
        addVerticalSpace(column, 10)
        // If the state carries no errorMessage, a generic retry message is shown.
        val detail = makeText(state.errorMessage ?: "请求失败，请重试", 13, "#D9EFEB")
        detail.setGravity(Gravity.CENTER)
        column.addView(detail)
        addVerticalSpace(column, 18)
        val retryButton = makeButton("重新加载")
        retryButton.setOnClickListener {
            options.onRetry?.invoke()
        }
        column.addView(retryButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)))
        body.addView(column, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    private fun renderResult() {
        // A parse exception and a null parse result are handled the same way, so a missing
        // resultJson also ends up in the error view.
        val result: PaipanResultData? = try {
            JSON.parse<PaipanResultData>(state.resultJson ?: "")
        } catch (e: Throwable) {
            null
        }
        if (result == null) {
            // State is switched to "error" so the view matches the status. resultDate is carried
            // over, and the parse message replaces any earlier errorMessage.
            state = PaipanPanelStateOptions(status = "error", resultDate = state.resultDate, errorMessage = "排盘结果解析失败")
            renderError()
            return
        }
        val scrollView = ScrollView(activity)
        // This reference is reset on every render(), so it only ever refers to the scroll view
        // currently shown.
        resultScrollView = scrollView
        val column = LinearLayout(activity)
        column.setOrientation(LinearLayout.VERTICAL)
        column.setPadding(dp(10), dp(10), dp(10), dp(18))
        // The chart/analysis tabs appear only for qimen results that include analysis. Otherwise
        // the chart is always shown, whatever resultMode is.
        if (options.type == "qimen" && result.analysis != null) {
            addResultModeTabs(column)
            // Analysis mode returns early, so the info table and the palace grid are not built.
            if (resultMode == "analysis") {
                renderAnalysisResult(column, result)
                scrollView.addView(column)
                body.addView(scrollView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                return
            }
        }
        val info = LinearLayout(activity)
        info.setOrientation(LinearLayout.VERTICAL)
        info.setPadding(dp(6), dp(6), dp(6), dp(6))
        info.setBackground(panelBackground("#FFFFFF", 8))
        val infoTable = LinearLayout(activity)
        infoTable.setOrientation(LinearLayout.VERTICAL)
        infoTable.setBackground(borderedBackground("#FFFFFF", "#CCCCCC", 0))
        addInfoRow(infoTable, "阳历", result.solarDate ?: "")
        addInfoRow(infoTable, "阴历", result.lunarDate ?: "")
        val pillars = result.eightChar
        addFourValues(infoTable, _uA("年", "月", "日", "时"), "#CFB779")
        addFourValues(infoTable, _uA(pillars?.yearGan ?: "", pillars?.monthGan ?: "", pillars?.dayGan ?: "", pillars?.hourGan ?: ""))
        addFourValues(infoTable, _uA(pillars?.yearZhi ?: "", pillars?.monthZhi ?: "", pillars?.dayZhi ?: "", pillars?.hourZhi ?: ""), "#333333", false)
        info.addView(infoTable, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addVerticalSpace(info, 10)
        addMetaRow(info, "选局", valueText(result.juShu) + "局", "旬首", result.xunShou ?: "")
        addVerticalSpace(info, 4)
        addMetaRow(info, "值符", result.zhiFu ?: "", "值使", result.zhiShi ?: "")
        addVerticalSpace(info, 4)
        addMetaRow(info, "局式", result.yinYangDun ?: "")
        column.addView(info, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addVerticalSpace(column, 20)
        val table = GridLayout(activity)
        table.setColumnCount(3)
        table.setRowCount(3)
        table.setBackground(panelBackground("#333333", 8))
        table.setClipToOutline(true)
        table.setElevation(dp(4).toFloat())
        // The table spans the column minus its 10dp left and right padding. For example, at a
        // density of 1 with panelWidth 320, tableWidth is 300.
        val tableWidth = panelWidth - dp(20)
        // This uses integer division, so any remainder goes to the last column. With tableWidth
        // 300, leftWidth is 298 / 3 = 99, and the third column gets 300 - 198 - 2 = 100.
        val leftWidth = (tableWidth - dp(2)) / 3
        // Palace order for the 3x3 grid, read row by row
        val idx = _uA(3, 8, 1, 2, 4, 6, 7, 0, 5)
        // If places is missing, all nine cells are built with null data. If places has fewer than
        // nine entries, only the out-of-range palaces are null.
        val places = result.places ?: _uA<PaipanPlaceData>()
        var i: Number = 0
        while (i < idx.length) {
            val index = idx[i]
            // The last column takes the remaining width so the rows fill the table exactly
            table.addView(createPalace(if (index < places.length) { places[index] } else { null }, if (numberEquals(i % 3, 2)) { tableWidth - leftWidth * 2 - dp(2) } else { leftWidth }, i))
            i++
        }
        column.addView(table, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(302)))
        scrollView.addView(column)
        body.addView(scrollView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    private fun render() {
        // The old WebView is kept in a local and the fields are cleared first, so nothing keeps
        // pointing at views from the previous state once the body is rebuilt.
        val oldLoadingWebView = loadingWebView
        loadingWebView = null
        resultScrollView = null
        body.removeAllViews()
        // The loading WebView is destroyed only after removeAllViews has detached it. Destroying a
        // WebView that is still attached to the view hierarchy is not supported.
        oldLoadingWebView?.destroy()
        val isEntry = state.status == "entry"
        titleIcon.setContentDescription(
            if (isEntry) {
                (options.title ?: "排盘工具")
            } else {
                (if (options.type == "xuantian") { "三明排盘结果" } else { "传统排盘结果" })
            }
        )
        // On the entry screen the leading button collapses the panel. On every other state it acts
        // as a back button.
        leadingButton.setImageBitmap(panelIcon(if (isEntry) { PANEL_ICON_COLLAPSE } else { PANEL_ICON_BACK }, "#47615C"))
        leadingButton.setContentDescription(if (isEntry) { "收起排盘面板" } else { "返回日期选择" })
        // Any status other than loading, result or error, including unknown values, renders the
        // entry form.
        when (state.status) {
            "loading" -> renderLoading()
            "result" -> renderResult()
            "error" -> renderError()
            else -> renderEntry()
        }
    }
}
