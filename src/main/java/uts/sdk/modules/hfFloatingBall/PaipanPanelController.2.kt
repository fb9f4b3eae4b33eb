package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.toString

import java.util.Calendar

class PaipanPanelController {

    private lateinit var activity: Activity

    private var hasSelectedDate: Boolean = false
    private lateinit var selectedYear: Number
    private lateinit var selectedMonth: Number
    private lateinit var selectedDay: Number
    private lateinit var selectedHour: Number
    private lateinit var selectedMinute: Number
    private var pickerDialog: AlertDialog? = null

    private fun chooseDateTime() {
        // Showing a dialog on an activity that is finishing or destroyed can fail, so the picker
        // is not built at all in that case.
        if (activity.isFinishing || activity.isDestroyed) return

        val container = LinearLayout(activity)
        container.orientation = LinearLayout.HORIZONTAL
        container.setPadding(dp(4), dp(8), dp(4), dp(8))

        val pickerContext = numberPickerContext()
        val yearPicker = NumberPicker(pickerContext)
        val monthPicker = NumberPicker(pickerContext)
        val dayPicker = NumberPicker(pickerContext)
        val hourPicker = NumberPicker(pickerContext)
        val minutePicker = NumberPicker(pickerContext)

        // 开始渲染年份数据
        val years = UTSArray<String>()
        var year = 1900
        while (year <= 2050) {
            years.push(year.toString() + "年")
            year++
        }

        // 开始渲染月份数据
        val months = UTSArray<String>()
        var month = 1
        while (month <= 12) {
            months.push(month.toString() + "月")
            month++
        }

        // The year picker's index is the offset from 1900, so 1990 is index 90. All selected
        // fields must already be set here, or reading them throws.
        configureNumberPicker(yearPicker, years, selectedYear - 1900)
        // The stored month is 1-based and the picker index is 0-based. This index is also the
        // 0-based month that Calendar expects in refreshDays.
        configureNumberPicker(monthPicker, months, selectedMonth - 1)
        // Hour and minute are stored as the picker index itself, and the confirm button reads them
        // back the same way.
        configureNumberPicker(hourPicker, numberLabels(24, "时"), selectedHour)
        configureNumberPicker(minutePicker, numberLabels(60, "分"), selectedMinute)

        // The day is tracked apart from the picker so that each year or month change clamps the
        // user's last choice. For example, 31 becomes 28 in February 1901 and stays 28 if March is
        // picked next.
        var pickedDay: Number = selectedDay
        // The day list starts at minDay, so a day is always the picker index plus minDay. In
        // January 1900 the only entry is 31, at index 0.
        var minDay: Number = 1
        // 日期是随年月动态变化的列，这里每次维持当前选择并截断到该月最大天数
        val refreshDays = {
            val pickedYear = yearPicker.value + 1900
            val pickedMonth = monthPicker.value
            val calendar = Calendar.getInstance()
            calendar.set(pickedYear, pickedMonth, 1)
            val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            // 1900年1月从31日开始
            minDay = if (pickedYear == 1900 && pickedMonth + 1 == 1) 31 else 1
            pickedDay = Math.max(minDay, Math.min(pickedDay, daysInMonth))

            val dayLabels = UTSArray<String>()
            var dayIndex: Number = minDay
            while (dayIndex <= daysInMonth) {
                // The labels run from minDay to the month's last day, in the same order as the day
                // indices.
                dayLabels.push(dayIndex.toString(10) + "日")
                dayIndex++
            }
            configureNumberPicker(dayPicker, dayLabels, pickedDay - minDay)
        }
        // 初始化渲染之前设置的日期
        refreshDays()

        // The number of days depends on both year and month, so a change in either rebuilds the
        // day column.
        yearPicker.setOnValueChangedListener { _, _, _ ->
            refreshDays()
        }
        monthPicker.setOnValueChangedListener { _, _, _ ->
            refreshDays()
        }
        // Keep the chosen day in sync so the next rebuild starts from it rather than from the old
        // selection.
        dayPicker.setOnValueChangedListener { _, _, newValue ->
            pickedDay = newValue + minDay
        }

        // The year column gets extra weight to fit four-digit labels. All columns share the same
        // height.
        container.addView(yearPicker, LinearLayout.LayoutParams(0, dp(180), 1.35F))
        for (picker in _uA(monthPicker, dayPicker, hourPicker, minutePicker)) {
            container.addView(picker, LinearLayout.LayoutParams(0, dp(180), 1F))
        }

        // Cancel does nothing, so closing the dialog leaves every selected field as it was.
        pickerDialog = AlertDialog.Builder(activity)
            .setTitle("选择公历日期与时间")
            .setView(container)
            .setNegativeButton("取消") { _, _ -> }
            .setPositiveButton("确定") { _, _ ->
                container.clearFocus()
                // 点击确定时再生效，支持取消按钮舍弃此次滚轮修改
                selectedYear = yearPicker.value + 1900
                // Convert the month back to 1-based for storage.
                selectedMonth = monthPicker.value + 1
                // Use the same offset as the day labels. Without minDay, January 1900 would be
                // stored as day 0.
                selectedDay = dayPicker.value + minDay
                selectedHour = hourPicker.value
                selectedMinute = minutePicker.value
                hasSelectedDate = true
                render()
            }
            .create()
        pickerDialog?.show()
    }

