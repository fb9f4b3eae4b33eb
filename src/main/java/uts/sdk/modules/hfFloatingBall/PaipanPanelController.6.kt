package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals

class PaipanPanelController {
	private lateinit var activity: Activity
	private var analysisScoreKey: String? = null

	private fun addAnalysisEnvironment(column: LinearLayout, result: PaipanResultData, analysis: PaipanAnalysisData) {
		val card = analysisCard()
		addAnalysisSectionTitle(card, "一、我的环境")
		val currentPalace = analysis.currentPalace
		val dayGan = result.eightChar?.dayGan ?: ""
		// The "看值符" hint is added only when the day stem is 甲. A missing stem yields an empty
		// quote.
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
	 * Builds one element column: a row of its stems above a coloured label bar.
	 */
	private fun makeElementChip(gans: UTSArray<String>, ganColors: UTSArray<String>, activeGan: String, activeGanColor: String, element: String, bottomColor: String): LinearLayout {
		val column = LinearLayout(activity)
		column.orientation = LinearLayout.VERTICAL

		val pairRow = LinearLayout(activity)
		pairRow.orientation = LinearLayout.HORIZONTAL
		// gans and ganColors are read with the same index. When activeGan is empty, no stem gets
		// the active colour.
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
		// This overlay is 15dp tall and runs from about 30% black (77/255) to transparent. It is
		// added before the label, so the label draws on top of it.
		shadow.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(77, 0, 0, 0), Color.argb(0, 0, 0, 0)))
		bottom.addView(shadow, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(15)))

		val label = makeText(element, 15, "#FFFFFF", true)
		label.gravity = Gravity.CENTER
		bottom.addView(label, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31)))
		column.addView(bottom, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(31)))

		return column
	}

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
		// Each end colour has alpha 0, so the active background fades to transparent.
		val activeBackgroundEndColors = _uA(Color.argb(0, 42, 139, 71), Color.argb(0, 184, 9, 9), Color.argb(0, 88, 56, 3), Color.argb(0, 197, 152, 74), Color.argb(0, 16, 82, 181))

		// All arrays here are read with the same index and must each list the five elements in
		// this order.
		for (index in 0 until elements.length.toInt()) {
			if (elements[index] == activeElement) {
				// The active element is wrapped in a larger frame with a fading background
				val activeWrap = FrameLayout(activity)
				// The active wrapper is 71x77 and its padding is 4+3 horizontally and 5+10
				// vertically. That leaves a 64x62 inner area, so the chip keeps the 62 height of
				// the inactive chips (two 31 rows).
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

	private fun createEnvironmentElementGrid(currentNumber: Number): GridLayout {
		val grid = GridLayout(activity)
		grid.columnCount = 3
		grid.rowCount = 3
		grid.setBackgroundColor(Color.parseColor("#E8C0C0"))

		// These four arrays describe the 3x3 cells in row-major order and must stay the same
		// length and order. A cell is highlighted when its number equals currentNumber, so a
		// missing palace (passed as 0) highlights no cell.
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
			// The 1dp right margin on the first two columns and the 1dp bottom margin on the first
			// two rows leave gaps where the grid's #E8C0C0 background shows through as divider
			// lines. The last column and the last row get no margin.
			params.setMargins(0, 0, if (index % 3 < 2) dp(1) else 0, if (index < 6) dp(1) else 0)
			grid.addView(cell, params)
		}

		return grid
	}

	private fun addAnalysisDetails(column: LinearLayout, result: PaipanResultData, analysis: PaipanAnalysisData) {
		val card = analysisCard()
		addAnalysisSectionTitle(card, "二、得分细则")
		addVerticalSpace(card, 16)
		addAnalysisScoreTabs(card)
		addVerticalSpace(card, 6)

		val item = activeAnalysisScore(analysis)
		var title = ""
		var subtitle = ""
		var highlightField = "tianPan"
		// The "diLi" tab builds its own layout and returns early. The other keys share the title,
		// subtitle and grid below. Any other key, including null, falls to the final branch with
		// the "tianPan" highlight.
		if (analysisScoreKey == "diLi") {
			// Clipping is turned off so the active element's larger frame and shadow are not cut
			// off at the card's edges.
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

}
