/*
 * Shows a date-based chart panel that floats over an Android activity and moves between a dimmed
 * full-size overlay and a shrunken "mini" view. The constructor takes views built elsewhere, seeds
 * the selected date from the device clock and the lunar table from JSON, then calls render().
 * render() rebuilds the body from state.status: an entry form, a loading animation, the parsed
 * result, or an error view. The form's picker dialogs feed the submit callbacks in options, and
 * callers push new states back through update(). The placement methods share lastX/lastY and the
 * paipanPanelOverlay and paipanMiniRatio values; dispose() must run last to dismiss the dialog,
 * destroy WebViews and drop listeners.
 */
package uts.sdk.modules.hfFloatingBall

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import io.dcloud.uts.*
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.resolveUTSValueIterator
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.util.Calendar

// Controller of the floating paipan panel: placement, mini mode, dim overlay and tutorial.
open class PaipanPanelController {
	private lateinit var activity : Activity
	private lateinit var root : FrameLayout
	/**
	 * Read fresh on every callback invocation; dispose() replaces it with a new
	 * PaipanPanelOptions(), so any callback read after that comes from the new object, not from
	 * the caller's.
	 */
	private lateinit var options : PaipanPanelOptions
	/**
	 * Only the most recently built date dialog is kept, so dispose() can dismiss whichever dialog
	 * is still showing.
	 */
	private var pickerDialog : AlertDialog? = null
	/**
	 * Publicly readable but assigned only here; the same view is re-parented between root and the
	 * dim overlay by addPanelToRoot and attachOverlay.
	 */
	lateinit var panel : FrameLayout
		private set
	private lateinit var body : FrameLayout
	private lateinit var titleIcon : ImageView
	private lateinit var leadingButton : ImageView
	private lateinit var miniHitView : View
	/**
	 * render() branches on status: "loading", "success" and "error" get their own views, and every
	 * other value, including the initial "entry", shows the date form.
	 */
	private var state : PaipanPanelStateOptions = PaipanPanelStateOptions("entry")
	/**
	 * Held only so the next render() or dispose() can destroy this WebView after it has been
	 * removed from the body.
	 */
	private var loadingWebView : WebView? = null
	/**
	 * A non-null overlay means the tutorial is open; showTutorial returns early in that case, so
	 * only one tutorial overlay exists at a time.
	 */
	private var tutorialOverlay : FrameLayout? = null
	private var tutorialWebView : WebView? = null
	/**
	 * Assigned only by renderResult and cleared by every render(), so
	 * rerenderResultAtCurrentScroll reads the old scroll offset before rendering and then finds
	 * the new view here.
	 */
	private var resultScrollView : ScrollView? = null
	private var dimView : View? = null
	/**
	 * Pixel size of the panel in full mode. relayoutAfterConfiguration recomputes it, and
	 * renderResult derives the palace table's column widths from panelWidth.
	 */
	private var panelWidth : Int = 0
	private var panelHeight : Int = 0
	/**
	 * The solar selection is stored as plain values: month runs 1 to 12, hour 0 to 23 and minute 0
	 * to 59, matching the wheel indexes used by chooseDateTime.
	 */
	private var selectedYear : Number = 0
	private var selectedMonth : Number = 0
	private var selectedDay : Number = 0
	private var selectedHour : Number = 0
	private var selectedMinute : Number = 0
	/**
	 * True only after a picker dialog is confirmed. Switching calendar type clears it, and the
	 * submit button refuses to act while it is false.
	 */
	private var hasSelectedDate : Boolean = false
	private var calendarType : String = "solar"
	/**
	 * Null when the JSON failed to parse. Lunar pickers then show a load-failure toast instead of
	 * opening.
	 */
	private var lunarCalendar : PaipanLunarCalendarData? = null
	/**
	 * The year and month are kept as indexes into lunarCalendar.years and that year's months,
	 * while the lunar day is a 1-based day number.
	 */
	private var selectedLunarYearIndex : Number = 0
	private var selectedLunarMonthIndex : Number = 0
	private var selectedLunarDay : Number = 1
	private var isMini : Boolean = false
	/**
	 * margin is the gap kept from the safe-area edges. bottom is the larger gap kept below the
	 * full-size panel; it also offsets the default mini position.
	 */
	private var margin : Int = dp(12)
	private var bottom : Int = dp(96)
	/**
	 * Mini mode shrinks the panel by this factor around a top-left pivot, so its visible size is
	 * panelWidth * 0.30 by panelHeight * 0.30, e.g. 1000 px wide becomes 300 px.
	 */
	private var miniScale : Number = 0.30
	/**
	 * The last full-mode position, saved when minimizing and clamped back into bounds by
	 * restoreMini.
	 */
	private var lastX : Number = 0
	private var lastY : Number = 0
	/**
	 * Either "basic" or "analysis". It is a field, so the choice survives the re-render triggered
	 * by the tab click.
	 */
	private var resultMode : String = "basic"
	/**
	 * Expected to be tianShi, diLi, renHe or shenZhu; activeAnalysisScore and addAnalysisDetails
	 * treat any other value like tianShi.
	 */
	private var analysisScoreKey : String = "tianShi"
	/**
	 * All fields must be assigned before the final render() call, because render reads state,
	 * options and the selection fields.
	 */
	constructor(activity: Activity, root: FrameLayout, options: PaipanPanelOptions, panel: FrameLayout, body: FrameLayout, titleIcon: ImageView, leadingButton: ImageView, miniHitView: View, panelWidth: Int, panelHeight: Int, state: PaipanPanelStateOptions) {
		this.activity = activity;
		this.root = root;
		this.options = options;
		this.panel = panel;
		this.body = body;
		this.titleIcon = titleIcon;
		this.leadingButton = leadingButton;
		this.miniHitView = miniHitView;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.state = state;
		val now = Calendar.getInstance();
		this.selectedYear = now.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so adding 1 stores the month as 1 to 12.
		this.selectedMonth = now.get(Calendar.MONTH) + 1;
		this.selectedDay = now.get(Calendar.DAY_OF_MONTH);
		this.selectedHour = now.get(Calendar.HOUR_OF_DAY);
		this.selectedMinute = now.get(Calendar.MINUTE);
		try {
			// A null JSON string is passed on as an empty string, and any exception thrown by
			// parsing leaves lunarCalendar null rather than aborting construction.
			this.lunarCalendar = JSON.parse<PaipanLunarCalendarData>(this.options.lunarCalendarJson ?: "", PaipanPanelControllerSpecialParseType());
		} catch (_: Throwable) {
			this.lunarCalendar = null;
		}
		val localCalendar = this.lunarCalendar;
		// With no years there is nothing to select, and the picker shows its load-failure toast.
		if (localCalendar != null && localCalendar.years.length > 0) {
			// Linear search for the year whose value equals the table's selectedYear. If none
			// matches, the index keeps its default of 0, which is the first year.
			var yearIdx: Number = 0;
			while (yearIdx < localCalendar.years.length) {
				if (numberEquals(localCalendar.years[yearIdx].value, localCalendar.selectedYear)) {
					this.selectedLunarYearIndex = yearIdx;
					break;
				}
				yearIdx++;
			}
			val year = localCalendar.years[this.selectedLunarYearIndex];
			// The month is searched the same way inside the chosen year and also falls back to
			// index 0 when nothing matches.
			var monthIdx: Number = 0;
			while (monthIdx < year.months.length) {
				if (numberEquals(year.months[monthIdx].value, localCalendar.selectedMonth)) {
					this.selectedLunarMonthIndex = monthIdx;
					break;
				}
				monthIdx++;
			}
			// The day is copied without checking it; syncMonths later clamps it to the chosen
			// month's dayCount when the lunar dialog opens.
			this.selectedLunarDay = localCalendar.selectedDay;
		}
		// Touches on the mini hit view are handled by a PaipanMiniTouchListener that is given this
		// controller; dispose() removes the listener.
		this.miniHitView.setOnTouchListener(PaipanMiniTouchListener(this));
		this.render();
	}
	/**
	 * The size goes through dp() and is set in raw pixels, so TextView adds no font scaling of its
	 * own on top of that value.
	 */
	private fun makeText(text: String, size: Number, color: String, bold: Boolean = false): TextView {
		val label = TextView(this.activity);
		label.text = text;
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size).toFloat());
		label.setTextColor(Color.parseColor(color));
		if (bold) {
			// Fake bold thickens the strokes of whatever typeface the view already has, instead of
			// switching to a bold font.
			label.getPaint().setFakeBoldText(true);
		}
		return label;
	}
	/**
	 * A centred, clickable, bold 13-size label on a white rounded background. Callers attach their
	 * own click listener and may override the size and background.
	 */
	private fun makeButton(text: String, color: String = "#31413E"): TextView {
		val button = this.makeText(text, 13, color, true);
		button.gravity = Gravity.CENTER;
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setBackground(panelBackground("#FFFFFF", 10));
		button.setClickable(true);
		return button;
	}
	/**
	 * The spacer is 1 px wide, so it only adds height inside a vertical column.
	 */
	private fun addVerticalSpace(column: LinearLayout, height: Number) {
		column.addView(View(this.activity), LinearLayout.LayoutParams(1, dp(height)));
	}
	/**
	 * Left-pads single-digit values to two characters: 7 gives "07" and 12 gives "12".
	 */
	private fun pad(value: Number): String {
		return if ((value < 10)) {
			"0" + value.toString(10);
		} else {
			"" + value.toString(10);
		};
	}
	/**
	 * Produces "YYYY-MM-DD HH:mm:00" from the solar fields, with seconds always 00. This is the
	 * string sent to onSubmit.
	 */
	private fun formattedDate(): String {
		return this.selectedYear.toString(10) + "-" + this.pad(this.selectedMonth) + "-" + this.pad(this.selectedDay) + " " + this.pad(this.selectedHour) + ":" + this.pad(this.selectedMinute) + ":00";
	}
	/**
	 * The same fields in Chinese year/month/day/hour/minute form, shown on the entry form's date
	 * button.
	 */
	private fun displayDate(): String {
		return this.selectedYear.toString(10) + "年" + this.pad(this.selectedMonth) + "月" + this.pad(this.selectedDay) + "日 " + this.pad(this.selectedHour) + "时" + this.pad(this.selectedMinute) + "分";
	}
	/**
	 * The day is 1-based, so day 1 reads label index 0 of the 30-entry table.
	 */
	private fun lunarDayText(day: Number): String {
		return LUNAR_DAY_LABELS_30[day - 1];
	}
	/**
	 * Requires lunarCalendar to be non-null. renderEntry calls this only when hasSelectedDate is
	 * true in lunar mode, and that flag can only be set by a confirmed lunar dialog, which does
	 * not open without data.
	 */
	private fun lunarDisplayDate(): String {
		val data = this.lunarCalendar!!;
		val year = data.years[this.selectedLunarYearIndex];
		val month = year.months[this.selectedLunarMonthIndex];
		return year.label + month.label + this.lunarDayText(this.selectedLunarDay) + " " + this.selectedHour.toString(10) + "时" + this.selectedMinute.toString(10) + "分";
	}
	/**
	 * Selecting the type that is already active does nothing. A real switch clears
	 * hasSelectedDate, so the form shows the prompt again and submit stays blocked until a date is
	 * picked in the new calendar.
	 */
	private fun setCalendarType(type: String) {
		if ((this.calendarType == type)) {
			return;
		}
		this.calendarType = type;
		this.hasSelectedDate = false;
		this.render();
	}
	/**
	 * The selected segment is drawn white with darker text; the other uses a fully transparent
	 * fill, so the track behind it shows through.
	 */
	private fun makeCalendarTypeButton(text: String, type: String): TextView {
		val selected = (this.calendarType == type);
		val button = this.makeText(text, 12, if (selected) {
			"#333333";
		} else {
			"#666666";
		});
		button.gravity = Gravity.CENTER;
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		button.setBackground(panelBackground(if (selected) {
			"#FFFFFF";
		} else {
			"#00FFFFFF";
		}, 14));
		button.setClickable(true);
		button.setOnClickListener(View.OnClickListener { _ ->
			this.setCalendarType(type);
		});
		return button;
	}
	// Pickers ignore the system font scale so their wheels keep a fixed size.
	private fun numberPickerContext(): Context {
		val config = Configuration(this.activity.getResources().getConfiguration());
		config.fontScale = 1.0f;
		return this.activity.createConfigurationContext(config);
	}
	/**
	 * Sets the wheel's range to 0..labels.length-1 and clamps the selection into it: with 12
	 * labels, an index of 15 becomes 11 and -1 becomes 0. Wrapping is turned off for two labels or
	 * fewer.
	 */
	private fun configureNumberPicker(picker: NumberPicker, labels: UTSArray<String>, selectedIndex: Number) {
		// Clear the old labels first so a shorter range does not clash with them.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue((labels.length - 1).toInt());
		picker.setDisplayedValues(labels.toTypedArray());
		picker.setValue(Math.max(0, Math.min(selectedIndex, labels.length - 1)).toInt());
		picker.setWrapSelectorWheel(labels.length > 2);
	}
	/**
	 * Only a count of exactly 29 gets the 29-label list; every other count uses the 30-label list.
	 */
	private fun lunarDayLabels(dayCount: Number): UTSArray<String> {
		if (numberEquals(dayCount, 29)) {
			return LUNAR_DAY_LABELS_29;
		}
		return LUNAR_DAY_LABELS_30;
	}
	/**
	 * Produces count labels starting at 0, e.g. 24 gives "0时" to "23时". The wheel index therefore
	 * equals the value, so selectedHour and selectedMinute can be passed directly as indexes.
	 */
	private fun numberLabels(count: Number, suffix: String): UTSArray<String> {
		val labels = UTSArray<String>();
		var idx: Number = 0;
		while (idx < count) {
			labels.push(idx.toString(10) + suffix);
			idx++;
		}
		return labels;
	}
	/**
	 * Builds five wheels whose contents depend on each other (year changes the months, month
	 * changes the days). The selected values are written into the controller and hasSelectedDate
	 * is set only in the confirm handler.
	 */
	private fun chooseLunarDateTime() {
		if (this.activity.isFinishing() || this.activity.isDestroyed()) {
			return;
		}
		val data = this.lunarCalendar;
		if (data == null || numberEquals(data.years.length, 0)) {
			Toast.makeText(this.activity, "农历数据加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		val layout = LinearLayout(this.activity);
		layout.orientation = LinearLayout.HORIZONTAL;
		layout.setPadding(dp(4), dp(8), dp(4), dp(8));
		val pickerContext = this.numberPickerContext();
		val yearPicker = NumberPicker(pickerContext);
		val monthPicker = NumberPicker(pickerContext);
		val dayPicker = NumberPicker(pickerContext);
		val hourPicker = NumberPicker(pickerContext);
		val minutePicker = NumberPicker(pickerContext);
		// Starts at 0 so the first syncDays call always builds the day wheel.
		var shownDayCount: Number = 0;
		// Set while syncMonths reconfigures the month wheel, so the month listener ignores any
		// change event raised during that rebuild.
		var suppressMonthEvents = false;
		val yearLabels = UTSArray<String>();
		for (item in resolveUTSValueIterator(data.years)) {
			yearLabels.push(item.label);
		}
		this.configureNumberPicker(yearPicker, yearLabels, this.selectedLunarYearIndex);
		// Rebuilds the day wheel only when the month length changes; otherwise just moves it.
		val syncDays = fun(dayCount: Number, nextDay: Number){
			// Converts a 1-based day into a clamped wheel index: day 30 in a 29-day month gives
			// min(29, 28) = index 28, which is day 29.
			val safeDay = Math.max(0, Math.min(nextDay - 1, dayCount - 1)).toInt();
			if (!numberEquals(shownDayCount, dayCount)) {
				this.configureNumberPicker(dayPicker, this.lunarDayLabels(dayCount), safeDay);
				shownDayCount = dayCount;
				return;
			}
			if ((dayPicker.getValue() != safeDay)) {
				dayPicker.setValue(safeDay);
			}
		};
		val syncMonths = fun(){
			// Reads the year from this.selectedLunarYearIndex, so the year listener must store the
			// new index before calling this.
			val year = data.years[this.selectedLunarYearIndex];
			// Clamps the month index to the new year's month count, e.g. index 12 in a year with
			// 12 months becomes 11.
			this.selectedLunarMonthIndex = Math.max(0, Math.min(this.selectedLunarMonthIndex, year.months.length - 1));
			val monthLabels = UTSArray<String>();
			for (item in resolveUTSValueIterator(year.months)) {
				monthLabels.push(item.label);
			}
			suppressMonthEvents = true;
			this.configureNumberPicker(monthPicker, monthLabels, this.selectedLunarMonthIndex);
			suppressMonthEvents = false;
			val month = year.months[this.selectedLunarMonthIndex];
			// Keeps the day between 1 and the month's dayCount before the day wheel is synced.
			this.selectedLunarDay = Math.max(1, Math.min(this.selectedLunarDay, month.dayCount));
			syncDays(month.dayCount, this.selectedLunarDay);
		};
		syncMonths();
		this.configureNumberPicker(hourPicker, this.numberLabels(24, "时"), this.selectedHour);
		this.configureNumberPicker(minutePicker, this.numberLabels(60, "分"), this.selectedMinute);
		// A new year resets the month to the first entry and the day to 1, then rebuilds both
		// dependent wheels.
		yearPicker.setOnValueChangedListener { _, _, newValue ->
			this.selectedLunarYearIndex = newValue;
			this.selectedLunarMonthIndex = 0;
			this.selectedLunarDay = 1;
			syncMonths();
		};
		// A new month resets the day to 1. syncDays then either rebuilds the wheel, when the month
		// length differs, or just moves it to index 0.
		monthPicker.setOnValueChangedListener { _, _, newValue ->
			if (suppressMonthEvents) {
				return@setOnValueChangedListener;
			}
			this.selectedLunarMonthIndex = newValue;
			this.selectedLunarDay = 1;
			val month = data.years[this.selectedLunarYearIndex].months[newValue];
			syncDays(month.dayCount, 1);
		};
		// The year wheel gets weight 1.35 against 1.0 for the others, so its longer labels get
		// more width.
		layout.addView(yearPicker, LinearLayout.LayoutParams(0, dp(180), 1.35f));
		for (picker in resolveUTSValueIterator(_uA(monthPicker, dayPicker, hourPicker, minutePicker))) {
			layout.addView(picker, LinearLayout.LayoutParams(0, dp(180), 1.0f));
		}
		// On confirm, each wheel index is read back: the day index gets +1 to become a day number,
		// and the hour and minute indexes are already the values. Cancel has an empty handler.
		this.pickerDialog = AlertDialog.Builder(this.activity).setTitle("选择农历日期与时间").setView(layout).setNegativeButton("取消") { _, _ -> }.setPositiveButton("确定") { _, _ ->
			this.selectedLunarYearIndex = yearPicker.getValue();
			this.selectedLunarMonthIndex = monthPicker.getValue();
			this.selectedLunarDay = dayPicker.getValue() + 1;
			this.selectedHour = hourPicker.getValue();
			this.selectedMinute = minutePicker.getValue();
			this.hasSelectedDate = true;
			this.render();
		}.create();
		this.pickerDialog?.show();
	}

    /**
     * Solar dialog. The year wheel covers 1900 to 2050 (151 labels), so a year maps to index year
     * - 1900.
     */
    private fun chooseDateTime() {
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

        // A stored year outside the range is clamped by configureNumberPicker, e.g. 2060 gives
        // index 160, which is clamped to 150 (2050).
        configureNumberPicker(yearPicker, years, selectedYear - 1900)
        // Months are stored as 1 to 12, so the wheel index is month - 1.
        configureNumberPicker(monthPicker, months, selectedMonth - 1)
        configureNumberPicker(hourPicker, numberLabels(24, "时"), selectedHour)
        configureNumberPicker(minutePicker, numberLabels(60, "分"), selectedMinute)

        // Remembers the day across year and month changes. Moving from a 31st to a 28-day month
        // clamps it to 28, and it stays 28 if the user then moves on to a 31-day month.
        var pickedDay: Number = selectedDay
        // minDay is the first label on the day wheel, so a day maps to index day - minDay.
        // refreshDays passes the month wheel's index straight to Calendar.set, where months are
        // already 0-based.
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
                // For January 1900 the list holds only "31日", because minDay is 31, so index 0
                // there means day 31.
                dayLabels.push(dayIndex.toString(10) + "日")
                dayIndex++
            }
            configureNumberPicker(dayPicker, dayLabels, pickedDay - minDay)
        }
        // 初始化渲染之前设置的日期
        refreshDays()

        // Any change of year or month rebuilds the day wheel, so its length always matches the
        // selected month.
        yearPicker.setOnValueChangedListener { _, _, _ ->
            refreshDays()
        }
        monthPicker.setOnValueChangedListener { _, _, _ ->
            refreshDays()
        }
        // Keeps pickedDay in step with the day wheel, so the next refreshDays keeps the user's day
        // instead of the one the dialog opened with.
        dayPicker.setOnValueChangedListener { _, _, newValue ->
            pickedDay = newValue + minDay
        }

        container.addView(yearPicker, LinearLayout.LayoutParams(0, dp(180), 1.35F))
        for (picker in _uA(monthPicker, dayPicker, hourPicker, minutePicker)) {
            container.addView(picker, LinearLayout.LayoutParams(0, dp(180), 1F))
        }

        // Nothing is committed while the wheels scroll; all five values are read back only in the
        // confirm handler.
        pickerDialog = AlertDialog.Builder(activity)
            .setTitle("选择公历日期与时间")
            .setView(container)
            .setNegativeButton("取消") { _, _ -> }
            .setPositiveButton("确定") { _, _ ->
                container.clearFocus()
                // 点击确定时再生效，支持取消按钮舍弃此次滚轮修改
                selectedYear = yearPicker.value + 1900
                // Converts back from wheel indexes: month index + 1 gives 1 to 12, and the day
                // index + minDay gives the day number.
                selectedMonth = monthPicker.value + 1
                selectedDay = dayPicker.value + minDay
                selectedHour = hourPicker.value
                selectedMinute = minutePicker.value
                hasSelectedDate = true
                render()
            }
            .create()
        pickerDialog?.show()
    }

    /**
     * Adds a full-width horizontal rule, dp(1) high, in light grey.
     */
    private fun addDivider(column: LinearLayout) {
        val divider = View(activity)
        divider.setBackgroundColor(Color.parseColor("#CCCCCC"))
        column.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
    }

    /**
     * The label column has a fixed width of dp(48) and the value fills the rest by weight, so the
     * values of stacked rows line up.
     */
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

    /**
     * Gives each value an equal weighted share of the row and puts a divider only between
     * neighbours: four values get three dividers.
     */
    private fun addFourValues(column: LinearLayout, values: UTSArray<String>, color: String = "#333333", showDivider: Boolean = true) {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        var index: Number = 0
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

    /**
     * One label-and-value pair with a fixed-width label and a trailing full-width colon, used as
     * half of a meta row.
     */
    private fun makeMetaItem(label: String, value: String): LinearLayout {
        val item = LinearLayout(activity)
        item.orientation = LinearLayout.HORIZONTAL
        item.gravity = Gravity.CENTER_VERTICAL
        item.setPadding(dp(8), 0, dp(4), 0)
        item.addView(makeText(label + "：", 11, "#CFB779", true), LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
        item.addView(makeText(value, 11, "#333333", true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F))
        return item
    }

    /**
     * When rightLabel is empty, a blank spacer with the same weight stands in, so the left item
     * still takes only half the row.
     */
    private fun addMetaRow(column: LinearLayout, leftLabel: String, leftValue: String, rightLabel: String = "", rightValue: String = "") {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.addView(makeMetaItem(leftLabel, leftValue), LinearLayout.LayoutParams(0, dp(26), 1F))
        row.addView(View(activity), LinearLayout.LayoutParams(dp(4), 1))
        if (rightLabel.length > 0) {
            row.addView(makeMetaItem(rightLabel, rightValue), LinearLayout.LayoutParams(0, dp(26), 1F))
        } else {
            row.addView(View(activity), LinearLayout.LayoutParams(0, dp(26), 1F))
        }
        column.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)))
    }

    /**
     * Both flags together win over either one alone; with no flag set, defaultColor is returned.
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
     * Null gives an empty string; ["a", "b"] gives "a b".
     */
    private fun statusText(values: UTSArray<String>?): String {
        if (values == null) {
            return ""
        }
        return values.join(" ")
    }

    /**
     * current adds a minimum size and an outlined frame, so the marked stem is boxed.
     */
    private fun makePalaceText(text: String, size: Number = 13, color: String = "#333333", current: Boolean = false): TextView {
        val textView = makeText(text, size, color)
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
        textView.gravity = Gravity.CENTER
        textView.setMaxLines(1)
        textView.setIncludeFontPadding(false)
        if (current) {
            textView.setMinWidth(dp(16))
            textView.setMinHeight(dp(20))
            textView.setBackground(borderedBackground("#00FFFFFF", "#333333", 0))
        }
        return textView
    }

    /**
     * Width and height of 0 with weight 1 in both specs make GridLayout share out space equally
     * among the 3x3 cells.
     */
    private fun addPalaceView(grid: GridLayout, view: View) {
        val params = GridLayout.LayoutParams()
        params.width = 0
        params.height = 0
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1F)
        params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1F)
        grid.addView(view, params)
    }

    private fun addPalaceValue(grid: GridLayout, text: String, size: Number = 13, color: String = "#333333") {
        addPalaceView(grid, makePalaceText(text, size, color))
    }

    /**
     * Shows an icon decoded from YIMA_IMAGE_BASE64 when yiMa is true and a small green ring when
     * isKongWang is true, with a dp(2) gap only when both appear. Flags that are null count as
     * false.
     */
    private fun makeMarkerCell(place: PaipanPlaceData): View {
        val decorationView = LinearLayout(activity)
        decorationView.orientation = LinearLayout.HORIZONTAL
        decorationView.gravity = Gravity.CENTER

        if (place.yiMa == true) {
            // The bitmap is decoded again on every call, once for each palace that shows the icon.
            val yiMaContent = Base64.decode(YIMA_IMAGE_BASE64, Base64.DEFAULT)
            val yiMaIcon = ImageView(activity)
            yiMaIcon.setImageBitmap(BitmapFactory.decodeByteArray(yiMaContent, 0, yiMaContent.size))
            yiMaIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            decorationView.addView(yiMaIcon, LinearLayout.LayoutParams(dp(20), dp(20)))
        }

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

    /**
     * The two stems sit centred side by side, with a dp(2) gap only when both are non-empty.
     * Clipping is off so the status line, lifted by dp(6), can reach past the cell's top.
     */
    private fun makePairCell(status: String, first: String, firstColor: String, firstCurrent: Boolean, second: String, secondColor: String, secondCurrent: Boolean): View {
        val container = FrameLayout(activity)
        container.setClipChildren(false)
        container.setClipToPadding(false)

        val content = LinearLayout(activity)
        content.orientation = LinearLayout.HORIZONTAL
        content.gravity = Gravity.CENTER
        if (first.length > 0) {
            content.addView(makePalaceText(first, 13, firstColor, firstCurrent))
        }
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

	/**
	 * Fills nine cells in row order: marker, shenPan, points; yinGan, tianPan, heaven pair;
	 * number, renPan, earth pair. A null place gives nine blank cells, which keeps the table
	 * shape.
	 */
	private fun createPalace(place: PaipanPlaceData?, width: Int, index: Number): View {
		val root = FrameLayout(activity)
		root.background = borderedBackground("#FFFFFF", "#EEEEEE", 0)
		val grid = GridLayout(activity)
		grid.columnCount = 3
		grid.rowCount = 3

		grid.clipChildren = false
		grid.clipToPadding = false

		if (place == null) {
			var slot: Number = 0;
			while (slot < 9) {
				addPalaceValue(grid = grid, text = "")
				slot++;
			}
		} else {
			// The current palace is tinted unless the panel type is "xuantian" or the palace is
			// the centre (number 5).
			if (options.type != "xuantian" && !numberEquals(place.number, 5) && (place.isCurrentTianPanJiGong == true || place.isCurrentTianPan == true)) {
				root.background = borderedBackground("#FFE7C3", "#EEEEEE", 0)
			}

			// The centre palace (number 5) gets no name watermark and leaves the heaven/human plate cells empty.
			if (!numberEquals(place.number, 5) && (place.name ?: "").length > 0) {
				val label = makeText(text = place.name ?: "", size = 60, color = place.color ?: "#333333")
				label.gravity = Gravity.CENTER
				label.alpha = 0.2f
				root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			}

			addPalaceView(grid = grid, view = makeMarkerCell(place))
			// The shenPan text is shown even for the centre palace; only the tianPan, renPan and
			// heaven-pair cells are blanked for number 5.
			addPalaceValue(grid = grid, text = place.shenPan ?: "")
			addPalaceValue(grid = grid, text = valueText(place.points))
			addPalaceValue(grid = grid, text = place.yinGan ?: "", size = 13, color = "#999999")
			addPalaceValue(grid = grid, text = if (numberEquals(place.number, 5)) "" else (place.tianPan ?: ""))
			addPalaceView(
				grid = grid,
				view = makePairCell(
					status = if (numberEquals(place.number, 5)) "" else statusText(values = place.tianPanLuoGongStatus),
					first = if (numberEquals(place.number, 5)) "" else (place.tianPanJiGong ?: ""),
					firstColor = semanticColor(isJiXing = place.isTianPanJiGongJiXing == true, isRuMu = place.isTianPanJiGongRuMu == true),
					firstCurrent = place.isCurrentTianPanJiGong == true,
					second = if (numberEquals(place.number, 5)) "" else (place.tianPanQiYi ?: ""),
					secondColor = semanticColor(isJiXing = place.isTianPanJiXing == true, isRuMu = place.isTianPanRuMu == true),
					secondCurrent = place.isCurrentTianPan == true
				)
			)
			addPalaceValue(grid = grid, text = valueText(place.number))
			// renPan is drawn red when isMenPo is set.
			addPalaceValue(grid = grid, text = if (numberEquals(place.number, 5)) "" else (place.renPan ?: ""), size = 13, color = if (place.isMenPo == true) "#F7220B" else "#333333")
			// The earth pair uses grey as its default colour and never gets the current-stem box.
			addPalaceView(
				grid = grid,
				view = makePairCell(
					status = statusText(values = place.diPanLuoGongStatus),
					first = place.diPanJiErGong ?: "",
					firstColor = semanticColor(isJiXing = place.isDiPanJiErGongJiXing == true, isRuMu = place.isDiPanJiErGongRuMu == true, defaultColor = "#999999"),
					firstCurrent = false,
					second = place.diPan ?: "",
					secondColor = semanticColor(isJiXing = place.isDiPanJiXing == true, isRuMu = place.isDiPanRuMu == true, defaultColor = "#999999"),
					secondCurrent = false
				)
			)
		}

		root.addView(grid, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

		// The width comes from the caller, so the last column can absorb the rounding remainder.
		// Every row is dp(100) high.
		val params = GridLayout.LayoutParams()
		params.width = width
		params.height = dp(100)
		// 1dp gaps to the right and below, except on the last column and last row of the 3x3 grid.
		params.setMargins(0, 0, if (index % 3 < 2) dp(1) else 0, if (index < 6) dp(1) else 0)
		root.layoutParams = params

		return root
	}
	/**
	 * A null score counts as 0. A positive score gets a plus sign (3 gives "+3"); 0 gives "+0".
	 */
	private fun scoreText(score: Number?): String {
		val value = score ?: 0
		if (value > 0) {
			return "+${value.toString(10)}"
		}
		return "+0"
	}
	/**
	 * Builds a quoted sentence for the five known relation strings, with the elements swapped for
	 * the "我克宫" and "我生宫" cases. Any other relation gives an empty string, which leaves the diLi
	 * sentence without that part.
	 */
	private fun analysisRelationCopy(score: PaipanAnalysisScoreItemData): String {
		val dayGanWuXing = score.dayGanWuXing ?: ""
		val palaceWuXing = score.palaceWuXing ?: ""
		if (score.relation == "宫生我") {
			return "“${palaceWuXing}”生“${dayGanWuXing}”，“宫”生“我”"
		} else if (score.relation == "宫同我") {
			return "“${palaceWuXing}”同“${dayGanWuXing}”，“宫”同“我”"
		} else if (score.relation == "我克宫") {
			return "“${dayGanWuXing}”克“${palaceWuXing}”，“我”克“宫”"
		} else if (score.relation == "宫克我") {
			return "“${palaceWuXing}”克“${dayGanWuXing}”，“宫”克“我”"
		} else if (score.relation == "我生宫") {
			return "“${dayGanWuXing}”生“${palaceWuXing}”，“我”生“宫”"
		} else {
			return ""
		}
	}
	/**
	 * A white rounded card with fixed inner padding, used by each analysis section.
	 */
	private fun analysisCard(): LinearLayout {
		val column = LinearLayout(activity)
		column.orientation = LinearLayout.VERTICAL
		column.setPadding(dp(20), dp(7), dp(20), dp(14))
		column.background = panelBackground("#FFFFFF", 8)
		return column
	}
	private fun addAnalysisSectionTitle(parent: LinearLayout, text: String) {
		val row = LinearLayout(activity)
		row.orientation = LinearLayout.HORIZONTAL
		row.gravity = Gravity.CENTER_VERTICAL

		val accent = View(activity)
		accent.setBackgroundColor(Color.parseColor("#EE9658"))
		row.addView(accent, LinearLayout.LayoutParams(dp(5), dp(21)))

		val title = makeText(text, 18, "#3D3D3D", true)
		title.gravity = Gravity.CENTER_VERTICAL
		val titleParams = LinearLayout.LayoutParams(0, dp(28), 1f)
		titleParams.setMargins(dp(5), 0, 0, 0)
		row.addView(title, titleParams)

		parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)))
	}
	/**
	 * The active tab gets orange text and an orange underline; the inactive one gets a transparent
	 * underline of the same size, so both tabs keep the same height. A click changes resultMode
	 * and re-renders while keeping the scroll offset.
	 */
	private fun makeResultModeButton(text: String, mode: String): LinearLayout {
		val active = resultMode == mode
		val button = LinearLayout(activity)
		button.orientation = LinearLayout.VERTICAL
		button.gravity = Gravity.CENTER_HORIZONTAL

		val label = makeText(text, 18, if (active) "#EE9658" else "#989898", false)
		label.gravity = Gravity.CENTER
		button.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

		val indicator = View(activity)
		indicator.setBackgroundColor(Color.parseColor(if (active) "#EE9658" else "#00FFFFFF"))
		button.addView(indicator, LinearLayout.LayoutParams(dp(48), dp(2)))

		button.isClickable = true
		button.contentDescription = "${text}${if (active) "，已选中" else ""}"
		button.setOnClickListener {
			resultMode = mode
			rerenderResultAtCurrentScroll()
		}
		return button
	}
	/**
	 * render() throws away the old ScrollView, so its offset is read first. Restoring is posted to
	 * run after the new content is laid out; an immediate scroll would be clamped against an empty
	 * view.
	 */
	private fun rerenderResultAtCurrentScroll() {
		val scrollY = resultScrollView?.scrollY ?: 0
		render()
		val scrollView = resultScrollView
		if (scrollView != null) {
			scrollView.post(RestoreScrollPositionRunnable(scrollView, scrollY))
		}
	}
	private fun addResultModeTabs(column: LinearLayout) {
		val tabs = LinearLayout(activity)
		tabs.orientation = LinearLayout.HORIZONTAL
		tabs.setBackgroundColor(Color.parseColor("#FFFFFF"))
		tabs.addView(makeResultModeButton(text = "基础模式", mode = "basic"), LinearLayout.LayoutParams(0, dp(44), 1f))
		tabs.addView(makeResultModeButton(text = "详细分析", mode = "analysis"), LinearLayout.LayoutParams(0, dp(44), 1f))
		column.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)))
		addVerticalSpace(column = column, height = 17)
	}
	/**
	 * Always returns four items in a fixed order (tianShi, diLi, renHe, shenZhu), filling any
	 * missing score with an empty item. The summary table's two rows therefore always have
	 * matching columns.
	 */
	private fun analysisScores(analysis: PaipanAnalysisData): UTSArray<PaipanAnalysisScoreItemData> {
		return _uA(
			analysis.scores?.tianShi ?: emptyAnalysisScore(),
			analysis.scores?.diLi ?: emptyAnalysisScore(),
			analysis.scores?.renHe ?: emptyAnalysisScore(),
			analysis.scores?.shenZhu ?: emptyAnalysisScore()
		)
	}
	/**
	 * An all-blank placeholder item, so callers can read its fields without null checks on the
	 * item itself.
	 */
	private fun emptyAnalysisScore(): PaipanAnalysisScoreItemData {
		return PaipanAnalysisScoreItemData("", "", null, null, null, null, null, null, null, 0)
	}
	/**
	 * Picks the score for the selected tab; unknown keys fall through to tianShi.
	 */
	private fun activeAnalysisScore(analysis: PaipanAnalysisData): PaipanAnalysisScoreItemData {
		if (analysisScoreKey == "diLi") {
			return analysis.scores?.diLi ?: emptyAnalysisScore()
		} else if (analysisScoreKey == "renHe") {
			return analysis.scores?.renHe ?: emptyAnalysisScore()
		} else if (analysisScoreKey == "shenZhu") {
			return analysis.scores?.shenZhu ?: emptyAnalysisScore()
		} else {
			return analysis.scores?.tianShi ?: emptyAnalysisScore()
		}
	}
	/**
	 * x, y and size are in the same units passed to dp(). Moving the baseline down by 0.36 * size
	 * roughly centres the glyphs on y; size 6 moves it by 2.16.
	 */
	private fun drawAnalysisText(canvas: Canvas, text: String, x: Number, y: Number, size: Number, color: String, bold: Boolean = false) {
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		paint.color = Color.parseColor(color)
		paint.textSize = dp(size).toFloat()
		paint.textAlign = Paint.Align.CENTER
		paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
		// Shift the baseline down so the text is vertically centred on y.
		canvas.drawText(text, dp(x).toFloat(), dp(y + size * 0.36).toFloat(), paint)
	}
	/**
	 * Looks a palace up by its number field, not by its position in the array. It returns the
	 * first match, or null when places is null or has no match.
	 */
	private fun analysisPlaceByNumber(result: PaipanResultData, number: Number): PaipanPlaceData? {
		for (place in resolveUTSValueIterator(result.places ?: UTSArray<PaipanPlaceData>())) {
			if (numberEquals(place.number, number)) {
				return place
			}
		}
		return null
	}

	/**
	 * Draws the whole palace onto a bitmap instead of using nested views. Each third of size and
	 * height is one cell. Palaces wider than 50 use text size 8, others 5: the 69-wide harm
	 * palaces get 8 and the 45-wide grid cells get 5.
	 */
	private fun createAnalysisPalace(place: PaipanPlaceData?, size: Number, height: Number, highlightField: String = "", highlightCurrent: Boolean = false): ImageView {
		val bitmap = Bitmap.createBitmap(dp(size), dp(height), Bitmap.Config.ARGB_8888);
		val canvas = Canvas(bitmap);
		val bgColor = if (place != null && !numberEquals(place.number, 5) && (place.isCurrentTianPanJiGong == true || place.isCurrentTianPan == true)) "#FFE7C3" else "#FFFFFF";
		canvas.drawColor(Color.parseColor(bgColor));
		val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.STROKE
			strokeWidth = dp(0.5).toFloat()
			color = Color.parseColor("#989898")
		}
		// The border is inset by one pixel on the right and bottom so its stroke stays inside the
		// bitmap.
		canvas.drawRect(0.0f, 0.0f, (dp(size) - 1.0).toFloat(), (dp(height) - 1.0).toFloat(), borderPaint);
		if (place != null) {
			val width = size / 3;
			val plateHeight = height / 3;
			val largePalace = size > 50;
			val textSize = if (largePalace) 8 else 5;
			if (!numberEquals(place.number, 5)) {
				val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					this.textSize = dp(if (largePalace) 25 else 17).toFloat()
					textAlign = Paint.Align.CENTER
					color = Color.parseColor(place.color ?: "#3D3D3D")
					alpha = 45
				}
				// A faint (alpha 45) palace name is drawn as a background mark for every palace
				// except the centre.
				canvas.drawText(place.name ?: "", dp(size / 2).toFloat(), dp(height / 2 + (if (largePalace) 9 else 6)).toFloat(), bgPaint);
			}
			// The marker cell turns the yiMa flag into "马" and the kongwang flag into "○"; either,
			// both or neither may appear.
			val topText = "${if (place.yiMa == true) "马" else ""}${if (place.isKongWang == true) "○" else ""}";
			val shenPanText = place.shenPan ?: "";
			val centerText = valueText(place.points);
			val yinGanText = place.yinGan ?: "";
			val tianPanText = if (numberEquals(place.number, 5)) "" else place.tianPan ?: "";
			val numberText = valueText(place.number);
			val renPanText = if (numberEquals(place.number, 5)) "" else place.renPan ?: "";
			val diPanText = "${place.diPanJiErGong ?: ""}${place.diPan ?: ""}";
			// 3x3 cell texts, row by row; index 5 is drawn separately below
			val texts = _uA(topText, shenPanText, centerText, yinGanText, tianPanText, "", numberText, renPanText, diPanText);
			val dark = "#3D3D3D";
			val red = "#F00C0C";
			val colors = _uA(
				dark,
				dark,
				dark,
				"#989898",
				dark,
				semanticColor(place.isTianPanJiXing == true || place.isTianPanJiGongJiXing == true, place.isTianPanRuMu == true || place.isTianPanJiGongRuMu == true),
				dark,
				if (place.isMenPo == true) red else dark,
				semanticColor(place.isDiPanJiXing == true || place.isDiPanJiErGongJiXing == true, place.isDiPanRuMu == true || place.isDiPanJiErGongRuMu == true, "#989898")
			);
			// Maps index to a cell centre: index 7 gives x = 1.5 * width and row 2, so y = 2.5 *
			// plateHeight.
			for (index in 0 until texts.size) {
				val x = (index % 3 + 0.5) * width
				val y = ((if (index < 3) 0 else if (index < 6) 1 else 2) + 0.5) * plateHeight
				// The heaven-pair cell (index 5) draws its two stems separately. For the centre
				// palace it instead falls through and draws the empty string at that index.
				if (index == 5 && !numberEquals(place.number, 5)) {
					val items = _uA(place.tianPanJiGong ?: "", place.tianPanQiYi ?: "");
					// When both stems exist they are pushed apart by 0.7 * textSize each way, e.g.
					// 5.6 either side at size 8. A single stem stays centred.
					val offset = if (items[0].length > 0 && items[1].length > 0) textSize * 0.7 else 0;
					val xs = _uA(x - offset, x + offset);
					val currentStems = _uA(place.isCurrentTianPanJiGong == true, place.isCurrentTianPan == true);
					val stemColors = _uA(
						semanticColor(place.isTianPanJiGongJiXing == true, place.isTianPanJiGongRuMu == true),
						semanticColor(place.isTianPanJiXing == true, place.isTianPanRuMu == true)
					);
					for (j in 0 until items.size) {
						if (items[j].length == 0) {
							continue
						}
						if (currentStems[j]) {
							val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
								style = Paint.Style.STROKE
								strokeWidth = dp(1).toFloat()
								color = Color.parseColor(red)
							}
							canvas.drawRect(dp(xs[j] - textSize * 0.7).toFloat(), dp(y - textSize * 0.75).toFloat(), dp(xs[j] + textSize * 0.7).toFloat(), dp(y + textSize * 0.75).toFloat(), redPaint);
						}
						drawAnalysisText(canvas, items[j], xs[j], y, textSize, if (currentStems[j]) red else stemColors[j]);
					}
					continue
				}
				// Only the palace whose number matches the current palace gets a red box, and only
				// on the cell chosen by highlightField: shenPan is index 1, tianPan index 4 and
				// renPan index 7.
				val highlighted = highlightCurrent && (highlightField == "shenPan" && index == 1 || highlightField == "tianPan" && index == 4 || highlightField == "renPan" && index == 7);
				if (highlighted) {
					val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
						style = Paint.Style.STROKE
						strokeWidth = dp(1).toFloat()
						color = Color.parseColor(red)
					}
					canvas.drawRect(dp(x - textSize * 0.7).toFloat(), dp(y - textSize * 0.75).toFloat(), dp(x + textSize * 0.7).toFloat(), dp(y + textSize * 0.75).toFloat(), highlightPaint);
				}
				drawAnalysisText(canvas, texts[index], x, y, textSize, if (highlighted) red else colors[index]);
			}
		}
		return ImageView(activity).apply {
			setImageBitmap(bitmap)
			scaleType = ImageView.ScaleType.FIT_XY
		}
	}

	/**
	 * A 135 x 57 header: two text rows for the solar and lunar dates above a 4-column table of
	 * labels, stems and branches. The column width 33.75 is 135 / 4, and 16.875 is the centre of
	 * the first column.
	 */
	private fun createAnalysisHeader(result: PaipanResultData): ImageView {
		val width = 135;
		val height = 57;
		val bitmap = Bitmap.createBitmap(dp(width), dp(height), Bitmap.Config.ARGB_8888);
		val canvas = Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.parseColor("#D8D8D8")
			strokeWidth = dp(0.5).toFloat()
		}
		val lines = _uA(11, 22, 31, 44);
		for (line in lines) {
			canvas.drawLine(0.0f, dp(line).toFloat(), dp(width).toFloat(), dp(line).toFloat(), linePaint);
		}
		for (i in 1 until 4) {
			canvas.drawLine(dp(33.75 * i).toFloat(), dp(22).toFloat(), dp(33.75 * i).toFloat(), dp(height).toFloat(), linePaint);
		}
		val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			textSize = dp(4).toFloat()
			color = Color.parseColor("#3D3D3D")
		}
		canvas.drawText("阳历  " + (result.solarDate ?: ""), dp(5).toFloat(), dp(8).toFloat(), textPaint);
		canvas.drawText("阴历  " + (result.lunarDate ?: ""), dp(5).toFloat(), dp(19).toFloat(), textPaint);
		val values = result.eightChar;
		val grid = _uA(
			_uA("年", "月", "日", "时"),
			_uA(values?.yearGan ?: "", values?.monthGan ?: "", values?.dayGan ?: "", values?.hourGan ?: ""),
			_uA(values?.yearZhi ?: "", values?.monthZhi ?: "", values?.dayZhi ?: "", values?.hourZhi ?: "")
		);
		val lineYs = _uA(26.5, 37.5, 50.5);
		for (y in 0 until grid.size) {
			for (x in 0 until 4) {
				// The day stem (row 1, column 2) always gets a red box and red text.
				if (y == 1 && x == 2) {
					val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
						style = Paint.Style.STROKE
						strokeWidth = dp(1).toFloat()
						color = Color.parseColor("#F00C0C")
					}
					val rectX = 16.875 + 33.75 * x
					canvas.drawRect(dp(rectX - 5).toFloat(), dp(33).toFloat(), dp(rectX + 5).toFloat(), dp(42).toFloat(), redPaint);
				}
				val value = grid[y][x];
				val textX = 16.875 + 33.75 * x;
				val textY = lineYs[y];
				val textSize = if (y == 0) 4 else 6;
				val color = if (y == 0) "#CFB77A" else if (y == 1 && x == 2) "#F00C0C" else "#3D3D3D";
				drawAnalysisText(canvas, value, textX, textY, textSize, color);
			}
		}
		return ImageView(activity).apply {
			setImageBitmap(bitmap)
			scaleType = ImageView.ScaleType.FIT_XY
		}
	}

    /**
     * Three 45-wide cells make the 135 width and three 46-high cells make the 138 height. Each
     * cell is highlighted only when its place number equals currentNumber.
     */
    private fun createAnalysisGrid(result: PaipanResultData, currentNumber: Number, highlightField: String = "", withHeader: Boolean = false): LinearLayout {
        val wrap = LinearLayout(activity)
        wrap.orientation = LinearLayout.VERTICAL
        val gridW = 135
        val gridH = 138
        if (withHeader) {
            wrap.addView(createAnalysisHeader(result), LinearLayout.LayoutParams(dp(gridW), dp(57)))
        }
        val grid = GridLayout(activity)
        grid.columnCount = 3
        grid.rowCount = 3
        grid.setBackgroundColor(Color.parseColor("#D8D8D8"))
        val places = result.places ?: UTSArray()
        val cellW = 45
        val cellH = 46
        // Palace indices in the order the 3x3 grid cells are filled
        val palaceOrder = _uA<Number>(3, 8, 1, 2, 4, 6, 7, 0, 5)
        for (index in palaceOrder) {
            // Indexes past the end of places give null, which draws an empty bordered cell.
            val place = if (index < places.length) places[index] else null
            val view = createAnalysisPalace(place, cellW, cellH, highlightField, numberEquals(place?.number, currentNumber))
            val params = GridLayout.LayoutParams()
            params.width = dp(cellW)
            params.height = dp(cellH)
            grid.addView(view, params)
        }
        wrap.addView(grid, LinearLayout.LayoutParams(dp(gridW), dp(gridH)))
        wrap.gravity = Gravity.CENTER_HORIZONTAL
        return wrap
    }

    /**
     * Five nodes at fixed positions, joined by generating and overcoming lines with a label at
     * each midpoint. A line turns red when its two ends are the day element and the palace
     * element, in either direction, so identical elements never mark a line.
     */
    private fun createRelationDiagram(dayElement: String, palaceElement: String): ImageView {
        val width = dp(180)
        val height = dp(177)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val names = _uA("木", "火", "土", "金", "水")
        val xs = _uA<Number>(86, 152, 134, 46, 18)
        val ys = _uA<Number>(18, 67, 134, 134, 67)
        // Element index pairs of the generating and overcoming cycles
        val generate: UTSArray<UTSArray<Number>> = _uA(_uA(0, 1), _uA(1, 2), _uA(2, 3), _uA(3, 4), _uA(4, 0))
        val overcome: UTSArray<UTSArray<Number>> = _uA(_uA(0, 2), _uA(2, 4), _uA(4, 1), _uA(1, 3), _uA(3, 0))
        fun drawRelation(pairs: UTSArray<UTSArray<Number>>, kind: String) {
            for (pair in resolveUTSValueIterator(pairs)) {
                var active = false
                if (names[pair[0]] == dayElement && names[pair[1]] == palaceElement) {
                    active = true
                } else if (names[pair[0]] == palaceElement && names[pair[1]] == dayElement) {
                    active = true
                }
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.parseColor(if (active) "#F00C0C" else "#A87755")
                paint.strokeWidth = dp(if (active) 1.5 else 0.7).toFloat()
                canvas.drawLine(dp(xs[pair[0]]).toFloat(), dp(ys[pair[0]]).toFloat(), dp(xs[pair[1]]).toFloat(), dp(ys[pair[1]]).toFloat(), paint)
                drawAnalysisText(canvas, kind, (xs[pair[0]] + xs[pair[1]]) / 2, (ys[pair[0]] + ys[pair[1]]) / 2, 7, if (active) "#F00C0C" else "#666666")
            }
        }
        drawRelation(generate, "生")
        drawRelation(overcome, "克")
        // Circles are drawn after the lines so they cover the line ends at each node.
        val colors = _uA("#46D771", "#F53E3E", "#E69A1A", "#F8BF5E", "#A2C6FB")
        names.forEachIndexed { index, name ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.parseColor(colors[index])
            canvas.drawCircle(dp(xs[index]).toFloat(), dp(ys[index]).toFloat(), dp(18).toFloat(), paint)
            drawAnalysisText(canvas, name, xs[index], ys[index], 13, "#3D3D3D", true)
        }
        val image = ImageView(activity)
        image.setImageBitmap(bitmap)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        return image
    }

    /**
     * The active tab uses larger, darker, bold text on a white pill; clicking stores the key and
     * re-renders at the current scroll offset.
     */
    private fun makeAnalysisScoreTab(text: String, key: String): FrameLayout {
        val active = analysisScoreKey == key
        val wrap = FrameLayout(activity)
        val label = makeText(text, if (active) 18 else 14, if (active) "#090909" else "#989898", active)
        label.gravity = Gravity.CENTER
        label.background = if (active) panelBackground("#FFFFFF", 13) else null
        val params = FrameLayout.LayoutParams(dp(61), dp(26))
        params.gravity = Gravity.CENTER
        wrap.addView(label, params)
        wrap.isClickable = true
        wrap.contentDescription = "${text}${if (active) "，已选中" else ""}"
        wrap.setOnClickListener {
            analysisScoreKey = key
            rerenderResultAtCurrentScroll()
        }
        return wrap
    }

    /**
     * The labels and keys are parallel arrays; the index ties each label to its key.
     */
    private fun addAnalysisScoreTabs(card: LinearLayout) {
        val tabs = LinearLayout(activity)
        tabs.orientation = LinearLayout.HORIZONTAL
        tabs.setPadding(dp(8), 0, dp(8), 0)
        tabs.background = panelBackground("#F6F3F3", 17)
        val labels = _uA("天时", "地利", "人和", "神助")
        val keys = _uA("tianShi", "diLi", "renHe", "shenZhu")
        labels.forEachIndexed { index, label ->
            tabs.addView(makeAnalysisScoreTab(label, keys[index]), LinearLayout.LayoutParams(0, dp(34), 1f))
        }
        card.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(34)))
    }

    /**
     * The header and score rows give their label column weight 1.18 and each score column weight
     * 1, with identical dividers, so the two rows' columns line up.
     */
    private fun addAnalysisSummary(column: LinearLayout, analysis: PaipanAnalysisData) {
        val card = analysisCard()
        val title = LinearLayout(activity)
        title.orientation = LinearLayout.HORIZONTAL
        title.addView(makeText("我的分数：", 18, "#3D3D3D", true))
        title.addView(makeText("${valueText(analysis.scores?.total)}分", 18, "#34AC58", true))
        card.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)))
        val table = LinearLayout(activity)
        table.orientation = LinearLayout.VERTICAL
        table.background = borderedBackground("#FFFFFF", "#989898", 0)
        val factorRow = LinearLayout(activity)
        factorRow.orientation = LinearLayout.HORIZONTAL
        val factor = makeText("成事因素", 15, "#E8AB7F", true)
        factor.gravity = Gravity.CENTER
        factorRow.addView(factor, LinearLayout.LayoutParams(0, dp(60), 1.18f))
        val scores = analysisScores(analysis)
        for (item in resolveUTSValueIterator(scores)) {
            val divider = View(activity)
            divider.setBackgroundColor(Color.parseColor("#989898"))
            factorRow.addView(divider, LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT))
            val cell = LinearLayout(activity)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER
            val name = makeText(item.name ?: "", 15, "#E8AB7F", true)
            name.gravity = Gravity.CENTER
            val detail = makeText(item.represents ?: "", 10, "#989898")
            detail.gravity = Gravity.CENTER
            cell.addView(name)
            cell.addView(detail)
            factorRow.addView(cell, LinearLayout.LayoutParams(0, dp(60), 1f))
        }
        table.addView(factorRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)))
        val divider = View(activity)
        divider.setBackgroundColor(Color.parseColor("#989898"))
        table.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        val scoreRow = LinearLayout(activity)
        scoreRow.orientation = LinearLayout.HORIZONTAL
        val label = makeText("得分", 15, "#3D3D3D", true)
        label.gravity = Gravity.CENTER
        scoreRow.addView(label, LinearLayout.LayoutParams(0, dp(53), 1.18f))
        for (item in resolveUTSValueIterator(scores)) {
            val divider = View(activity)
            divider.setBackgroundColor(Color.parseColor("#989898"))
            scoreRow.addView(divider, LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT))
            // Positive scores are green and all others red. scoreText gets the same null-as-0
            // value.
            val scoreValue = makeText(scoreText(item.score ?: 0), 18, if ((item.score ?: 0) > 0) "#34AC58" else "#F00C0C", true)
            scoreValue.gravity = Gravity.CENTER
            scoreRow.addView(scoreValue, LinearLayout.LayoutParams(0, dp(53), 1f))
        }
        table.addView(scoreRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(53)))
        card.addView(table, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(114)))
        column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(167)))
    }

	/**
	 * The sentence adds "看值符，" only when the day stem is 甲, then names the direction and full name
	 * of the current palace.
	 */
	private fun addAnalysisEnvironment(column: LinearLayout, result: PaipanResultData, analysis: PaipanAnalysisData) {
		val card = analysisCard()
		addAnalysisSectionTitle(card, "一、我的环境")
		val currentPalace = analysis.currentPalace
		val dayGan = result.eightChar?.dayGan ?: ""
		val prefix = "日干为“" + dayGan + "”，" + (if (dayGan == "甲") "看值符，" else "") + "落"
		val palaceText = prefix + (currentPalace?.direction ?: "") + (currentPalace?.fullName ?: "")
		card.addView(makeText(palaceText, 15, "#3D3D3D", true))
		addVerticalSpace(card, 12)

		val grid = createAnalysisGrid(result, currentPalace?.number ?: 0)
		val gridParams = LinearLayout.LayoutParams(dp(135), dp(138))
		gridParams.gravity = Gravity.CENTER_HORIZONTAL
		card.addView(grid, gridParams)

		column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(229)))
	}

	/**
	 * Two stems side by side over a coloured element band. A stem equal to activeGan uses
	 * activeGanColor, and a dark gradient fades down over the top dp(15) of the band.
	 */
	private fun makeElementChip(gans: UTSArray<String>, ganColors: UTSArray<String>, activeGan: String, activeGanColor: String, element: String, bottomColor: String): LinearLayout {
		val column = LinearLayout(activity)
		column.orientation = LinearLayout.VERTICAL

		val pairRow = LinearLayout(activity)
		pairRow.orientation = LinearLayout.HORIZONTAL
		for (index in 0 until gans.length.toInt()) {
			val gan = makeText(gans[index], 15, if (gans[index] == activeGan) activeGanColor else "#3D3D3D", true)
			gan.gravity = Gravity.CENTER
			gan.setBackgroundColor(Color.parseColor(ganColors[index]))
			pairRow.addView(gan, LinearLayout.LayoutParams(0, dp(31), 1f))
		}
		column.addView(pairRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31)))

		val bottom = FrameLayout(activity)
		bottom.setBackgroundColor(Color.parseColor(bottomColor))

		val shadow = View(activity)
		shadow.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(77, 0, 0, 0), Color.argb(0, 0, 0, 0)))
		bottom.addView(shadow, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(15)))

		val label = makeText(element, 15, "#FFFFFF", true)
		label.gravity = Gravity.CENTER
		bottom.addView(label, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31)))
		column.addView(bottom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31)))

		return column
	}

	/**
	 * All colour and stem arrays are parallel and indexed by element position. The matching
	 * element is wrapped in a padded frame with a fading background and takes 71 x 77 instead of
	 * 56 x 62.
	 */
	private fun createFiveElementStrip(activeElement: String, activeGan: String): LinearLayout {
		val row = LinearLayout(activity)
		row.orientation = LinearLayout.HORIZONTAL
		row.gravity = Gravity.CENTER_VERTICAL
		row.clipChildren = false
		row.clipToPadding = false

		val elements = _uA("木", "火", "土", "金", "水")
		val gans = _uA(_uA("甲", "乙"), _uA("丙", "丁"), _uA("戊", "己"), _uA("庚", "辛"), _uA("壬", "癸"))
		val ganColors = _uA(_uA("#34AC58", "#3DC165"), _uA("#F00C0C", "#EF5656"), _uA("#B87504", "#DB8D09"), _uA("#F8BF5E", "#FFD182"), _uA("#1569E8", "#6BA6FF"))
		val activeTextColors = _uA("#CAFFDA", "#F7CFCF", "#FFD182", "#FFFFFF", "#B4D0FA")
		val bottomColors = _uA("#34AC58", "#F00C0C", "#B87504", "#F8BF5E", "#1569E8")
		val activeBackgroundColors = _uA("#2A8B47", "#B80909", "#7C520A", "#C5984A", "#1052B5")
		val activeBackgroundEndColors = _uA(Color.argb(0, 42, 139, 71), Color.argb(0, 184, 9, 9), Color.argb(0, 88, 56, 3), Color.argb(0, 197, 152, 74), Color.argb(0, 16, 82, 181))

		for (index in 0 until elements.length.toInt()) {
			if (elements[index] == activeElement) {
				// The active element is wrapped in a larger frame with a fading background
				val activeWrap = FrameLayout(activity)
				activeWrap.setPadding(dp(4), dp(5), dp(3), dp(10))
				activeWrap.background = verticalGradientBackground(activeBackgroundColors[index], activeBackgroundEndColors[index].toInt(), 4)
				activeWrap.addView(makeElementChip(gans[index], ganColors[index], activeGan, activeTextColors[index], elements[index], bottomColors[index]), FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
				row.addView(activeWrap, LinearLayout.LayoutParams(dp(71), dp(77)))
			} else {
				row.addView(makeElementChip(gans[index], ganColors[index], activeGan, activeTextColors[index], elements[index], bottomColors[index]), LinearLayout.LayoutParams(dp(56), dp(62)))
			}
		}

		return row
	}

	/**
	 * Nine cells in row order, built from four parallel arrays. A cell is tinted green when its
	 * number equals currentNumber, and dp(1) margins leave the pink grid background showing as
	 * lines.
	 */
	private fun createEnvironmentElementGrid(currentNumber: Number): GridLayout {
		val grid = GridLayout(activity)
		grid.columnCount = 3
		grid.rowCount = 3
		grid.setBackgroundColor(Color.parseColor("#E8C0C0"))

		val numbers = _uA(4, 9, 2, 3, 5, 7, 8, 1, 6)
		val orders = _uA("巽", "离", "坤", "震", "中", "兑", "艮", "坎", "乾")
		val elements = _uA("木", "火", "土", "木", "土", "金", "土", "水", "金")
		val elementColors = _uA("#34AC58", "#F00C0C", "#B87504", "#34AC58", "#B87504", "#DB8D09", "#B87504", "#1569E8", "#DB8D09")

		for (index in 0 until numbers.length.toInt()) {
			val cell = makeText(orders[index] + "\n" + elements[index], 13, elementColors[index], true)
			cell.gravity = Gravity.CENTER
			cell.setBackgroundColor(Color.parseColor(if (numberEquals(numbers[index], currentNumber)) "#CCEDD6" else "#FFFFFF"))
			val params = GridLayout.LayoutParams()
			params.width = dp(60)
			params.height = dp(51)
			params.setMargins(0, 0, if (index % 3 < 2) dp(1) else 0, if (index < 6) dp(1) else 0)
			grid.addView(cell, params)
		}

		return grid
	}

	/**
	 * The diLi tab has its own element-based layout and returns early. The other tabs only set a
	 * title, a subtitle and the field to box, then draw the palace grid with the date header.
	 */
	private fun addAnalysisDetails(column: LinearLayout, result: PaipanResultData, analysis: PaipanAnalysisData) {
		val card = analysisCard()
		addAnalysisSectionTitle(card, "二、得分细则")
		addVerticalSpace(card, 16)
		addAnalysisScoreTabs(card)
		addVerticalSpace(card, 6)

		val item = activeAnalysisScore(analysis)
		var title = ""
		var subtitle = ""
		// tianShi and unknown keys keep this default and box the tianPan cell.
		var highlightField = "tianPan"
		if (analysisScoreKey == "diLi") {
			card.clipChildren = false
			card.clipToPadding = false

			card.addView(makeText("我的五行：日干" + (analysis.currentPalace?.dayGan ?: "") + "属“" + (item.dayGanWuXing ?: "") + "”", 15, "#3D3D3D"))
			addVerticalSpace(card, 12)

			val dayGanStripParams = LinearLayout.LayoutParams(dp(295), dp(77))
			dayGanStripParams.gravity = Gravity.CENTER_HORIZONTAL
			card.addView(createFiveElementStrip(item.dayGanWuXing ?: "", analysis.currentPalace?.dayGan ?: ""), dayGanStripParams)
			addVerticalSpace(card, 8)

			card.addView(makeText("环境五行：落宫“" + (analysis.currentPalace?.name ?: "") + "”属“" + (item.palaceWuXing ?: "") + "”", 15, "#3D3D3D"))
			addVerticalSpace(card, 12)

			val gridParams = LinearLayout.LayoutParams(dp(180), dp(153))
			gridParams.gravity = Gravity.CENTER_HORIZONTAL
			card.addView(createEnvironmentElementGrid(analysis.currentPalace?.number ?: 0), gridParams)
			addVerticalSpace(card, 12)

			card.addView(makeText("我的五行和环境五行生克关系：" + analysisRelationCopy(item) + "，" + scoreText(item.score ?: 0), 15, "#3D3D3D"))

			val relationParams = LinearLayout.LayoutParams(dp(180), dp(177))
			relationParams.gravity = Gravity.CENTER_HORIZONTAL
			card.addView(createRelationDiagram(item.dayGanWuXing ?: "", item.palaceWuXing ?: ""), relationParams)

			column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
			return
		} else if (analysisScoreKey == "renHe") {
			title = "人和八门：" + (item.men ?: "") + "*" + (item.level ?: "") + " " + scoreText(item.score ?: 0)
			subtitle = "人和八门——做好事情的选择"
			highlightField = "renPan"
		} else if (analysisScoreKey == "shenZhu") {
			title = "八神：" + (item.shen ?: "") + "*" + (item.level ?: "") + " " + scoreText(item.score ?: 0)
			subtitle = "神助八神——把握不确定因素"
			highlightField = "shenPan"
		} else {
			title = "天时九星：" + (item.xing ?: "") + "*" + (item.level ?: "") + " " + scoreText(item.score ?: 0)
			subtitle = "天时九星——把握人生的机运"
		}

		card.addView(makeText(title, 15, "#3D3D3D"))
		card.addView(makeText(subtitle, 11, "#989898"))

		val detailGridParams = LinearLayout.LayoutParams(dp(135), dp(195))
		detailGridParams.gravity = Gravity.CENTER_HORIZONTAL
		card.addView(createAnalysisGrid(result, analysis.currentPalace?.number ?: 0, highlightField, true), detailGridParams)
		column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
	}

    /**
     * Unknown keys get near-black; createHarmBadge and the badge captions share this mapping, so a
     * badge and its caption always match.
     */
    private fun harmColor(key: String): String {
        if ((key == "menPo")) {
            return "#F00C0C";
        }
        if ((key == "ruMu")) {
            return "#34AC58";
        }
        if ((key == "jiXing")) {
            return "#846AD4";
        }
        return "#090909";
    }
    /**
     * A null total counts as 0. For example 5 falls in the 4~6 band, and 0 gives the "no harms"
     * text.
     */
    private fun analysisHarmMeaning(analysis: PaipanAnalysisData): String {
        val total = (analysis.fourHarms?.total ?: 0);
        if ((total >= 7)) {
            return "7个及以上：寓意重大挫折，停滞困顿";
        }
        if ((total >= 4)) {
            return "4~6个：寓意阻力明显，事倍功半";
        }
        if ((total >= 1)) {
            return "1~3个：寓意能量阻滞，小波折多";
        }
        return "本盘暂无四害";
    }
    // 四害中心的色球圆形
    private fun createHarmBadge(item: PaipanAnalysisHarmItemData): ImageView {
        val bitmap = Bitmap.createBitmap(dp(61), dp(61), Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bitmap);
        val key = (item.key ?: "");
        val color = Color.parseColor(harmColor(key));
        val outer = Paint(Paint.ANTI_ALIAS_FLAG);
        outer.setStyle(Paint.Style.STROKE);
        outer.setStrokeWidth(dp(2).toFloat());
        outer.setColor(color);
        canvas.drawCircle(dp(30.5).toFloat(), dp(30.5).toFloat(), dp(26.5).toFloat(), outer);
        val mid = Paint(Paint.ANTI_ALIAS_FLAG);
        mid.setStyle(Paint.Style.STROKE);
        mid.setStrokeWidth(dp(1).toFloat());
        mid.setColor(color);
        canvas.drawCircle(dp(30.5).toFloat(), dp(30.5).toFloat(), dp(20).toFloat(), mid);
        val white = Paint(Paint.ANTI_ALIAS_FLAG);
        white.setStyle(Paint.Style.FILL);
        white.setColor(Color.WHITE);
        canvas.drawRect(dp(7.5).toFloat(), dp(20.5).toFloat(), dp(53.5).toFloat(), dp(40.5).toFloat(), white);
        drawAnalysisText(canvas, item.name ?: "", 30.5, 30.5, 15, harmColor(key));
        val image = ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        return image;
    }
    private fun makeHarmMeaning(text: String): TextView {
        val view = makeText(text, 11, "#989898");
        // 文字自上而下由灰色渐变为白色
        view.getPaint().setShader(LinearGradient(0f, 0f, 0f, dp(36).toFloat(), Color.parseColor("#989898"), Color.parseColor("#FFFFFF"), Shader.TileMode.CLAMP));
        return view;
    }
    /**
     * Draws a small title, then the harm's palaces in rows of three, or "无" when the list is null
     * or empty. Each palace is found by number, so an unknown number draws an empty cell.
     */
    private fun addHarmPalaces(card: LinearLayout, item: PaipanAnalysisHarmItemData, result: PaipanResultData) {
        val titleLayout = FrameLayout(activity);
        val line = View(activity);
        line.setBackgroundColor(Color.parseColor("#E8D7C3"));
        val lineLayout = FrameLayout.LayoutParams(dp(34), dp(5));
        lineLayout.gravity = Gravity.START or Gravity.BOTTOM;
        titleLayout.addView(line, lineLayout);
        val title = makeText(item.name ?: "", 10, "#3D3D3D");
        title.setGravity(Gravity.START or Gravity.TOP);
        titleLayout.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(titleLayout, LinearLayout.LayoutParams(dp(34), dp(16)));

        val palaces = (item.palaces ?: UTSArray<PaipanAnalysisHarmPalaceData>());
        if (numberEquals(palaces.length, 0)) {
            card.addView(makeText("无", 10, "#AAAAAA"));
            return;
        }
        var start: Number = 0;
        while (start < palaces.length) {
            val row = LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // end is capped at the list length: with 4 palaces the rows cover indexes 0 to 2 and
            // then just 3.
            var end: Number = start + 3;
            if ((end > palaces.length)) { end = palaces.length; };
            var index: Number = start;
            while (index < end) {
                val place = analysisPlaceByNumber(result, palaces[index].number ?: 0);
                val palaceLayout = LinearLayout.LayoutParams(dp(69), dp(64));
                palaceLayout.setMargins(0, dp(3), dp(7), 0);
                row.addView(createAnalysisPalace(place, 69, 64), palaceLayout);
                index++;
            }
            // 不足三宫时保留循环高度，补齐与宫位宽度完全一致的同高占位块
            while (end < (start + 3)) {
                val placeholder = View(activity);
                // The placeholder is dp(76) wide, the dp(69) palace plus its dp(7) right margin. A
                // short row therefore matches a full one, e.g. one palace plus two placeholders.
                row.addView(placeholder, LinearLayout.LayoutParams(dp(76), dp(64)));
                end++;
            }
            card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(67)));
            start = start + 3;
        }
    }
    /**
     * Layout order is title with total, type heading, one badge per harm item, each item's palace
     * rows, the meaning heading and text, and finally a button that calls onTutorial with 2.
     */
    private fun addAnalysisHarms(column: LinearLayout, result: PaipanResultData, analysis: PaipanAnalysisData) {
        val card = analysisCard();
        // 总卡片左侧有 5dp 的橙色指示条，仅作用于“我的四害”标题行
        val titleRow = LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        val marker = View(activity);
        marker.setBackgroundColor(Color.parseColor("#EE9658"));
        titleRow.addView(marker, LinearLayout.LayoutParams(dp(5), dp(21)));
        val titleText = makeText("我的四害：", 18, "#3D3D3D", true);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        val titleTextLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(28));
        titleTextLayout.setMargins(dp(5), 0, 0, 0);
        titleRow.addView(titleText, titleTextLayout);
        val total = makeText(valueText(analysis.fourHarms?.total) + "个", 18, "#F00C0C", true);
        total.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(total, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(28)));
        card.addView(titleRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)));
        // 四害类型标题，底部带分隔线
        val typeTitle = FrameLayout(activity);
        typeTitle.addView(makeText("四害类型", 15, "#3D3D3D"), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        val typeLine = View(activity);
        typeLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
        val typeLineLayout = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(1));
        typeLineLayout.gravity = Gravity.BOTTOM;
        typeTitle.addView(typeLine, typeLineLayout);
        card.addView(typeTitle, LinearLayout.LayoutParams(dp(175), dp(30)));
        val items = (analysis.fourHarms?.items ?: UTSArray<PaipanAnalysisHarmItemData>());
        val badgeRow = LinearLayout(activity);
        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
        for (item in resolveUTSValueIterator(items)) {
            val cell = LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(createHarmBadge(item), LinearLayout.LayoutParams(dp(61), dp(61)));
            cell.addView(makeText(item.descriptionText ?: "", 13, harmColor(item.key ?: "")).apply { setGravity(Gravity.CENTER); }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
            badgeRow.addView(cell, LinearLayout.LayoutParams(0, dp(88), 1.0f));
        }
        card.addView(badgeRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(88)));
        // 每个四害下方按每行三宫绘制其宫位；无宫位时显示“无”
        for (item in resolveUTSValueIterator(items)) {
            addVerticalSpace(card, 6)
            addHarmPalaces(card, item, result)
        }
        addVerticalSpace(card, 10);
        val harmTitle = FrameLayout(activity);
        harmTitle.addView(makeText("四害寓意", 15, "#3D3D3D"), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        val harmLine = View(activity);
        harmLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
        val harmLineLayout = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(1));
        harmLineLayout.gravity = Gravity.BOTTOM;
        harmTitle.addView(harmLine, harmLineLayout);
        card.addView(harmTitle, LinearLayout.LayoutParams(dp(175), dp(28)));
        card.addView(makeHarmMeaning(analysisHarmMeaning(analysis)), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36)));
        val tutorial = makeButton("详细分析内容见体验课讲解  ›", "#F00C0C");
        tutorial.setContentDescription("详细分析内容见体验课讲解");
        tutorial.setOnClickListener { options.onTutorial?.invoke(2) }
        card.addView(tutorial, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        column.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Sections appear in a fixed order with 10-unit gaps. renderResult calls this only when
     * analysis is non-null, and the elvis return covers any other caller.
     */
    private fun renderAnalysisResult(column: LinearLayout, result: PaipanResultData) {
        val analysis = result.analysis ?: return;
        addAnalysisSummary(column, analysis);
        addVerticalSpace(column, 10);
        addAnalysisEnvironment(column, result, analysis);
        addVerticalSpace(column, 10);
        addAnalysisDetails(column, result, analysis);
        addVerticalSpace(column, 10);
        addAnalysisHarms(column, result, analysis);
    }

    /**
     * Builds the date form. Its date button opens the picker matching calendarType, and its submit
     * button routes the selection to onLunarSubmit or onSubmit.
     */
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
        calendarTabs.addView(solarBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        val lunarBtn = makeCalendarTypeButton("农历", "lunar")
        calendarTabs.addView(lunarBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        formCard.addView(calendarTabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)))
        addVerticalSpace(formCard, 10)
        val dateLabel = makeText("日期", 13, "#333333", true)
        formCard.addView(dateLabel)
        addVerticalSpace(formCard, 5)
        // Shows the chosen date in the active calendar's format, or a prompt until a dialog has
        // been confirmed.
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
        submitButton.setBackground(panelBackground(if (options.type == "xuantian") { "#007E80" } else { "#B49570" }, 6))
        // Submit is refused with a toast until a date has been confirmed in the current calendar
        // type.
        submitButton.setOnClickListener {
            if (!hasSelectedDate) {
                Toast.makeText(activity, "请先选择日期", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (calendarType == "lunar") {
                // The !! holds here because hasSelectedDate can only be true in lunar mode after a
                // confirmed lunar dialog, and that dialog opens only when the table has years.
                val year = lunarCalendar!!.years[selectedLunarYearIndex]
                val month = year.months[selectedLunarMonthIndex]
                // Passes the table's year and month values, not the wheel indexes, together with
                // the 1-based day and the hour and minute.
                options.onLunarSubmit?.invoke(year.value, month.value, selectedLunarDay, selectedHour, selectedMinute)
            } else {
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
        val scrollView = ScrollView(activity)
        scrollView.addView(column)
        body.addView(scrollView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * A transparent WebView shows an animated image at dp(150) square. It is stored so the next
     * render() or dispose() can destroy it.
     */
    private fun renderLoading() {
        val wrapper = LinearLayout(activity)
        wrapper.setOrientation(LinearLayout.VERTICAL)
        wrapper.setGravity(Gravity.CENTER)
        val loadingView = WebView(activity)
        loadingView.setBackgroundColor(Color.TRANSPARENT)
        loadingView.setVerticalScrollBarEnabled(false)
        loadingView.setHorizontalScrollBarEnabled(false)
        loadingView.getSettings().setLoadWithOverviewMode(true)
        loadingView.getSettings().setUseWideViewPort(true)
        loadingView.loadDataWithBaseURL("https://assets.example/", "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{width:100%;height:100%;margin:0;background:transparent;overflow:hidden}body{display:flex;align-items:center;justify-content:center}img{width:100%;height:100%;object-fit:contain}</style></head><body><img src=\"https://assets.example/static/img/paipan_loading.gif\"></body></html>", "text/html", "UTF-8", null)
        loadingWebView = loadingView
        wrapper.addView(loadingView, LinearLayout.LayoutParams(dp(150), dp(150)))
        addVerticalSpace(wrapper, 10)
        val hint = makeText("生成中...", 14, "#FFFFFF", true)
        hint.setGravity(Gravity.CENTER)
        wrapper.addView(hint)
        body.addView(wrapper, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Shows state.errorMessage, or a generic message when it is null. Retry only invokes onRetry,
     * and a new state must arrive through update().
     */
    private fun renderError() {
        val column = LinearLayout(activity)
        column.setOrientation(LinearLayout.VERTICAL)
        column.setGravity(Gravity.CENTER)
        column.setPadding(dp(24), dp(24), dp(24), dp(24))
        val title = makeText("排盘结果加载失败", 17, "#FFFFFF", true)
        title.setGravity(Gravity.CENTER)
        column.addView(title)
        addVerticalSpace(column, 10)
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

    /**
     * A parse failure turns the state into "error", keeping resultDate, and draws the error view
     * directly. The body was already cleared by render().
     */
    private fun renderResult() {
        val result: PaipanResultData? = try {
            JSON.parse<PaipanResultData>(state.resultJson ?: "", PaipanPanelControllerRenderResultParseType())
        } catch (e: Throwable) {
            null
        }
        if (result == null) {
            state = PaipanPanelStateOptions(status = "error", resultDate = state.resultDate, errorMessage = "排盘结果解析失败")
            renderError()
            return
        }
        val scrollView = ScrollView(activity)
        resultScrollView = scrollView
        val column = LinearLayout(activity)
        column.setOrientation(LinearLayout.VERTICAL)
        column.setPadding(dp(10), dp(10), dp(10), dp(18))
        // The basic/analysis tabs appear only for "qimen" results that contain analysis. Analysis
        // mode returns early and skips the basic table.
        if (options.type == "qimen" && result.analysis != null) {
            addResultModeTabs(column)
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
        // The table width is the panel width minus the column's side padding. leftWidth splits
        // what is left after two gap widths by three with integer division, and the last column
        // takes the remainder: with 301 and a gap term of 2, the widths are 99, 99 and 101.
        val tableWidth = panelWidth - dp(20)
        val leftWidth = (tableWidth - dp(2)) / 3
        // Palace order for the 3x3 grid, read row by row
        val palaceOrder = _uA(3, 8, 1, 2, 4, 6, 7, 0, 5)
        val places = result.places ?: _uA<PaipanPlaceData>()
        var i: Number = 0
        while (i < palaceOrder.length) {
            val index = palaceOrder[i]
            // The last column takes the remaining width so the rows fill the table exactly
            table.addView(createPalace(if (index < places.length) { places[index] } else { null }, if (numberEquals(i % 3, 2)) { tableWidth - leftWidth * 2 - dp(2) } else { leftWidth }, i))
            i++
        }
        // The height covers three dp(100) rows plus the two dp(1) row margins set in createPalace.
        column.addView(table, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(302)))
        scrollView.addView(column)
        body.addView(scrollView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Every state change rebuilds the body from scratch. The old loading WebView is removed before
     * it is destroyed, and resultScrollView is cleared so only renderResult can set it again.
     */
    private fun render() {
        val oldLoadingWebView = loadingWebView
        loadingWebView = null
        resultScrollView = null
        body.removeAllViews()
        oldLoadingWebView?.destroy()
        val isEntry = state.status == "entry"
        titleIcon.setContentDescription(
            if (isEntry) {
                (options.title ?: "排盘工具")
            } else {
                (if (options.type == "xuantian") { "三明排盘结果" } else { "传统排盘结果" })
            }
        )
        // On the entry screen the leading button collapses the panel; elsewhere it shows a back
        // arrow that handleLeadingAction maps to onBack.
        leadingButton.setImageBitmap(panelIcon(if (isEntry) { PANEL_ICON_COLLAPSE } else { PANEL_ICON_BACK }, "#47615C"))
        leadingButton.setContentDescription(if (isEntry) { "收起排盘面板" } else { "返回日期选择" })
        // Any status other than loading, success or error, including unknown values, renders the
        // entry form.
        when (state.status) {
            "loading" -> renderLoading()
            "success" -> renderResult()
            "error" -> renderError()
            else -> renderEntry()
        }
    }

  /**
   * Replaces the whole state and re-renders. Calls that arrive while the activity is finishing or
   * destroyed are ignored.
   */
  open fun update(state: PaipanPanelStateOptions) {
    if (activity.isFinishing || activity.isDestroyed) {
      return
    }
    this.state = state
    render()
  }

  /**
   * The panel is detached from any current parent (such as the overlay) first, because a view can
   * have only one parent, and then added to root at the top-left of its frame.
   */
  private fun addPanelToRoot() {
    removeFromParent(panel)
    val params = FrameLayout.LayoutParams(panelWidth, panelHeight)
    params.gravity = Gravity.TOP or Gravity.START
    root.addView(panel, params)
    panel.bringToFront()
  }

  /**
   * Replaces any existing overlay. The panel's x/y are captured before re-parenting and put back
   * afterwards, so it stays where it was. A click on the dim layer minimizes the panel; dimAlpha 0
   * lets a later animation fade the dim in.
   */
  private fun attachOverlay(dimAlpha: Number) {
    removeFromParent(paipanPanelOverlay)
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

  /**
   * The right-most x that keeps the full panel inside the safe area. It never drops below the left
   * bound: with width 1000, no insets, margin 36 and panelWidth 1008, this gives max(36, -44) =
   * 36.
   */
  private fun fullMaximumX(width: Int): Number {
    val insets = safeInsets(root)
    return Math.max(insets.left + margin, width - insets.right - panelWidth - margin)
  }

  /**
   * The same idea vertically, but it keeps the larger bottom gap below the panel.
   */
  private fun fullMaximumY(height: Int): Number {
    val insets = safeInsets(root)
    return Math.max(insets.top + margin, height - insets.bottom - panelHeight - bottom)
  }

  /**
   * Uses the scaled size because the pivot is set to 0,0 in present, so a scaled panel occupies x
   * to x + panelWidth * miniScale.
   */
  private fun miniBounds(): PaipanMiniBounds {
    val insets = safeInsets(root)
    val minX = insets.left + margin;
    val minY = insets.top + margin;
    return PaipanMiniBounds(minX = minX,
      minY = minY,
      maxX = Math.max(minX, root.getWidth() - insets.right - panelWidth * miniScale - margin),
      maxY = Math.max(minY, root.getHeight() - insets.bottom - panelHeight * miniScale - margin))
  }

  /**
   * Clamps the requested point into the mini bounds and stores it as a 0..1 fraction of the free
   * range, so the position can be rebuilt after a resize. A ratio is updated only when its range
   * is positive, which avoids dividing by zero.
   */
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
    if (bounds.maxX > bounds.minX) {
      paipanMiniRatioX = (nx - bounds.minX) / (bounds.maxX - bounds.minX)
    }
    if (bounds.maxY > bounds.minY) {
      paipanMiniRatioY = (ny - bounds.minY) / (bounds.maxY - bounds.minY)
    }
    paipanMiniPositionSaved = true
  }

  /**
   * Does nothing before root has been measured. With no saved ratio, x is the left bound and y is
   * maxY - bottom + margin, but never above minY.
   */
  private fun moveMiniToSavedPosition(animate: Boolean) {
    val width = root.getWidth()
    val height = root.getHeight()
    if (width <= 0 || height <= 0) {
      return
    }
    val bounds = miniBounds()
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

  /**
   * The top-left pivot makes scaling shrink toward the panel's corner, which the mini bounds
   * assume. In portrait the panel starts centred horizontally, in landscape at the right limit,
   * and in both at the lowest allowed y.
   */
  open fun present(startMini: Boolean, animate: Boolean) {
    panel.setPivotX(0f)
    panel.setPivotY(0f)
    val width = if (root.getWidth() > 0) root.getWidth() else activity.getResources().getDisplayMetrics().widthPixels;
    val height = if (root.getHeight() > 0) root.getHeight() else activity.getResources().getDisplayMetrics().heightPixels;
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
      // An animated appearance starts with the dim layer transparent so playAppearAnimation can
      // fade it in.
      attachOverlay(if (animate) 0 else 1)
      if (animate) {
        playAppearAnimation()
      }
    }
  }

  /**
   * Recomputes the panel size capped at dp(336) x dp(432) within the safe area. It re-renders only
   * when the width changed, because the result table's column widths depend on panelWidth. It then
   * either re-places the mini view or clamps the full panel back on screen.
   */
  open fun relayoutAfterConfiguration() {
    val width = if (root.getWidth() > 0) root.getWidth() else activity.getResources().getDisplayMetrics().widthPixels;
    val height = if (root.getHeight() > 0) root.getHeight() else activity.getResources().getDisplayMetrics().heightPixels;
    if (width <= 0 || height <= 0) {
      return
    }
    val insets = safeInsets(root)
    val nextWidth = Math.max(0, Math.min(dp(336), width - insets.left - insets.right - margin * 2)).toInt();
    val nextHeight = Math.max(0, Math.min(dp(432), height - insets.top - insets.bottom - margin - bottom)).toInt();
    val changed = nextWidth != panelWidth;
    panelWidth = nextWidth
    panelHeight = nextHeight
    val params = FrameLayout.LayoutParams(nextWidth, nextHeight)
    params.gravity = Gravity.TOP or Gravity.START
    panel.setLayoutParams(params)
    if (changed) {
      render()
    }
    if (isMini) {
      moveMiniToSavedPosition(false)
      panel.bringToFront()
    } else {
      val minX = insets.left + margin;
      val minY = insets.top + margin;
      val x = Math.max(minX, Math.min(panel.getX(), fullMaximumX(width)))
      val y = Math.max(minY, Math.min(panel.getY(), fullMaximumY(height)))
      panel.setX(x.toFloat())
      panel.setY(y.toFloat())
      lastX = x
      lastY = y
      paipanPanelOverlay?.bringToFront()
    }
    root.requestLayout()
    root.invalidate()
  }

  /**
   * The panel is moved back under root before the overlay is dropped, so it is not removed along
   * with the overlay. The overlay itself is removed after the 180 ms dim fade.
   */
  open fun minimizeFromOutside() {
    if (isMini) {
      return
    }
    isMini = true
    paipanPanelExpectedMini = true
    lastX = panel.getX()
    lastY = panel.getY()
    val oldOverlay = paipanPanelOverlay
    addPanelToRoot()
    paipanPanelOverlay = null
    val dim = dimView
    dimView = null
    dim?.animate()?.alpha(0f)?.setDuration(180)?.start()
    if (oldOverlay != null) {
      root.postDelayed(RemoveViewRunnable(oldOverlay), 180)
    }
    miniHitView.setVisibility(View.VISIBLE)
    moveMiniToSavedPosition(true)
  }

  /**
   * Puts the overlay back with the dim transparent, then animates scale to 1 and position to the
   * clamped lastX/lastY while the dim fades in over the same 280 ms.
   */
  open fun restoreMini() {
    if (!isMini) {
      return
    }
    isMini = false
    paipanPanelExpectedMini = false
    attachOverlay(0)
    miniHitView.setVisibility(View.GONE)
    val width = root.getWidth()
    val height = root.getHeight()
    val insets = safeInsets(root)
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

  /**
   * Fades the panel in from dp(36) below its current y, sliding it up over 280 ms alongside the
   * dim fade.
   */
  open fun playAppearAnimation() {
    val targetY = panel.getY()
    panel.setAlpha(0f)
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

  /**
   * The callback is read before hidePaipanPanel runs, so the one invoked is the caller's even if
   * options is replaced in between, as dispose() does.
   */
  open fun close() {
    val onClose = options.onClose
    Log.i("HFFloatingBall", "panel close: remove native panel, then dispatch JS callback")
    hidePaipanPanel()
    onClose?.invoke()
  }

  /**
   * JavaScript is enabled for the tutorial HTML only. The clickable overlay takes touches, so
   * nothing underneath reacts while the tutorial is open.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private fun showTutorial() {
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
      // Back is consumed on both key down and key up, and the tutorial closes only on up, so one
      // press closes it once.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        closeTutorial()
      }
      true
    })
    webView.requestFocus()
  }

  /**
   * Can be called when no tutorial is open. The WebView is removed from the view tree before it is
   * destroyed.
   */
  private fun closeTutorial() {
    val webView = tutorialWebView
    tutorialWebView = null
    tutorialOverlay?.removeAllViews()
    tutorialOverlay?.let { root.removeView(it) }
    tutorialOverlay = null
    webView?.destroy()
  }

  /**
   * Tears down in this order: the tutorial, the picker dialog, callbacks (via fresh options),
   * running animations, touch and click listeners, then the body and its loading WebView.
   */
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
    oldLoadingWebView?.destroy()
  }
}
