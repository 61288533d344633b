/*
 * Draws the angle text centred in the view as black filled glyphs over a white stroked outline, so
 * it stays legible on both light and dark backgrounds. Callers update it through setAngle and
 * setInvert, which only store state and request a redraw, and onDraw flips the text 180 degrees
 * when invert is set.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dranotia.protractor.R;

public class AngleView extends View
{
	private String text = "0";
	/**
	 * Built in onInit from the display metrics; for example, 1080×1920 px at density 3.0 gives
	 * ":360x640=> d:3.0" after the dencity_file string.
	 */
	private String file = "none";
	private Paint textPaint,whitePaint;
	float dpHeight;
	float dpWidth; 
	/**
	 * Half the text size, used to lift the flip pivot from the baseline to about the middle of the
	 * glyphs.
	 */
	private int half;
    
	private int centerX,centerY;
	private boolean invert;
	public AngleView(Context context) {
		super(context);
		onInit();
	}


	public AngleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onInit();
	}


	public AngleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit();
	}
	
	/**
	 * Uses postInvalidate, so it can be called from threads other than the UI thread.
	 */
	public void setAngle(String angle)
	{
		this.text = angle;
		postInvalidate();
	}
	
	public void setInvert(boolean horizontal){
		// Inverted whenever the reading is not horizontal.
		invert = !horizontal;
		postInvalidate();
	}

	private void onInit() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.main_angle_text_size));
		half = getContext().getResources().getDimensionPixelSize(R.dimen.main_angle_text_size)/2;
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setFakeBoldText(true);
		textPaint.setDither(true);
		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.main_angle_text_size));
		whitePaint.setTextAlign(Paint.Align.CENTER);
		// Together with the STROKE style, this stroke width sets how thick the white outline is
		// around each glyph.
		whitePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.angle_stroke));
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setFakeBoldText(true);
		whitePaint.setDither(true);
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();

		float density  = getResources().getDisplayMetrics().density;
		dpHeight = outMetrics.heightPixels / density;
		dpWidth  = outMetrics.widthPixels / density;
		this.file =  getResources().getString(R.string.dencity_file)+":"+(int)dpWidth+"x"+(int)dpHeight+"=> d:"+density;
	}

	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The text is anchored here: horizontally centred by the CENTER alignment, with its
		// baseline on centerY.
		centerX = w/2;
		centerY = h/2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the rotation depends on invert; both drawText calls run every time, with the
		// outline drawn first so the black fill covers its inner half.
		if(invert)
			canvas.rotate(180, centerX, centerY-half);
			canvas.drawText(text, centerX, centerY, whitePaint);
			canvas.drawText(text, centerX, centerY, textPaint);
		if(invert){
			// Undoes the flip so that later drawing on the same canvas is unrotated.
			canvas.rotate(-180, centerX, centerY-half);
		}
		 
	}
}
