package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator

class PaipanPanelController {
    private lateinit var analysisScoreKey: String
    private lateinit var activity: Activity
    private fun createAnalysisGrid(result: PaipanResultData, currentNumber: Number, highlightField: String, withHeader: Boolean): LinearLayout {
        val wrap = LinearLayout(activity)
        wrap.orientation = LinearLayout.VERTICAL
        val gridW = 135
        val gridH = 138
        if (withHeader == true) {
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
        val fields = _uA<Number>(3, 8, 1, 2, 4, 6, 7, 0, 5)
        // GridLayout places children row by row in add order, so this sequence sets the layout:
        // the top row shows palaces 3, 8 and 1.
        for (field in fields) {
            // An index past the end of places still gets a cell (null place), so the grid always
            // holds nine cells.
            val place = if (field < places.length) places[field] else null
            val n = place?.number
            // The highlighted cell is the one whose number equals currentNumber. A missing number
            // is still passed through the comparison.
            val view = createAnalysisPalace(place, cellW, cellH, highlightField, numberEquals(n, currentNumber))
            val params = GridLayout.LayoutParams()
            // The cell sizes must multiply out to the grid box: 3 × 45 = 135 wide and 3 × 46 = 138
            // high.
            params.width = dp(cellW)
            params.height = dp(cellH)
            grid.addView(view, params)
        }
        wrap.addView(grid, LinearLayout.LayoutParams(dp(gridW), dp(gridH)))
        wrap.gravity = Gravity.CENTER_HORIZONTAL
        return wrap
    }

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
                // The pair matches in either direction, so 火→土 lights up for day 火/palace 土 and
                // for day 土/palace 火.
                if (names[pair[0]] == dayElement && names[pair[1]] == palaceElement) {
                    active = true
                } else if (names[pair[0]] == palaceElement && names[pair[1]] == dayElement) {
                    active = true
                }
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.color = Color.parseColor(if (active == true) "#F00C0C" else "#A87755")
                paint.strokeWidth = dp(if (active == true) 1.5 else 0.7).toFloat()
                canvas.drawLine(dp(xs[pair[0]]).toFloat(), dp(ys[pair[0]]).toFloat(), dp(xs[pair[1]]).toFloat(), dp(ys[pair[1]]).toFloat(), paint)
                // The label sits at the midpoint in the same units as xs/ys. For 木(86,18) to
                // 火(152,67) that is (119, 42.5).
                drawAnalysisText(canvas, kind, (xs[pair[0]] + xs[pair[1]]) / 2, (ys[pair[0]] + ys[pair[1]]) / 2, 7, if (active == true) "#F00C0C" else "#666666")
            }
        }
        // Lines are drawn before the circles, so the circles cover the line ends.
        drawRelation(generate, "生")
        drawRelation(overcome, "克")
        val colors = _uA("#46D771", "#F53E3E", "#E69A1A", "#F8BF5E", "#A2C6FB")
        names.forEachIndexed { index, name ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.parseColor(colors[index])
            // The 18 dp radius fits the 180×177 bitmap: 木 at y=18 touches the top edge, and 金 at
            // y=134 reaches 152.
            canvas.drawCircle(dp(xs[index]).toFloat(), dp(ys[index]).toFloat(), dp(18).toFloat(), paint)
            drawAnalysisText(canvas, name, xs[index], ys[index], 13, "#3D3D3D", true)
        }
        val image = ImageView(activity)
        image.setImageBitmap(bitmap)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        return image
    }

    private fun makeAnalysisScoreTab(text: String, key: String): FrameLayout {
        // Tab state is read only when the tab is built. A click updates the key and rebuilds the
        // whole result, not this view.
        val active = analysisScoreKey == key
        val wrap = FrameLayout(activity)
        val label = makeText(text, if (active) 18 else 14, if (active) "#090909" else "#989898", active)
        label.gravity = Gravity.CENTER
        label.background = if (active == true) panelBackground("#FFFFFF", 13) else null
        val params = FrameLayout.LayoutParams(dp(61), dp(26))
        params.gravity = Gravity.CENTER
        wrap.addView(label, params)
        wrap.isClickable = true
        wrap.contentDescription = "${text}${if (active == true) "，已选中" else ""}"
        wrap.setOnClickListener {
            analysisScoreKey = key
            rerenderResultAtCurrentScroll()
        }
        return wrap
    }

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
        card.addView(tabs, LinearLayout.LayoutParams(-1, dp(34)))
    }

    private fun addAnalysisSummary(column: LinearLayout, analysis: PaipanAnalysisData) {
        val card = analysisCard()
        val title = LinearLayout(activity)
        title.orientation = LinearLayout.HORIZONTAL
        title.addView(makeText("我的分数：", 18, "#3D3D3D", true))
        title.addView(makeText("${valueText(analysis.scores?.total)}分", 18, "#34AC58", true))
        card.addView(title, LinearLayout.LayoutParams(-1, dp(28)))
        val table = LinearLayout(activity)
        table.orientation = LinearLayout.VERTICAL
        table.background = borderedBackground("#FFFFFF", "#989898", 0)
        val festivalRow = LinearLayout(activity)
        festivalRow.orientation = LinearLayout.HORIZONTAL
        val festival = makeText("成事因素", 15, "#E8AB7F", true)
        festival.gravity = Gravity.CENTER
        // The 1.18 label weight must match the score row so the columns line up under each factor.
        festivalRow.addView(festival, LinearLayout.LayoutParams(0, dp(60), 1.18f))
        val scores = analysisScores(analysis)
        // The same scores list drives both rows, which keeps the header and score cells equal in
        // count.
        for (item in resolveUTSValueIterator(scores)) {
            val divider = View(activity)
            divider.setBackgroundColor(Color.parseColor("#989898"))
            festivalRow.addView(divider, LinearLayout.LayoutParams(dp(1), -1))
            val cell = LinearLayout(activity)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER
            val name = makeText(item.name ?: "", 15, "#E8AB7F", true)
            name.gravity = Gravity.CENTER
            val detail = makeText(item.represents ?: "", 10, "#989898")
            detail.gravity = Gravity.CENTER
            cell.addView(name)
            cell.addView(detail)
            festivalRow.addView(cell, LinearLayout.LayoutParams(0, dp(60), 1f))
        }
        table.addView(festivalRow, LinearLayout.LayoutParams(-1, dp(60)))
        val divider = View(activity)
        divider.setBackgroundColor(Color.parseColor("#989898"))
        table.addView(divider, LinearLayout.LayoutParams(-1, dp(1)))
        val scoreRow = LinearLayout(activity)
        scoreRow.orientation = LinearLayout.HORIZONTAL
        val label = makeText("得分", 15, "#3D3D3D", true)
        label.gravity = Gravity.CENTER
        scoreRow.addView(label, LinearLayout.LayoutParams(0, dp(53), 1.18f))
        for (item in resolveUTSValueIterator(scores)) {
            val divider = View(activity)
            divider.setBackgroundColor(Color.parseColor("#989898"))
            scoreRow.addView(divider, LinearLayout.LayoutParams(dp(1), -1))
            // A missing score shows as 0, and 0 or below is drawn red.
            val scoreValue = makeText(scoreText(item.score ?: 0), 18, if ((item.score ?: 0) > 0) "#34AC58" else "#F00C0C", true)
            scoreValue.gravity = Gravity.CENTER
            scoreRow.addView(scoreValue, LinearLayout.LayoutParams(0, dp(53), 1f))
        }
        table.addView(scoreRow, LinearLayout.LayoutParams(-1, dp(53)))
        // The table height is 60 + 1 + 53 = 114 dp: the factor row, the divider and the score row.
        card.addView(table, LinearLayout.LayoutParams(-1, dp(114)))
        column.addView(card, LinearLayout.LayoutParams(-1, dp(167)))
    }
}