    private fun addDivider(column: LinearLayout) {
        val divider = View(activity)
        divider.setBackgroundColor(Color.parseColor("#CCCCCC"))
        column.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
    }

    private fun addInfoRow(column: LinearLayout, label: String, value: String, showDivider: Boolean = true) {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(10), 0, dp(10), 0)

        val labelView = makeText(label, 12, "#CFB779", true)
        val valueView = makeText(value, 12, "#333333", true)
        row.addView(labelView, LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(valueView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        column.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)))

        if (showDivider) {
            addDivider(column)
        }
    }

    private fun addFourValues(column: LinearLayout, values: UTSArray<String>, color: String = "#333333", showDivider: Boolean = true) {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        var index: Number = 0
        // For n values there are n-1 vertical dividers, placed only between cells.
        while (index < values.length) {
            val textView = makeText(values[index], 13, color, true)
            textView.gravity = Gravity.CENTER
            row.addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F))
            if (index < values.length - 1) {
                val divider = View(activity)
                divider.setBackgroundColor(Color.parseColor("#CCCCCC"))
                row.addView(divider, LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT))
            }
            index++
        }
        column.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)))
        if (showDivider) {
            addDivider(column)
        }
    }

    private fun makeMetaItem(label: String, value: String): LinearLayout {
        val item = LinearLayout(activity)
        item.orientation = LinearLayout.HORIZONTAL
        item.gravity = Gravity.CENTER_VERTICAL
        item.setPadding(dp(8), 0, dp(4), 0)
        item.addView(makeText(label + "：", 11, "#CFB779", true), LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
        item.addView(makeText(value, 11, "#333333", true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        return item
    }

    private fun addMetaRow(column: LinearLayout, leftLabel: String, leftValue: String, rightLabel: String = "", rightValue: String = "") {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.addView(makeMetaItem(leftLabel, leftValue), LinearLayout.LayoutParams(0, dp(26), 1F))
        // This 4dp gap separates the two halves of the row.
        row.addView(View(activity), LinearLayout.LayoutParams(dp(4), 1))
        if (rightLabel.length > 0) {
            row.addView(makeMetaItem(rightLabel, rightValue), LinearLayout.LayoutParams(0, dp(26), 1F))
        } else {
            // An empty view of equal weight keeps the left item at half width when there is no
            // right item.
            row.addView(View(activity), LinearLayout.LayoutParams(0, dp(26), 1F))
        }
        column.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)))
    }

    /**
     * Precedence: both flags give one colour, then JiXing alone, then RuMu alone, otherwise the
     * default.
     */
    private fun semanticColor(isJiXing: Boolean, isRuMu: Boolean, defaultColor: String = "#333333"): String {
        if (isJiXing && isRuMu) {
            return "#5B9BD5"
        }
        if (isJiXing) {
            return "#8860EA"
        }
        if (isRuMu) {
            return "#31AF50"
        }
        return defaultColor
    }

    /**
     * A null list gives an empty string, and makePairCell then adds no status label.
     */
    private fun statusText(values: UTSArray<String>?): String {
        if (values == null) {
            return ""
        }
        return values.join(" ")
    }

    private fun makePalaceText(text: String, size: Number = 13, color: String = "#333333", current: Boolean = false): TextView {
        val textView = makeText(text, size, color)
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        textView.gravity = Gravity.CENTER
        textView.setMaxLines(1)
        textView.setIncludeFontPadding(false)
        if (current) {
            textView.setMinWidth(dp(16))
            textView.setMinHeight(dp(20))
            // A transparent fill with a dark border marks the current item without hiding its
            // text.
            textView.setBackground(borderedBackground("#00FFFFFF", "#333333", 0))
        }
        return textView
    }

    private fun addPalaceView(grid: GridLayout, view: View) {
        val params = GridLayout.LayoutParams()
        // Zero size with weight 1 on both specs makes every grid cell share the space equally.
        params.width = 0
        params.height = 0
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1F)
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1F)
        grid.addView(view, params)
    }

    private fun addPalaceValue(grid: GridLayout, text: String, size: Number = 13, color: String = "#333333") {
        addPalaceView(grid, makePalaceText(text, size, color))
    }

    private fun makeMarkerCell(place: PaipanPlaceData): View {
        val decorationView = LinearLayout(activity)
        decorationView.orientation = LinearLayout.HORIZONTAL
        decorationView.gravity = Gravity.CENTER

        if (place.yiMa == true) {
            // The icon is decoded again on every call.
            val yiMaContent = Base64.decode(YIMA_IMAGE_BASE64, Base64.DEFAULT)
            val yiMaIcon = ImageView(activity)
            yiMaIcon.setImageBitmap(BitmapFactory.decodeByteArray(yiMaContent, 0, yiMaContent.size))
            yiMaIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            decorationView.addView(yiMaIcon, LinearLayout.LayoutParams(dp(20), dp(20)))
        }

        // The spacer is added only when both markers are shown.
        if (place.yiMa == true && place.isKongWang == true) {
            decorationView.addView(View(activity), LinearLayout.LayoutParams(dp(2), 1))
        }

        if (place.isKongWang == true) {
            val bordered = View(activity)
            val bgDrawable = GradientDrawable()
            bgDrawable.shape = GradientDrawable.OVAL
            bgDrawable.setColor(Color.TRANSPARENT)
            bgDrawable.setStroke(dp(1), Color.parseColor("#34C044"))
            bordered.background = bgDrawable
            decorationView.addView(bordered, LinearLayout.LayoutParams(dp(10), dp(10)))
        }
        return decorationView
    }

    private fun makePairCell(status: String, first: String, firstColor: String, firstCurrent: Boolean, second: String, secondColor: String, secondCurrent: Boolean): View {
        val container = FrameLayout(activity)
        // Clipping is off because the status label is moved 6dp upward and would otherwise be cut
        // off at the top edge.
        container.setClipChildren(false)
        container.setClipToPadding(false)

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER
        if (first.length > 0) {
            content.addView(makePalaceText(first, 13, firstColor, firstCurrent))
        }
        // Empty strings add no view, and the gap appears only between two present texts.
        if (first.length > 0 && second.length > 0) {
            content.addView(View(activity), LinearLayout.LayoutParams(dp(2), 1))
        }
        if (second.length > 0) {
            content.addView(makePalaceText(second, 13, secondColor, secondCurrent))
        }
        container.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        if (status.length > 0) {
            val statusView = makeText(status, 9, "#828282")
            statusView.gravity = Gravity.CENTER
            statusView.setMaxLines(1)
            statusView.setIncludeFontPadding(false)
            statusView.setTranslationY((-dp(6)).toFloat())
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.TOP
            container.addView(statusView, params)
        }
        return container
    }

}
