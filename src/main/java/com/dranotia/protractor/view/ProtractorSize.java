/*
 * Shared geometry base for the protractor views. It computes the centre and three radii on each
 * size change and forwards angle changes to an optional listener.
 */
package com.dranotia.protractor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dranotia.protractor.utils.ProtractorListener;

public abstract class ProtractorSize extends View {
	protected int centerX = 0, centerY = 0;
	protected int BigRadius = 0, MediumRadius = 0, SmallRadius = 0;
	protected ProtractorListener listener;

	public ProtractorSize(Context context) {
		super(context);
	}

	public ProtractorSize(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProtractorSize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		float height = 0.99f * h;
		centerX = w / 2;
		centerY = (int) (0.08 * height); // поднятие рисунка на позицию y +8%

		// определение радиуса полукруга
		if (w / 2 <= height * 0.92) {
			this.BigRadius = w / 2;
		} else {
			this.BigRadius = (int) (height * 0.92);
		}

		this.MediumRadius = (int) (BigRadius * 0.6);
		this.SmallRadius = (int) (BigRadius * 0.2);

	}

	public void setProtractorListener(ProtractorListener listener) {
		this.listener = listener;
	}

	protected final void OnOutAngleChanged(float angle) {
		if (listener != null) {
			listener.onAngleChanged(angle);
		}
	}
}
