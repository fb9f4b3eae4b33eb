package uts.sdk.modules.hfFloatingBall

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.ImageView
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times

// This file is an excerpt of PaipanPanelController, part 4 of 9. It holds the code that
// draws the palace cell image and the header image of the analysis view onto a bitmap.
// Members used here but declared in other parts:
//   fun semanticColor(isJiXing: Boolean, isRuMu: Boolean, defaultColor: String): String (defaultColor has a default value)
//   fun drawAnalysisText(canvas: Canvas, s: String, number: Number, number1: Number, number2: Number, s1: String, z: Boolean) (z has a default value)
class PaipanPanelController {
	private var activity: Activity? = null;

	private fun createAnalysisPalace(place: PaipanPlaceData?, size: Number, height: Number, highlightField: String, highlightCurrent: Boolean): ImageView {
		val bitmap = Bitmap.createBitmap(dp(size), dp(height), Bitmap.Config.ARGB_8888);
		val canvas = Canvas(bitmap);
		// Only palaces other than 5 get the warm background, and only when they hold the current
		// heaven-plate stem or its lodged stem.
		val bgColor = if (place != null && !numberEquals(place.number, 5) && (place.isCurrentTianPanJiGong == true || place.isCurrentTianPan == true)) "#FFE7C3" else "#FFFFFF";
		canvas.drawColor(Color.parseColor(bgColor));
		val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.STROKE
			strokeWidth = dp(0.5).toFloat()
			color = Color.parseColor("#989898")
		}
		// The right and bottom edges are pulled in by one pixel so their stroke stays inside the
		// bitmap.
		canvas.drawRect(0.0f, 0.0f, (dp(size) - 1.0).toFloat(), (dp(height) - 1.0).toFloat(), borderPaint);
		if (place != null) {
			// Layout is done in dp units and converted when drawing. For example, size 90 gives
			// 30-wide columns, so the middle column's centre is at x = 45.
			val width = size / 3;
			val plateHeight = height / 3;
			// Cells wider than 50 dp use 8-dp text, smaller ones use 5-dp text.
			val largePalace = size > 50;
			val textSize = if (largePalace) 8 else 5;
			if (!numberEquals(place.number, 5)) {
				val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
					this.textSize = dp(if (largePalace) 25 else 17).toFloat()
					textAlign = Paint.Align.CENTER
					color = Color.parseColor(place.color ?: "#3D3D3D")
					alpha = 45
				}
				// The palace name is a faint watermark (alpha 45 of 255) behind the grid. Its
				// baseline is pushed 9 or 6 dp below centre so the glyphs sit near the middle.
				canvas.drawText(place.name ?: "", dp(size / 2).toFloat(), dp(height / 2 + (if (largePalace) 9 else 6)).toFloat(), bgPaint);
			}
			val topText = "${if (place.yiMa == true) "马" else ""}${if (place.isKongWang == true) "○" else ""}";
			val shenPanText = place.shenPan ?: "";
			val centerText = valueText(place.points);
			val yinGanText = place.yinGan ?: "";
			// Palace 5 shows no heaven-plate or human-plate text.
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
			for (index in 0 until texts.size) {
				val x = (index % 3 + 0.5) * width
				val y = ((if (index < 3) 0 else if (index < 6) 1 else 2) + 0.5) * plateHeight
				// Slot 5 holds two stems side by side, except in palace 5, which falls through and
				// draws an empty string. They are spread by textSize * 0.7 only when both are
				// present. With textSize 8 they sit 5.6 dp either side of centre; otherwise the
				// lone stem stays centred.
				if (index == 5 && !numberEquals(place.number, 5)) {
					val items = _uA(place.tianPanJiGong ?: "", place.tianPanQiYi ?: "");
					val offset = if (items[0].length > 0 && items[1].length > 0) textSize * 0.7 else 0;
					val xs = _uA(x - offset, x + offset);
					val josa = _uA(place.isCurrentTianPanJiGong == true, place.isCurrentTianPan == true);
					val josaColors = _uA(
						semanticColor(place.isTianPanJiGongJiXing == true, place.isTianPanJiGongRuMu == true),
						semanticColor(place.isTianPanJiXing == true, place.isTianPanRuMu == true)
					);
					for (j in 0 until items.size) {
						if (items[j].length == 0) {
							continue
						}
						// The current stem gets a red box, 1.4 × textSize wide and 1.5 × textSize
						// tall, centred on the text, and red text.
						if (josa[j] == true) {
							val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
								style = Paint.Style.STROKE
								strokeWidth = dp(1).toFloat()
								color = Color.parseColor(red)
							}
							canvas.drawRect(dp(xs[j] - textSize * 0.7).toFloat(), dp(y - textSize * 0.75).toFloat(), dp(xs[j] + textSize * 0.7).toFloat(), dp(y + textSize * 0.75).toFloat(), redPaint);
						}
						drawAnalysisText(canvas, items[j], xs[j], y, textSize, if (josa[j] == true) red else josaColors[j]);
					}
					continue
				}
				// The highlight field maps to a fixed cell: shenPan is index 1, tianPan is 4 and
				// renPan is 7. Any other value highlights nothing.
				val highlighted = highlightCurrent && (highlightField == "shenPan" && index == 1 || highlightField == "tianPan" && index == 4 || highlightField == "renPan" && index == 7);
				if (highlighted) {
					val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
						style = Paint.Style.STROKE
						strokeWidth = dp(1).toFloat()
						color = Color.parseColor(red)
					}
					canvas.drawRect(dp(x - textSize * 0.7).toFloat(), dp(y - textSize * 0.75).toFloat(), dp(x + textSize * 0.7).toFloat(), dp(y + textSize * 0.75).toFloat(), highlightPaint);
				}
				drawAnalysisText(canvas, texts[index], (index % 3 + 0.5) * width, ((if (index < 3) 0 else if (index < 6) 1 else 2) + 0.5) * plateHeight, textSize, if (highlighted) red else colors[index]);
			}
		}
		// Needs activity to be set, or the cast fails.
		return ImageView(activity as Context).apply {
			setImageBitmap(bitmap)
			// FIT_XY stretches the bitmap to the view bounds, ignoring aspect ratio.
			scaleType = ImageView.ScaleType.FIT_XY
		}
	}

	private fun createAnalysisHeader(result: PaipanResultData): ImageView {
		val width = 135;
		val height = 57;
		val bitmap = Bitmap.createBitmap(dp(width), dp(height), Bitmap.Config.ARGB_8888);
		val canvas = Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.parseColor("#D8D8D8")
			strokeWidth = dp(0.5).toFloat()
		}
		// Horizontal rules split the header into the solar row (0–11), the lunar row (11–22) and
		// three pillar rows.
		val lines = _uA(11, 22, 31, 44);
		for (line in lines) {
			canvas.drawLine(0.0f, dp(line).toFloat(), dp(width).toFloat(), dp(line).toFloat(), blackPaint);
		}
		// Four 33.75-dp columns fill the 135-dp width. The dividers start at y = 22, below the
		// date rows.
		for (i in 1 until 4) {
			canvas.drawLine(dp(33.75 * i).toFloat(), dp(22).toFloat(), dp(33.75 * i).toFloat(), dp(height).toFloat(), blackPaint);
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
				// The day stem (row 1, column 2) is boxed in red. The box spans y 33–42 around its
				// baseline at 37.5.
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
		return ImageView(activity as Context).apply {
			setImageBitmap(bitmap)
			scaleType = ImageView.ScaleType.FIT_XY
		}
	}

}
