/*
 * Drives MainActivity through Screen with fake accelerometer readings and touches, and reads what
 * the screen shows after a draw. Each test starts from a new launch. A relaunch, or the
 * pause-stop-start-resume cycle, checks which state survives leaving the screen. Angles are read
 * as the text held by the angle view, and the fade is sampled straight from the buttons'
 * animation.
 */
package com.dranotia.protractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.dranotia.protractor.activity.MainActivity;
import com.dranotia.protractor.view.ProtractorScaleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The protractor's own jobs: plumb reading, calibration, lock, touch mode and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProtractorTest {

    @Test
    public void plumbModeReadsTheTiltAndFlipsTheTextPastNinetyDegrees() {
        MainActivity activity = Screen.launch().get();
        View angleView = activity.findViewById(R.id.degPrint);

        // The reading (3, 9) gives 18.4°, the arctangent of 3/9 (18.43°) shown to one decimal.
        Screen.tilt(3, 9);
        assertEquals("18.4°", Screen.angle(activity));
        // invert is read by reflection from the angle view, and it stays false while y is
        // positive.
        assertFalse((Boolean) Screen.field(angleView, "invert"));

        // Flipping the sign of y keeps the same angle but turns invert on, so the text is drawn
        // the other way up.
        Screen.tilt(3, -9);
        assertEquals("18.4°", Screen.angle(activity));
        assertTrue((Boolean) Screen.field(angleView, "invert"));
    }

    @Test
    public void calibrationMakesTheNextReadingZeroAndIsKept() {
        ActivityController<MainActivity> controller = Screen.launch();
        Screen.tilt(3, 9);
        // Calibrating at the current tilt makes that tilt the new zero.
        controller.get().findViewById(R.id.calibration).performClick();
        assertEquals("Calibrated", Screen.info(controller.get()));
        Screen.tilt(3, 9);
        assertEquals("0.0°", Screen.angle(controller.get()));

        // A relaunch still reads 0.0° for the same tilt, so the offset is stored and not only held
        // by the activity.
        MainActivity again = Screen.relaunch(controller);
        Screen.tilt(3, 9);
        assertEquals("0.0°", Screen.angle(again));
    }

    @Test
    public void lockFreezesTheReadingUntilUnlocked() {
        ActivityController<MainActivity> controller = Screen.launch();
        MainActivity activity = controller.get();
        ImageView lock = activity.findViewById(R.id.lockButton);
        Screen.tilt(3, 9);

        // Locked at 18.4°, the later tilt to (9, 3) must leave the text unchanged.
        lock.performClick();
        assertEquals("Locked", Screen.info(activity));
        // The lock image follows the state: lock when locked, lock_un when unlocked.
        assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
        Screen.tilt(9, 3);
        assertEquals("18.4°", Screen.angle(activity));
        // Leaving the app and coming back keeps it locked.
        controller.pause().stop().start().resume();
        Screen.tilt(9, 3);
        assertEquals("18.4°", Screen.angle(activity));

        lock.performClick();
        assertEquals("Unlocked", Screen.info(activity));
        assertEquals(R.drawable.lock_un, shadowOf(lock.getDrawable()).getCreatedFromResId());
        Screen.tilt(9, 3);
        // Unlocked, the reading follows (9, 3): atan(9/3) is 71.57°, and the expected 71.5° keeps
        // the first decimal without rounding.
        assertEquals("71.5°", Screen.angle(activity));
    }

    @Test
    public void touchModeMeasuresTheAngleBetweenTheDraggedLinesAndIsKept() {
        ActivityController<MainActivity> controller = Screen.launch();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.toggleMode).performClick();

        assertEquals("Touch mode", Screen.info(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pandulumView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lockButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.calibration).getVisibility());
        assertEquals(ProtractorScaleView.SCALE_TYPE_TOUCH, ((ProtractorScaleView) activity.findViewById(R.id.scaleView)).scaleType);
        assertEquals("90.0°", Screen.angle(activity));

        // The first line starts 45° right of straight down, seen from the centre near the top.
        View touch = activity.findViewById(R.id.touchView);
        // Half the width across and 8% of 99% of the height down, cut to whole pixels; the test
        // takes this point as the centre of the lines.
        float x = touch.getWidth() / 2f, y = (int) (0.08 * 0.99f * touch.getHeight());
        // A press 100 right and 100 below the centre grabs that line, and the move to straight
        // below the centre turns it straight down, so the 90° opening shrinks by 45°.
        Screen.touch(activity, MotionEvent.ACTION_DOWN, x + 100, y + 100);
        Screen.touch(activity, MotionEvent.ACTION_MOVE, x, y + 100);
        Screen.touch(activity, MotionEvent.ACTION_UP, x, y + 100);
        assertEquals("45.0°", Screen.angle(activity));
        // A touch at the height of the centre pins the line to the horizontal.
        Screen.touch(activity, MotionEvent.ACTION_DOWN, x, y + 100);
        // The reading goes from 45° to 135°, 90° more, as the line swings from straight down to
        // the horizontal.
        Screen.touch(activity, MotionEvent.ACTION_MOVE, x + 100, y);
        assertEquals("135.0°", Screen.angle(activity));

        // After a relaunch the screen comes back in touch mode, so the mode is stored.
        MainActivity again = Screen.relaunch(controller);
        assertEquals(View.VISIBLE, again.findViewById(R.id.touchView).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.pandulumView).getVisibility());
    }

    @Test
    public void buttonsFadeAfterAWhileAndComeBackOnAnyTouch() {
        MainActivity activity = Screen.launch().get();
        View buttons = activity.findViewById(R.id.buttons_container);
        Animation fade = buttons.getAnimation();
        long start = AnimationUtils.currentAnimationTimeMillis();

        // Sampled against the start time: full alpha at 0 and at 3 s, none by 6 s and still none
        // at 60 s, so the buttons stay hidden once they have faded.
        assertEquals(1f, alphaAt(fade, start), 0f);
        assertEquals(1f, alphaAt(fade, start + 3000), 0f);
        assertEquals(0f, alphaAt(fade, start + 6000), 0f);
        assertEquals(0f, alphaAt(fade, start + 60000), 0f);

        // Any touch, here near the top-left corner, starts a new animation that is at full alpha
        // 61 s after the first start.
        Screen.touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(1f, alphaAt(buttons.getAnimation(), start + 61000), 0f);
    }

    /**
     * getTransformation fills the transformation for the given time, so the fade can be checked at
     * any moment without running the clock.
     */
    private static float alphaAt(Animation animation, long time) {
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        return transformation.getAlpha();
    }
}
