package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import io.dcloud.uts.*

open class PaipanPanelController {
	private var resultMode: String = "basic"
	private var analysisScoreKey: String = "tianShi"
	private lateinit var activity : Activity
	private lateinit var options : PaipanPanelOptions
	private var resultScrollView: ScrollView? = null
	private fun createPalace(place: PaipanPlaceData?, width: Int, index: Number): View {
		val root = FrameLayout(activity)
		root.background = borderedBackground("#FFFFFF", "#EEEEEE", 0)
		val grid = GridLayout(activity)
		grid.columnCount = 3
		grid.rowCount = 3

		grid.clipChildren = false
		grid.clipToPadding = false

		val current = place
		if (current == null) {
			var slot: Number = 0;
			// Nine empty cells keep the 3x3 grid the same size when there is no palace data.
			while (slot < 9) {
				addPalaceValue(grid = grid, text = "")
				slot++;
			}
		} else {
			// This highlight applies only to current palaces, never to the centre palace or the
			// xuantian type.
			if (options.type != "xuantian" && !numberEquals(current.number, 5) && (current.isCurrentTianPanJiGong == true || current.isCurrentTianPan == true)) {
				root.background = borderedBackground("#FFE7C3", "#EEEEEE", 0)
			}

			// The centre palace (number 5) gets no name watermark and leaves the heaven/human plate cells empty.
			if (!numberEquals(current.number, 5) && (current.name ?: "").length > 0) {
				val label = makeText(text = current.name ?: "", size = 60, color = current.color ?: "#333333")
				label.gravity = Gravity.CENTER
				label.alpha = 0.2f
				// This label is added to root before the grid, so the faded name draws behind the
				// grid's cells.
				root.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			}

			// GridLayout with columnCount 3 fills children row by row, so the order of these nine
			// adds fixes the layout: marker, shenPan, points; yinGan, tianPan, heaven pair;
			// number, renPan, earth pair.
			addPalaceView(grid = grid, view = makeMarkerCell(current))
			addPalaceValue(grid = grid, text = current.shenPan ?: "")
			addPalaceValue(grid = grid, text = valueText(current.points))
			addPalaceValue(grid = grid, text = current.yinGan ?: "", size = 13, color = "#999999")
			addPalaceValue(grid = grid, text = if (numberEquals(current.number, 5)) "" else (current.tianPan ?: ""))
			addPalaceView(
				grid = grid,
				view = makePairCell(
					status = if (numberEquals(current.number, 5)) "" else statusText(values = current.tianPanLuoGongStatus),
					first = if (numberEquals(current.number, 5)) "" else (current.tianPanJiGong ?: ""),
					firstColor = semanticColor(isJiXing = current.isTianPanJiGongJiXing == true, isRuMu = current.isTianPanJiGongRuMu == true),
					firstCurrent = current.isCurrentTianPanJiGong == true,
					second = if (numberEquals(current.number, 5)) "" else (current.tianPanQiYi ?: ""),
					secondColor = semanticColor(isJiXing = current.isTianPanJiXing == true, isRuMu = current.isTianPanRuMu == true),
					secondCurrent = current.isCurrentTianPan == true
				)
			)
			addPalaceValue(grid = grid, text = valueText(current.number))
			addPalaceValue(grid = grid, text = if (numberEquals(current.number, 5)) "" else (current.renPan ?: ""), size = 13, color = if (current.isMenPo == true) "#F7220B" else "#333333")
			addPalaceView(
				grid = grid,
				view = makePairCell(
					status = statusText(values = current.diPanLuoGongStatus),
					first = current.diPanJiErGong ?: "",
					firstColor = semanticColor(isJiXing = current.isDiPanJiErGongJiXing == true, isRuMu = current.isDiPanJiErGongRuMu == true, defaultColor = "#999999"),
					firstCurrent = false,
					second = current.diPan ?: "",
					secondColor = semanticColor(isJiXing = current.isDiPanJiXing == true, isRuMu = current.isDiPanRuMu == true, defaultColor = "#999999"),
					secondCurrent = false
				)
			)
		}

		root.addView(grid, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

		// The width comes from the caller, while the height is fixed at 100dp for every palace.
		val params = GridLayout.LayoutParams()
		params.width = width
		params.height = dp(100)
		// 1dp gaps to the right and below, except on the last column and last row of the 3x3 grid.
		params.setMargins(0, 0, if (index % 3 < 2) dp(1) else 0, if (index < 6) dp(1) else 0)
		root.layoutParams = params

		return root
	}
	// Null, zero and negative scores all show as "+0". For example, 3 becomes "+3" and -2 becomes
	// "+0".
	private fun scoreText(score: Number?): String {
		val value = score ?: 0
		if (value > 0) {
			return "+${value.toString(10)}"
		}
		return "+0"
	}
	// An unrecognised or null relation returns an empty string.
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
	private fun makeResultModeButton(text: String, mode: String): LinearLayout {
		val active = resultMode == mode
		val button = LinearLayout(activity)
		button.orientation = LinearLayout.VERTICAL
		button.gravity = Gravity.CENTER_HORIZONTAL

		val label = makeText(text, 18, if (active) "#EE9658" else "#989898", false)
		label.gravity = Gravity.CENTER
		button.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

		val indicator = View(activity)
		// The inactive indicator is transparent rather than removed, so both tabs keep the same
		// label height.
		indicator.setBackgroundColor(Color.parseColor(if (active) "#EE9658" else "#00FFFFFF"))
		button.addView(indicator, LinearLayout.LayoutParams(dp(48), dp(2)))

		button.isClickable = true
		// The selected marker is appended so screen readers announce which mode is active.
		button.contentDescription = "${text}${if (active) "，已选中" else ""}"
		button.setOnClickListener {
			resultMode = mode
			rerenderResultAtCurrentScroll()
		}
		return button
	}
	// scrollY is read before render() and resultScrollView is read again afterwards, so the offset
	// is applied to whichever scroll view render() leaves in place. Posting defers the restore
	// until the new content has been laid out.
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
	// This always returns four items in the fixed order tianShi, diLi, renHe, shenZhu. A missing
	// score is filled with an empty zero item.
	private fun analysisScores(analysis: PaipanAnalysisData): UTSArray<PaipanAnalysisScoreItemData> {
		return _uA(
			analysis.scores?.tianShi ?: emptyAnalysisScore(),
			analysis.scores?.diLi ?: emptyAnalysisScore(),
			analysis.scores?.renHe ?: emptyAnalysisScore(),
			analysis.scores?.shenZhu ?: emptyAnalysisScore()
		)
	}
	// This placeholder has empty strings, null details and a score of 0, which scoreText renders
	// as "+0".
	private fun emptyAnalysisScore(): PaipanAnalysisScoreItemData {
		return PaipanAnalysisScoreItemData("", "", null, null, null, null, null, null, null, 0)
	}
	// Any unrecognised analysisScoreKey falls back to tianShi.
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
	private fun drawAnalysisText(canvas: Canvas, text: String, x: Number, y: Number, size: Number, color: String, bold: Boolean = false) {
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		paint.color = Color.parseColor(color)
		paint.textSize = dp(size).toFloat()
		paint.textAlign = Paint.Align.CENTER
		paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
		// Shift the baseline down so the text is vertically centred on y.
		canvas.drawText(text, dp(x).toFloat(), dp(y + size * 0.36).toFloat(), paint)
	}
	// This returns the first place whose number matches. It returns null when places is null or
	// nothing matches.
	private fun analysisPlaceByNumber(result: PaipanResultData, number: Number): PaipanPlaceData? {
		for (place in resolveUTSValueIterator(result.places ?: UTSArray<PaipanPlaceData>())) {
			if (numberEquals(place.number, number)) {
				return place
			}
		}
		return null
	}
}
