/*
 * Callback for the measured angle and whether the reading is horizontal.
 */
package com.dranotia.protractor.utils;

public interface ProtractorListener {
	public void onAngleChanged(float angle);
	public void onOrientationChanged(boolean horizontal);
}
