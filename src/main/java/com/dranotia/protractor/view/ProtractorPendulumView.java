/*
 * Turns accelerometer readings into a tilt angle and draws a pendulum line with a bob bitmap that
 * hangs at that angle. onStart registers the view for accelerometer events and onStop unregisters
 * it. Each event is low-pass filtered, remapped for the display rotation, converted to an angle in
 * 0..2π, shifted by the stored calibration offset, smoothed over recent samples and folded into
 * ±90°. calibrate only sets a flag; the next event then saves its angle as the new offset in
 * preferences, and OnInit reloads that offset. Orientation flips go to the listener, and each
 * redraw passes on the absolute angle.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.rennenia.applib.logic.Settings;
import com.dranotia.protractor.R;

public class ProtractorPendulumView extends ProtractorSize implements
		SensorEventListener {

	// Extra variables
	private boolean isOn;
	/**
	 * Length of the remapped vector; dividing by it gives each axis's share for asin.
	 */
	private float accNorm;
	private float[] acc;
	private final int SMOOTH_CNT = 15;
	private final double LOW_MODE_SWITCH = 0.1413716694115407;
	private final double HI_MODE_SWITCH = 1.429424657383356;
	/**
	 * 50.4 degrees in radians; it separates the shallow-tilt formula from the steep one.
	 */
	private final double ANG_50_4 = 50.4 * Math.PI / 180.0;
	private final double ANG_90 = Math.PI / 2.0;
	private final double ANG_100 = 1.74532925;
	private final double ANG_80 = 1.3962634;
	private final double ANG_10 = 0.17453292;
	private final double ANG_180 = Math.PI;
	private final double ANG_270 = 2.0 * Math.PI * 3.0 / 4.0;
	private final double ANG_360 = 2.0 * Math.PI;

	/**
	 * Calibration offset in radians, subtracted from every raw angle; 0 when none is stored.
	 */
	double cf;
	private float tiltAngle;
	double alpha;
	double out;
	/**
	 * Window of the last SMOOTH_CNT samples, each kept as a sine–cosine pair, oldest first.
	 */
	private double[][] angleV = new double[SMOOTH_CNT][2];
	private int angleCnt;
	/**
	 * Selects the upper or lower branch of the shallow-tilt formula, with hysteresis.
	 */
	private boolean mode2;
	/**
	 * True while the smoothed angle lies beyond ±90°; the listener receives its negation.
	 */
	private boolean mode;
	private SharedPreferences prefs;
	private boolean calibrate;
	private float displayAngle;

	// Sensors & sensor manager
	private Sensor mAccelerometer;
	private SensorManager mManager;
	private WindowManager manager;

	/**
	 * Each row is indexed by the display rotation: the first two entries are signs and the last
	 * two pick the source axis; rotation 1 gives x' = -y and y' = -x.
	 */
	private final int[][] axisSwap = { { 1, -1, 0, 1 }, { -1, -1, 1, 0 },
			{ -1, 1, 0, 1 }, { 1, 1, 1, 0 } };

	/**
	 * Read once in OnInit.
	 */
	private int rotation;

	/**
	 * Filter state starting at zero, so the first events only ramp up toward the real reading.
	 */
	private float[] mAccel = new float[3];

	private Bitmap pend;
	private Paint LinePaint;
	private RectF pendRect;

	public ProtractorPendulumView(Context context) {
		super(context);
		OnInit();
	}

	public boolean isOn() {
		return isOn;
	}

	public ProtractorPendulumView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		OnInit();
	}

	public ProtractorPendulumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		OnInit();
	}

	private void OnInit() {
		manager = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		mManager = (SensorManager) getContext().getSystemService(
				Context.SENSOR_SERVICE);
		mAccelerometer = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		LinePaint = new Paint();
		LinePaint.setAntiAlias(true);
		LinePaint.setTextAlign(Paint.Align.CENTER);
		LinePaint.setStrokeWidth(getResources().getDimension(
				R.dimen.black_strocke_width));
		LinePaint.setTextSize(60.0f);
		LinePaint.setColor(Color.BLACK);
		pend = BitmapFactory.decodeResource(getResources(), R.drawable.pend);
		setBackgroundColor(Color.TRANSPARENT);
		rotation = manager.getDefaultDisplay().getRotation();
		cf = getPrefs().getFloat("calibrations", 0);
	}

	/**
	 * The offset is taken on the next accelerometer event, not here.
	 */
	public void calibrate() {
		calibrate = true;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// With factor 0.4, each sample moves the filtered value 40% of the way: from 0 toward
			// an input of 10, the value becomes 4.
			mAccel = lowPass(event.values.clone(), mAccel, 0.4f);
			acc = adjustOrientation(mAccel);
			accNorm = norm(acc);
			// asin of a normalised component gives that axis's tilt in -π/2..π/2; a zero-length
			// vector gives NaN here.
			float theta = (float) Math.asin(acc[0] / accNorm); // Y
			float fi = (float) Math.asin(acc[1] / accNorm); // X
			// Near ±90° asin changes slowly, so steep tilts are read from the other axis.
			if (theta < ANG_50_4 && theta > -ANG_50_4) {
				// mode2 turns on once fi rises above ANG_10 and off once it falls below -ANG_10,
				// so small wobbles between the two thresholds do not toggle it.
				if (!mode2 && fi > ANG_10 || mode2 && fi < -ANG_10) {
					mode2 = !mode2;
				}
				if (mode2)
					alpha = ANG_180 - theta;
				else
					alpha = (theta > 0 ? theta : ANG_360 + theta);
			} else {
				alpha = (theta > 0 ? ANG_90 + fi : ANG_270 - fi);
			}
			// The flag is cleared before saving, so one calibrate call stores exactly one offset;
			// commit writes synchronously.
			if (calibrate) {
				calibrate = false;
				cf = alpha;
				getPrefs().edit()
						.putFloat("calibrations", (float) cf)
						.commit();
			}

			out = alpha - cf;
			// Keeps the difference positive; alpha 0.1 with cf 0.3 gives -0.2, which becomes about
			// 6.083.
			out = out < 0 ? ANG_360 + out : out;
			// The smoothed result lies in -π..π.
			out = smoothHeading(out);

			// messages about orientation
			if ((!mode && (out > ANG_90 || out < -ANG_90))
					|| (mode && out < ANG_90 && out > -ANG_90)) {
				// Fires only when the ±90° boundary is crossed, not on every event.
				mode = !mode;
				if (listener != null) {
					listener.onOrientationChanged(!mode);
				}
			}

			// Folds the value into ±90°: 2.0 becomes about -1.142, so tiltAngle is about +65.4;
			// -2.0 becomes about 1.142.
			out = out > ANG_90 ? out - ANG_180 : out < -ANG_90 ? ANG_180 + out
					: out;
			tiltAngle = -(float) Math.toDegrees(out);

			displayAngle = Math.abs(tiltAngle);
		}
		// Redraws after every event, including events from other sensor types.
		postInvalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		float asp = pend.getHeight() / (float) pend.getWidth();
		float rectW = centerX / 20;
		float rectH = rectW * asp;
		// Width is 1.4 × rectW around centerX, height 2 × rectH, with the bottom edge at the end
		// of the line so the bob hangs from it.
		pendRect = new RectF(centerX - rectW * 0.7f, centerY + (BigRadius - 2
				* rectH), centerX + rectW * 0.7f, centerY + BigRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until the radius is positive.
		if (BigRadius > 0) {
			// Rotates around the centre so the line and bob swing together, and rotates back
			// afterwards for any later drawing.
			canvas.rotate(-tiltAngle, centerX, centerY);
			canvas.drawLine(centerX, centerY, centerX, centerY + BigRadius, LinePaint);
			canvas.drawBitmap(pend, null, pendRect, LinePaint);
			canvas.rotate(tiltAngle, centerX, centerY);
			OnOutAngleChanged(displayAngle);
		}
	}

	public void onStart() {
		// isOn follows whether this view is registered for sensor events.
		mManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		isOn = true;
	}

	public void onStop() {
		mManager.unregisterListener(this);
		isOn = false;
	}

	private float norm(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	private float[] adjustOrientation(float[] eventValues) {
		float[] adjustedValues = new float[3];
		int[] as = axisSwap[rotation];
		// Swaps and negates x and y, while z keeps its value.
		adjustedValues[0] = as[0] * eventValues[as[2]];
		adjustedValues[1] = as[1] * eventValues[as[3]];
		adjustedValues[2] = eventValues[2]; // z axis is not affected by display rotation

		return adjustedValues;
	}

	/**
	 * Low pass filter.
	 */
	private float[] lowPass(float[] input, float[] output, float alpha)
	{
		if (output != null)
		{
			for (int i = 0; i < input.length; i++)
			{
				output[i] = output[i] + alpha * (input[i] - output[i]);
			}
			return output;
		}
		return input;
	}

	/**
	 * Computes the circular mean of the last 15 angles by averaging their sines and cosines, so
	 * 350° and 10° give 0° rather than 180°. Until 15 samples have been collected, the input is
	 * returned alone, brought into -π..π the same way.
	 */
	private float smoothHeading(double radians) {
		double outRad = radians;
		double sumSin = 0;
		double sumCos = 0;
		double inSin = Math.sin(radians);
		double inCos = Math.cos(radians);
		if (angleCnt >= SMOOTH_CNT) {
			sumSin = inSin;
			sumCos = inCos;
			// Sums the 14 newest stored pairs while shifting each one down a slot, which drops the
			// oldest pair at index 0.
			for (int i = 1; i < SMOOTH_CNT; i++) {
				angleV[i - 1][0] = angleV[i][0];
				angleV[i - 1][1] = angleV[i][1];
				sumSin += angleV[i][0];
				sumCos += angleV[i][1];
			}
			angleV[SMOOTH_CNT - 1][0] = inSin;
			angleV[SMOOTH_CNT - 1][1] = inCos;
			sumSin /= SMOOTH_CNT;
			sumCos /= SMOOTH_CNT;
			outRad = Math.atan2(sumSin, sumCos);
		} else {
			angleV[angleCnt][0] = inSin;
			// After SMOOTH_CNT samples, angleCnt stays at SMOOTH_CNT and the shifting branch
			// handles all later input.
			angleV[angleCnt++][1] = inCos;
			outRad = Math.atan2(inSin, inCos);
		}
		return (float) outRad;
	}

	/**
	 * Fetches the preferences once and caches them for later calls.
	 */
	protected SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(getContext());
		}
		return prefs;
	}
}
