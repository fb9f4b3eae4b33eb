package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator

open class PaipanPanelController {
    private lateinit var activity: Activity;
    private lateinit var options: PaipanPanelOptions;
    /**
     * Any other key, including an empty one, falls back to the near-black default.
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
    private fun analysisHarmMeaning(analysis: PaipanAnalysisData): String {
        val total = (analysis.fourHarms?.total ?: 0);
        // Thresholds are checked from highest down, so the order matters. A null total counts as 0
        // and gives the no-harm text.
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
        // The centre 30.5 is half of the 61dp bitmap. The 26.5 radius plus half the 2dp stroke
        // reaches 27.5, which stays inside the bitmap.
        canvas.drawCircle(dp(30.5).toFloat(), dp(30.5).toFloat(), dp(26.5).toFloat(), outer);
        val mid = Paint(Paint.ANTI_ALIAS_FLAG);
        mid.setStyle(Paint.Style.STROKE);
        mid.setStrokeWidth(dp(1).toFloat());
        mid.setColor(color);
        canvas.drawCircle(dp(30.5).toFloat(), dp(30.5).toFloat(), dp(20).toFloat(), mid);
        val white = Paint(Paint.ANTI_ALIAS_FLAG);
        white.setStyle(Paint.Style.FILL);
        white.setColor(Color.WHITE);
        // This white band (46x20dp, centred on 30.5) is drawn after the rings and before the name.
        // It hides the inner ring's sides behind the label. At ±10dp from centre the outer ring
        // sits at about 6dp, outside the band's 7.5dp edge, so it stays whole.
        canvas.drawRect(dp(7.5).toFloat(), dp(20.5).toFloat(), dp(53.5).toFloat(), dp(40.5).toFloat(), white);
        drawAnalysisText(canvas, item.name ?: "", 30.5, 30.5, 15, harmColor(key));
        val image = ImageView(activity);
        image.setImageBitmap(bitmap);
        // FIT_XY does not distort here because the bitmap is 61dp square, the same size as the
        // layout params the caller gives the badge.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        return image;
    }
    private fun makeHarmMeaning(text: String): TextView {
        val view = makeText(text, 11, "#989898");
        // 文字自上而下由灰色渐变为白色
        view.getPaint().setShader(LinearGradient(0f, 0f, 0f, dp(36).toFloat(), Color.parseColor("#989898"), Color.parseColor("#FFFFFF"), Shader.TileMode.CLAMP));
        return view;
    }
    private fun addHarmPalaces(card: LinearLayout, item: PaipanAnalysisHarmItemData, result: PaipanResultData) {
        val titleLayout = FrameLayout(activity);
        val line = View(activity);
        line.setBackgroundColor(Color.parseColor("#E8D7C3"));
        val lineLayout = FrameLayout.LayoutParams(dp(34), dp(5));
        lineLayout.gravity = Gravity.START or Gravity.BOTTOM;
        titleLayout.addView(line, lineLayout);
        val title = makeText(item.name ?: "", 10, "#3D3D3D");
        title.setGravity(Gravity.START or Gravity.TOP);
        titleLayout.addView(title, FrameLayout.LayoutParams(-1, -1));
        card.addView(titleLayout, LinearLayout.LayoutParams(dp(34), dp(16)));

        val palaces = (item.palaces ?: UTSArray<PaipanAnalysisHarmPalaceData>());
        // With no palaces, only the title and "无" are added and no rows are built.
        if (numberEquals(palaces.length, 0)) {
            card.addView(makeText("无", 10, "#AAAAAA"));
            return;
        }
        var start: Number = 0;
        while (start < palaces.length) {
            val row = LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // The last row is clamped to the array length. For example, 5 palaces give rows [0,3)
            // and [3,5), and the second row gets one placeholder.
            var end: Number = start + 3;
            if ((end > palaces.length)) { end = palaces.length; };
            var index: Number = start;
            while (index < end) {
                // A palace with no number is looked up as number 0.
                val place = analysisPlaceByNumber(result, palaces[index].number ?: 0);
                val palaceLayout = LinearLayout.LayoutParams(dp(69), dp(64));
                palaceLayout.setMargins(0, dp(3), dp(7), 0);
                row.addView(createAnalysisPalace(place, 69, 64), palaceLayout);
                index++;
            }
            // 不足三宫时保留循环高度，补齐与宫位宽度完全一致的同高占位块
            while (end < (start + 3)) {
                val placeholder = View(activity);
                row.addView(placeholder, LinearLayout.LayoutParams(dp(76), dp(64)));
                end++;
            }
            // The 67dp row height is the 64dp palace height plus its 3dp top margin.
            card.addView(row, LinearLayout.LayoutParams(-1, dp(67)));
            start = start + 3;
        }
    }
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
        val titleTextLayout = LinearLayout.LayoutParams(-2, dp(28));
        titleTextLayout.setMargins(dp(5), 0, 0, 0);
        titleRow.addView(titleText, titleTextLayout);
        val total = makeText(valueText(analysis.fourHarms?.total) + "个", 18, "#F00C0C", true);
        total.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(total, LinearLayout.LayoutParams(-2, dp(28)));
        card.addView(titleRow, LinearLayout.LayoutParams(-1, dp(28)));
        // 四害类型标题，底部带分隔线
        val typeTitle = FrameLayout(activity);
        typeTitle.addView(makeText("四害类型", 15, "#3D3D3D"), FrameLayout.LayoutParams(-1, -1));
        val typeLine = View(activity);
        typeLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
        val typeLineLayout = FrameLayout.LayoutParams(-1, dp(1));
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
            cell.addView(makeText(item.descriptionText ?: "", 13, harmColor(item.key ?: "")).apply { setGravity(Gravity.CENTER); }, LinearLayout.LayoutParams(-1, dp(24)));
            // Zero width with weight 1 gives every badge cell an equal share of the row.
            badgeRow.addView(cell, LinearLayout.LayoutParams(0, dp(88), 1.0f));
        }
        card.addView(badgeRow, LinearLayout.LayoutParams(-1, dp(88)));
        // 每个四害下方按每行三宫绘制其宫位；无宫位时显示“无”
        for (item in resolveUTSValueIterator(items)) {
            addVerticalSpace(card, 6)
            addHarmPalaces(card, item, result)
        }
        addVerticalSpace(card, 10);
        val harmTitle = FrameLayout(activity);
        harmTitle.addView(makeText("四害寓意", 15, "#3D3D3D"), FrameLayout.LayoutParams(-1, -1));
        val harmLine = View(activity);
        harmLine.setBackgroundColor(Color.parseColor("#D8D8D8"));
        val harmLineLayout = FrameLayout.LayoutParams(-1, dp(1));
        harmLineLayout.gravity = Gravity.BOTTOM;
        harmTitle.addView(harmLine, harmLineLayout);
        card.addView(harmTitle, LinearLayout.LayoutParams(dp(175), dp(28)));
        card.addView(makeHarmMeaning(analysisHarmMeaning(analysis)), LinearLayout.LayoutParams(-1, dp(36)));
        val tutorial = makeButton("详细分析内容见体验课讲解  ›", "#F00C0C");
        tutorial.setContentDescription("详细分析内容见体验课讲解");
        tutorial.setOnClickListener { options.onTutorial?.invoke(2) }
        card.addView(tutorial, LinearLayout.LayoutParams(-1, dp(48)));
        column.addView(card, LinearLayout.LayoutParams(-1, -2));
    }
    private fun renderAnalysisResult(column: LinearLayout, result: PaipanResultData) {
        // Without analysis data nothing is added to the column.
        val analysis = result.analysis ?: return;
        addAnalysisSummary(column, analysis);
        addVerticalSpace(column, 10);
        addAnalysisEnvironment(column, result, analysis);
        addVerticalSpace(column, 10);
        addAnalysisDetails(column, result, analysis);
        addVerticalSpace(column, 10);
        addAnalysisHarms(column, result, analysis);
    }
}
