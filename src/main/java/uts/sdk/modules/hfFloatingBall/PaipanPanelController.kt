package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import io.dcloud.uts.*

import java.util.Calendar

class PaipanPanelController {
	private lateinit var activity : Activity
	private lateinit var root : FrameLayout
	private lateinit var options : PaipanPanelOptions
	private var pickerDialog : AlertDialog? = null
	private lateinit var panel : FrameLayout
	private lateinit var body : FrameLayout
	private lateinit var titleIcon : ImageView
	private lateinit var leadingButton : ImageView
	private lateinit var miniHitView : View
	private var state : PaipanPanelStateOptions = PaipanPanelStateOptions("entry")
	private var loadingWebView : WebView? = null
	private var tutorialOverlay : FrameLayout? = null
	private var tutorialWebView : WebView? = null
	private var resultScrollView : ScrollView? = null
	private var dimView : View? = null
	private var panelWidth : Int = 0
	private var panelHeight : Int = 0
	private var selectedYear : Number = 0
	private var selectedMonth : Number = 0
	private var selectedDay : Number = 0
	private var selectedHour : Number = 0
	private var selectedMinute : Number = 0
	private var hasSelectedDate : Boolean = false
	private var calendarType : String = "solar"
	private var lunarCalendar : PaipanLunarCalendarData? = null
	private var selectedLunarYearIndex : Number = 0
	private var selectedLunarMonthIndex : Number = 0
	private var selectedLunarDay : Number = 1
	private var isMini : Boolean = false
	private var margin : Int = dp(12)
	private var bottom : Int = dp(96)
	private var miniScale : Number = 0.30
	private var lastX : Number = 0
	private var lastY : Number = 0
	private var resultMode : String = "basic"
	private var analysisScoreKey : String = "tianShi"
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
		// Calendar.MONTH is zero-based, so March (2) is stored as 3.
		this.selectedMonth = now.get(Calendar.MONTH) + 1;
		this.selectedDay = now.get(Calendar.DAY_OF_MONTH);
		this.selectedHour = now.get(Calendar.HOUR_OF_DAY);
		this.selectedMinute = now.get(Calendar.MINUTE);
		try {
			// Missing JSON is parsed as an empty string, and any parse failure leaves
			// lunarCalendar null, so the lunar picker later shows a load-failure toast instead of
			// opening.
			this.lunarCalendar = JSON.parse<PaipanLunarCalendarData>(this.options.lunarCalendarJson ?: "");
		} catch (_: Throwable) {
			this.lunarCalendar = null;
		}
		val localCalendar = this.lunarCalendar;
		if (localCalendar != null) {
			// If no year matches selectedYear, the index stays at 0 and the first year is used.
			var yearIdx: Number = 0;
			while (yearIdx < localCalendar.years.length) {
				if (numberEquals(localCalendar.years[yearIdx].value, localCalendar.selectedYear)) {
					this.selectedLunarYearIndex = yearIdx;
					break;
				}
				yearIdx++;
			}
			val year = localCalendar.years[this.selectedLunarYearIndex];
			var monthIdx: Number = 0;
			while (monthIdx < year.months.length) {
				if (numberEquals(year.months[monthIdx].value, localCalendar.selectedMonth)) {
					this.selectedLunarMonthIndex = monthIdx;
					break;
				}
				monthIdx++;
			}
			// The day is stored unclamped here and is clamped against the month length when the
			// picker opens.
			this.selectedLunarDay = localCalendar.selectedDay;
		}
		this.miniHitView.setOnTouchListener(PaipanMiniTouchListener(this));
		this.render();
	}
	private fun makeText(text: String, size: Number, color: String, bold: Boolean = false): TextView {
		val label = TextView(this.activity);
		label.text = text;
		// Size is set in pixels from dp, so text does not follow the system font scale.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size).toFloat());
		label.setTextColor(Color.parseColor(color));
		if (bold) {
			label.getPaint().setFakeBoldText(true);
		}
		return label;
	}
	private fun makeButton(text: String, color: String = "#31413E"): TextView {
		val button = this.makeText(text, 13, color, true);
		button.gravity = Gravity.CENTER;
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setBackground(panelBackground("#FFFFFF", 10));
		button.setClickable(true);
		return button;
	}
	private fun addVerticalSpace(column: LinearLayout, height: Number) {
		column.addView(View(this.activity), LinearLayout.LayoutParams(1, dp(height)));
	}
	private fun pad(value: Number): String {
		// Single digits get a leading zero: 7 becomes "07", while 12 stays "12".
		return if ((value < 10)) {
			"0" + value.toString(10);
		} else {
			"" + value.toString(10);
		};
	}
	private fun formattedDate(): String {
		// Seconds are always ":00"; the result has the form year-MM-dd HH:mm:ss.
		return this.selectedYear.toString(10) + "-" + this.pad(this.selectedMonth) + "-" + this.pad(this.selectedDay) + " " + this.pad(this.selectedHour) + ":" + this.pad(this.selectedMinute) + ":00";
	}
	private fun displayDate(): String {
		return this.selectedYear.toString(10) + "年" + this.pad(this.selectedMonth) + "月" + this.pad(this.selectedDay) + "日 " + this.pad(this.selectedHour) + "时" + this.pad(this.selectedMinute) + "分";
	}
	private fun lunarDayText(day: Number): String {
		// Day is 1-based, so day 1 reads index 0; valid days are 1 to 30.
		return LUNAR_DAY_LABELS_30[day - 1];
	}
	private fun lunarDisplayDate(): String {
		val data = this.lunarCalendar!!;
		val year = data.years[this.selectedLunarYearIndex];
		val month = year.months[this.selectedLunarMonthIndex];
		return year.label + month.label + this.lunarDayText(this.selectedLunarDay) + " " + this.selectedHour.toString(10) + "时" + this.selectedMinute.toString(10) + "分";
	}
	private fun setCalendarType(type: String) {
		// Picking the current type again does nothing and does not re-render.
		if ((this.calendarType == type)) {
			return;
		}
		this.calendarType = type;
		// Switching calendars drops the current choice until a new date is confirmed.
		this.hasSelectedDate = false;
		this.render();
	}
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
	private fun numberPickerContext(): android.content.Context {
		val config = Configuration(this.activity.getResources().getConfiguration());
		config.fontScale = 1.0f;
		return this.activity.createConfigurationContext(config);
	}
	private fun configureNumberPicker(picker: NumberPicker, labels: UTSArray<String>, selectedIndex: Number) {
		// Clear the old labels first so a shorter range does not clash with them.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue((labels.length - 1).toInt());
		picker.setDisplayedValues(labels.toTypedArray());
		// The selection is clamped into 0..length-1 so an out-of-range index cannot be set.
		picker.setValue(Math.max(0, Math.min(selectedIndex, labels.length - 1)).toInt());
		// Wrapping is enabled only when there are more than two entries.
		picker.setWrapSelectorWheel(labels.length > 2);
	}
	private fun lunarDayLabels(dayCount: Number): UTSArray<String> {
		// Only a count of exactly 29 uses the short list; any other count gets 30 labels.
		if (numberEquals(dayCount, 29)) {
			return LUNAR_DAY_LABELS_29;
		}
		return LUNAR_DAY_LABELS_30;
	}
	/**
	 * Labels start at 0, so count 24 gives "0时" to "23时" and each label's index equals its value.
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
	private fun chooseLunarDateTime() {
		// A dialog must not be shown on a finishing or destroyed activity, since its window would
		// have nothing to attach to.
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
		// Zero matches no real month length, so the first syncDays call always builds the day
		// wheel.
		var shownDayCount: Number = 0;
		var suppressMonthEvents = false;
		val yearLabels = UTSArray<String>();
		for (item in resolveUTSValueIterator(data.years)) {
			yearLabels.push(item.label);
		}
		this.configureNumberPicker(yearPicker, yearLabels, this.selectedLunarYearIndex);
		// Rebuilds the day wheel only when the month length changes; otherwise just moves it.
		val syncDays = fun(dayCount: Number, nextDay: Number){
			// Days are 1-based and wheel positions 0-based. For example, day 30 in a 29-day month
			// clamps to position 28, which is day 29.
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
			val year = data.years[this.selectedLunarYearIndex];
			// A newly chosen year may have fewer months, so the month index is clamped into its
			// range.
			this.selectedLunarMonthIndex = Math.max(0, Math.min(this.selectedLunarMonthIndex, year.months.length - 1));
			val monthLabels = UTSArray<String>();
			for (item in resolveUTSValueIterator(year.months)) {
				monthLabels.push(item.label);
			}
			// While the month wheel is rebuilt, the flag makes the month listener ignore changes,
			// so a rebuild does not reset the chosen day to 1.
			suppressMonthEvents = true;
			this.configureNumberPicker(monthPicker, monthLabels, this.selectedLunarMonthIndex);
			suppressMonthEvents = false;
			val month = year.months[this.selectedLunarMonthIndex];
			// The kept day is clamped to the new month's length before the day wheel is synced.
			this.selectedLunarDay = Math.max(1, Math.min(this.selectedLunarDay, month.dayCount));
			syncDays(month.dayCount, this.selectedLunarDay);
		};
		syncMonths();
		this.configureNumberPicker(hourPicker, this.numberLabels(24, "时"), this.selectedHour);
		this.configureNumberPicker(minutePicker, this.numberLabels(60, "分"), this.selectedMinute);
		yearPicker.setOnValueChangedListener { _, _, newValue ->
			this.selectedLunarYearIndex = newValue;
			// Changing year restarts at the first month and day 1.
			this.selectedLunarMonthIndex = 0;
			this.selectedLunarDay = 1;
			syncMonths();
		};
		monthPicker.setOnValueChangedListener { _, _, newValue ->
			if (suppressMonthEvents) {
				return@setOnValueChangedListener;
			}
			this.selectedLunarMonthIndex = newValue;
			this.selectedLunarDay = 1;
			val month = data.years[this.selectedLunarYearIndex].months[newValue];
			syncDays(month.dayCount, 1);
		};
		// The year column is given more width than the other four columns.
		layout.addView(yearPicker, LinearLayout.LayoutParams(0, dp(180), 1.35f));
		for (picker in resolveUTSValueIterator(_uA(monthPicker, dayPicker, hourPicker, minutePicker))) {
			layout.addView(picker, LinearLayout.LayoutParams(0, dp(180), 1.0f));
		}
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
}
