package com.dranotia.protractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.dranotia.protractor.activity.MainActivity;
import com.rennenia.applib.logic.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: launches the screen as the launcher does and plays the user's part on it. */
public final class Screen {

    private Screen() {
    }

    /** Launches MainActivity on a device with an accelerometer, as a new start of the app. */
    public static ActivityController<MainActivity> launch() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Closes the screen and launches it again. */
    public static MainActivity relaunch(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        return launch().get();
    }

    public static SharedPreferences prefs() {
        return Settings.getPrefs(RuntimeEnvironment.getApplication());
    }

    /** Holds the phone still with the given accelerometer reading long enough for it to settle. */
    public static void tilt(float x, float y) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 40; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(i).build());
        }
    }

    /** Draws the screen once, as the display would, and returns the angle text it shows. */
    public static String angle(MainActivity activity) {
        View content = activity.findViewById(R.id.content_frame);
        content.draw(new Canvas(Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888)));
        return (String) field(activity.findViewById(R.id.degPrint), "text");
    }

    public static String info(MainActivity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.mode_text)).getText().toString();
    }

    public static void touch(MainActivity activity, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap at the view's centre, given to the window as a user's would be. */
    public static void tap(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
