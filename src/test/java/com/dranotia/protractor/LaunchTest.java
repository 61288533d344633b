/*
 * Checks the first screen after a fresh start: the scale and pendulum are visible, the touch layer
 * is hidden, the scale draws in pendulum style and the info text reads Plumb mode.
 */
package com.dranotia.protractor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dranotia.protractor.activity.MainActivity;
import com.dranotia.protractor.view.ProtractorScaleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launched from the manifest, as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheScaleAndThePendulumInPlumbMode() {
        MainActivity activity = Screen.launch().get();

        ProtractorScaleView scale = activity.findViewById(R.id.scaleView);
        assertEquals(View.VISIBLE, scale.getVisibility());
        assertEquals(ProtractorScaleView.SCALE_TYPE_PENDULUM, scale.scaleType);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pandulumView).getVisibility());
        // INVISIBLE rather than GONE, so the touch layer keeps its place in the layout while plumb
        // mode is on.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.touchView).getVisibility());
        assertEquals("Plumb mode", Screen.info(activity));
    }
}
