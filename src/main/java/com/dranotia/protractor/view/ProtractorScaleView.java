/*
 * Renders a semicircular protractor scale into an offscreen bitmap and copies that bitmap to the
 * screen on each draw. The centre and the three radii come from ProtractorSize.onSizeChanged, and
 * this class adds the arc rectangles. redraw then paints a fresh bitmap whenever the size, the
 * scale type or the colour changes. Ticks are drawn by rotating the canvas one degree per step
 * around the centre while always drawing straight down. Nothing is painted until the view is
 * larger than 50 px in both directions.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.dranotia.protractor.R;

public class ProtractorScaleView extends ProtractorSize {

	/**
	 * Chooses the outer labels: pendulum shows the distance from the bottom (90..0..90), and touch
	 * shows 0..180 from left to right.
	 */
	public static final byte SCALE_TYPE_PENDULUM = 0;
	public static final byte SCALE_TYPE_TOUCH = 1;
	/**
	 * Each colour carries alpha 0x99, so the filled scale is partly see-through.
	 */
	public static final int SCALE_COLOR_BLUE = 0x992FE8FD;
    public static final int SCALE_COLOR_GRAY = 0x99CCCCCC;
    public static final int SCALE_COLOR_GREEN = 0x99B0FF6E;
    public static final int SCALE_COLOR_YELLOW = 0x99FFFE30;
    public static final int SCALE_COLOR_PINK = 0x99FB66CA;
    private Paint bmpPaint, OvalPaint, LinePaint, WhiteLinePaint;
    private RectF OvalBig;
    private RectF OvalMedium;
    private RectF OvalSmall;
    private RectF RulerRect;
    private int BIG_FONT_SIZE, SMALL_FONT_SIZE, MEDIUM_FONT_SIZE;
    private int width, height;
    private Bitmap bmp;
    private int scaleColor = SCALE_COLOR_GRAY;
    public byte scaleType;
    /**
     * The tick loop runs i from -90 to 90 inclusive, and max also sets the first canvas rotation.
     */
    private int min = -90;
    private int max = 91;

	public ProtractorScaleView(Context context) {
		super(context);
        OnInit();
	}

	public ProtractorScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
        OnInit();
	}

	public ProtractorScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        OnInit();
	}

	private void OnInit() {
		OvalPaint = new Paint();
        OvalPaint.setColor(scaleColor);
        OvalPaint.setDither(true);
        OvalPaint.setAntiAlias(true);
        OvalPaint.setStyle(Style.FILL);

        LinePaint = new Paint();
        LinePaint.setColor(Color.BLACK);
        LinePaint.setAntiAlias(true);
        LinePaint.setTextAlign(Align.CENTER);
        LinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.black_strocke_width));

		this.setBackgroundColor(Color.TRANSPARENT);

		WhiteLinePaint = new Paint();
        WhiteLinePaint.setColor(Color.WHITE);
        WhiteLinePaint.setAntiAlias(true);
        WhiteLinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.black_strocke_width));
        WhiteLinePaint.setTextAlign(Align.CENTER);

		BIG_FONT_SIZE = getResources().getDimensionPixelSize(R.dimen.scale_text_size_large);
        MEDIUM_FONT_SIZE = getResources().getDimensionPixelSize(R.dimen.scale_text_size_medium);
        SMALL_FONT_SIZE = getResources().getDimensionPixelSize(R.dimen.scale_text_size_normal);
        bmpPaint = new Paint();
	}

	/**
	 * Call to set type of scale
	 * 
	 * @param type of scale, can be SCALE_TYPE_PENDULUM or SCALE_TYPE_TOUCH
	 */
	public void setScaleType(byte type) {
		scaleType = type;
		redraw();
	}

	/**
	 * Call to change the color of scale
	 * 
	 * @param color, can be any of SCALE_COLOR_BLUE, SCALE_COLOR_GRAY, SCALE_COLOR_GREEN, SCALE_COLOR_PINK, SCALE_COLOR_YELLOW
	 */
	public void setScaleColor(int color) {
		this.scaleColor = color;
		redraw();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A stroke of width tr on an oval inset by tr/2 paints a band from MediumRadius to
		// BigRadius. For example, radii 100 and 60 give tr 40 and an oval of radius 80, and the
		// stroke covers 60 to 100.
		float tr = BigRadius - MediumRadius;

		OvalBig = new RectF(centerX - BigRadius + tr / 2, centerY - BigRadius + tr / 2, centerX + BigRadius - tr / 2, centerY + BigRadius - tr / 2);
		OvalPaint.setStrokeWidth(tr);

		OvalSmall = new RectF(centerX - SmallRadius, centerY - SmallRadius, centerX + SmallRadius, centerY + SmallRadius);
		OvalMedium = new RectF(centerX - MediumRadius, centerY - MediumRadius, centerX + MediumRadius, centerY + MediumRadius);
		// Fills the strip from the top edge down to the centre line, above the half circle.
		RulerRect = new RectF(1, 0, w - 2, centerY);

		// redraw reads these. They are 0 before the first size change, so earlier setScaleType or
		// setScaleColor calls draw nothing, and the scale first appears here.
		this.width = w;
		this.height = h;

		redraw();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// bmp stays null until redraw has run at a usable size.
		if (bmp != null)
			canvas.drawBitmap(bmp, 0, 0, bmpPaint);

	}

	private void redraw() {
		// This also keeps the oval rectangles from being used before onSizeChanged has created
		// them. A new bitmap is allocated on every call.
		if (width > 50 && height > 50) {
			bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			drawProtractor(canvas);
			postInvalidate();
		}
	}

	private void drawProtractor(Canvas canvas) {
		WhiteLinePaint.setStyle(Style.FILL_AND_STROKE);
		LinePaint.setStyle(Style.FILL_AND_STROKE);

		// The colour is reapplied here because setScaleColor only stores it.
		OvalPaint.setColor(scaleColor);
		OvalPaint.setStyle(Style.FILL);
		// A sweep of 0 to 180 covers the lower half, because Canvas angles run clockwise from 3
		// o'clock, so the scale hangs below centerY.
		canvas.drawArc(OvalSmall, 0, 180, false, OvalPaint);

		canvas.drawRect(RulerRect, OvalPaint);

		OvalPaint.setStyle(Style.STROKE);
		canvas.drawArc(OvalBig, 0, 180, false, OvalPaint);

		WhiteLinePaint.setStyle(Style.STROKE);
		LinePaint.setStyle(Style.STROKE);
		
		// рисуем 2 окружности

		canvas.drawArc(OvalMedium, 0, 180, false, WhiteLinePaint);
		// Each outline is drawn first in white and then in black, with the same width and
		// geometry.
		canvas.drawArc(OvalMedium, 0, 180, false, LinePaint);

		canvas.drawArc(OvalSmall, 0, 180, false, WhiteLinePaint);
		canvas.drawArc(OvalSmall, 0, 180, false, LinePaint);

		canvas.drawCircle(centerX, centerY, BigRadius, WhiteLinePaint);
		canvas.drawCircle(centerX, centerY, BigRadius, LinePaint);

		// рисуем 2 маленькие линии у центра
		int start = centerX - MediumRadius;
		int end = centerX - SmallRadius;
		canvas.drawLine(start, centerY, end, centerY, WhiteLinePaint);
		canvas.drawLine(start, centerY, end, centerY, LinePaint);

		start = centerX + SmallRadius;
		end = centerX + MediumRadius;
		canvas.drawLine(start, centerY, end, centerY, WhiteLinePaint);
		canvas.drawLine(start, centerY, end, centerY, LinePaint);

		// Pre-rotating by max and then by -1 before each tick leaves tick i at rotation -i
		// (clockwise positive). The line is always drawn straight down, so i = -90 lands at the
		// left, 0 at the bottom and 90 at the right.
		canvas.rotate(max, centerX, centerY);
		// рисуем шкалу
		for (int i = min; i < max; i++) {

			canvas.rotate(-1, centerX, centerY);

			// Java's % keeps the sign, so negative multiples such as -30 still give 0.
			if (i % 10 == 0) {
				WhiteLinePaint.setStyle(Style.STROKE);
				// Fill makes the black labels solid, while the white paint stays a stroked outline
				// around them.
				LinePaint.setStyle(Style.FILL);
				start = centerX;
				end = (int) (centerY + BigRadius * 0.9);
				canvas.drawLine(start, end, start, centerY + BigRadius, WhiteLinePaint);
				canvas.drawLine(start, end, start, centerY + BigRadius, LinePaint);

				// рисуем цифры шкалы
				LinePaint.setTextSize(i == 0 ? BIG_FONT_SIZE : SMALL_FONT_SIZE);
				WhiteLinePaint.setTextSize(i == 0 ? BIG_FONT_SIZE : SMALL_FONT_SIZE);
				// For example, i = -30 shows 30 for the pendulum type and 60 for the touch type.
				int num = scaleType == SCALE_TYPE_PENDULUM ? Math.abs(i) : i + 90;
				// The label baseline at 0.86 of BigRadius sits just inside the long tick, which
				// starts at 0.9.
				canvas.drawText("" + num, start, (int) (centerY + BigRadius * 0.86), WhiteLinePaint);
				canvas.drawText("" + num, start, (int) (centerY + BigRadius * 0.86), LinePaint);

				start = centerX;
				// The inner tick runs from MediumRadius (0.6 of BigRadius) out to 0.66. Multiples
				// of 5 use 0.62.
				end = (int) (centerY + BigRadius * 0.66);
				canvas.drawLine(start, centerY + MediumRadius, start, end, WhiteLinePaint);
				canvas.drawLine(start, centerY + MediumRadius, start, end, LinePaint);

				// The bottom tick gets no inner number; its outer label is already enlarged.
				if (i == 0)
					continue;

				// Inner numbers run opposite to i: -90 shows 180 and 30 shows 60.
				LinePaint.setTextSize(MEDIUM_FONT_SIZE);
				WhiteLinePaint.setTextSize(MEDIUM_FONT_SIZE);
				// рисуем номер большого деления
				canvas.drawText("" + (90 - i), centerX, (int) (centerY + BigRadius * 0.71), WhiteLinePaint);
				canvas.drawText("" + (90 - i), centerX, (int) (centerY + BigRadius * 0.71), LinePaint);

			} else if (i % 5 == 0) {
				// рисуем большое деление
				start = centerX;
				// Ticks shrink by class: multiples of 10 span 0.9 to 1.0 of BigRadius, multiples
				// of 5 span 0.95 to 1.0, and single degrees span 0.97 to 1.0.
				end = (int) (centerY + BigRadius * 0.95);
				canvas.drawLine(start, end, start, centerY + BigRadius, WhiteLinePaint);
				canvas.drawLine(start, end, start, centerY + BigRadius, LinePaint);

				// рисуем соединительные линии 
				start = centerX;
				end = (int) (centerY + BigRadius * 0.62);
				canvas.drawLine(start, centerY + MediumRadius, start, end, WhiteLinePaint);
				canvas.drawLine(start, centerY + MediumRadius, start, end, LinePaint);

			} else {
				// рисуем малое деление
				start = centerX;
				end = (int) (centerY + BigRadius * 0.97);
				canvas.drawLine(start, end, start, centerY + BigRadius, WhiteLinePaint);
				canvas.drawLine(start, end, start, centerY + BigRadius, LinePaint);

			}

		}
		canvas.rotate(45, centerX, centerY);
	}
}
