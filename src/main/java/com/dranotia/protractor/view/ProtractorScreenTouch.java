/*
 * Overlays two draggable arms that pivot on the shared centre, fills the wedge between them, and
 * reports the angle between the arms to the listener. On press the touch handler picks an arm,
 * follows the finger while it moves, and releases the arm on up or cancel. Each change recomputes
 * the wedge through updateArc, which also notifies the listener. Arm angles are degrees of canvas
 * rotation away from straight down, clockwise positive, and are kept within -90 to 90.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dranotia.protractor.R;

public class ProtractorScreenTouch extends ProtractorSize implements View.OnTouchListener {
	private Paint LinePaint;
    private RectF arcRect;
	/**
	 * The largest gap in degrees between the touch direction and an arm that still counts as
	 * grabbing it.
	 */
	private final int MAX_ANGLE_DELTA = 6;
	/**
	 * The arms start 45 degrees either side of straight down. updateArc replaces startAngle and
	 * sweepAngle during init.
	 */
	private float ang1 = -45, ang2 = 45;
	private float startAngle = -90, sweepAngle = 100;

	public ProtractorScreenTouch(Context context) {
		super(context);
        OnInit();
	}

	public ProtractorScreenTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
        OnInit();
	}

	public ProtractorScreenTouch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        OnInit();
	}

	private void OnInit() {
        LinePaint = new Paint();
        LinePaint.setAntiAlias(true);
        LinePaint.setTextAlign(Paint.Align.CENTER);
        LinePaint.setStrokeWidth(getResources().getDimension(R.dimen.black_strocke_width));
        LinePaint.setColor(Color.BLACK);

        this.setBackgroundColor(Color.TRANSPARENT);

        this.setOnTouchListener(this);

        // The starting values give start 45 and sweep 90. No listener is set yet, so nothing is
        // reported.
        updateArc();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

        // centerX is w / 2, so this square of side 2 * BigRadius is centred on the pivot.
        int d = w / 2 - BigRadius;
        arcRect = new RectF(d, centerY - BigRadius, d + (BigRadius * 2), centerY + BigRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// BigRadius stays zero until the first size change, which also builds arcRect.
		if (BigRadius > 0) {
			LinePaint.setColor(Color.argb(153, 153, 153, 153));
			// The arc includes the centre, so the region between the arms is drawn as a filled
			// wedge.
			canvas.drawArc(arcRect, startAngle, sweepAngle, true, LinePaint);
			LinePaint.setColor(Color.BLACK);
			
			canvas.rotate(ang1, centerX, centerY);
			canvas.drawLine(centerX, centerY, centerX, centerY + BigRadius, LinePaint);
			// Each rotation is undone right away, so the next arm starts from the unrotated
			// canvas.
			canvas.rotate(-ang1, centerX, centerY);
			canvas.rotate(ang2, centerX, centerY);
			canvas.drawLine(centerX, centerY, centerX, centerY + BigRadius, LinePaint);
			canvas.rotate(-ang2, centerX, centerY);
		}

	}

	boolean lineOneDown, lineTwoDown;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// ang1 is tested first, so where the two arms overlap the first arm is taken.
			if (isTouchOnLine(ang1, event.getX(), event.getY())) {
				lineOneDown = true;
				setAng1(event.getX(), event.getY());
			} else if (isTouchOnLine(ang2, event.getX(), event.getY())) {
				lineTwoDown = true;
				setAng2(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			lineOneDown = false;
			lineTwoDown = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if(lineOneDown){
				setAng1(event.getX(), event.getY());
			} else if(lineTwoDown){
				setAng2(event.getX(), event.getY());				
			}
			break;
		default:
			// Actions not listed here are not consumed.
			res = false;
			break;
		}
		return res;
	}

	private boolean isTouchOnLine(float angle, float X, float Y) {
		float inAng;
		if (angle > -90 && angle < 90) {
			inAng = -angle;
		} else {
			inAng = angle;
		}
		// The atan of dx/dy gives the touch direction's offset from vertical. Negating the angle
		// inside (-90, 90) undoes the sign flip in setAng1, so an arm at -45 with a touch at dx =
		// dy = 10 gives inAng 45, ang 45 and r 0. Points on the arm's extension past the centre
		// give the same ang and also match.
		float tan_alpha = (X - centerX) / (Y - centerY);
		float ang = (float) Math.toDegrees(Math.atan(tan_alpha));
		float r = Math.abs(inAng - ang);
		return r < MAX_ANGLE_DELTA;
	}

	private void setAng1(float X, float Y) {
		float tan_alpha = (X - centerX) / (Y - centerY);
		ang1 = -(float) Math.toDegrees(Math.atan(tan_alpha));
		// Touches at or above the centre line clamp the arm to horizontal: 90 to the left, -90 to
		// the right. When Y equals centerY the float division by zero yields no exception, and its
		// result is discarded here.
		ang1 = Y > centerY ? ang1 : X < centerX ? 90 : -90;
		updateArc();
		invalidate();
	}

	private void setAng2(float X, float Y) {
		float tan_alpha = (X - centerX) / (Y - centerY);
		ang2 = -(float) Math.toDegrees(Math.atan(tan_alpha));
		ang2 = Y > centerY ? ang2 : X < centerX ? 90 : -90;
		updateArc();
		invalidate();
	}

	private void updateArc() {
		sweepAngle = Math.abs(ang2 - ang1);
		// Arc angles start at 3 o'clock while the arms start straight down, hence the +90. Arms at
		// -45 and 45 give start 45 and sweep 90.
		startAngle = (ang1 < ang2 ? ang1 : ang2) + 90;
		OnOutAngleChanged(sweepAngle);
	}

	/**
	 * Recomputes the wedge and sends the current sweep to the listener again.
	 */
	public void notifyAngles(){
		updateArc();
	}

}
