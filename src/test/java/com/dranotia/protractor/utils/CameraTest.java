/*
 * Robolectric tests drive MainActivity's camera background and its capture button, with
 * FramingCamera as the shadow camera and one back-facing camera registered before each test.
 * Camera permission grants or refusals steer the toggle into a live CameraPreview or a settings
 * prompt, and the preview's state carries over a relaunch. Captures are checked through the
 * broadcast that names the saved file, the pop-up animation that follows and the click sound's
 * player. The tests share static state in ShadowCamera and Screenshot._shootMP, so backCamera
 * resets or refills it first.
 */
package com.dranotia.protractor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.protractor.R;
import com.dranotia.protractor.Screen;
import com.dranotia.protractor.activity.MainActivity;
import com.dranotia.protractor.view.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The camera background and the capture, the shadow camera standing in for the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.FramingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /** The shadow camera, handing its picture callback a real JPEG frame. */
    @Implements(Camera.class)
    public static class FramingCamera extends ShadowCamera {
        /**
         * Only the JPEG callback is served: shutter and raw are ignored, and the frame is
         * delivered at once on the calling thread, so a capture completes within the click that
         * started it.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // A 40x30 solid red frame; its width differs from the screen's, and its color is what
            // the capture test later finds in the saved picture's clear area.
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, frame);
            // The Camera argument is null, so the code under test must not rely on it in its
            // picture callback.
            jpeg.onPictureTaken(frame.toByteArray(), null);
        }
    }

    /**
     * Robolectric's application for this test, used both to grant permissions and to read the
     * broadcasts the app sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backCamera() {
        // Registers camera id 0 as back-facing, so there is a camera for the activity to open; the
        // shadow's camera list is static, which is why this runs before every test.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // AsyncTasks run inline on the calling thread, so the camera opening started by a tap
        // finishes before the tap returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The click sound needs registered media info, or the shadow media player refuses that
        // data source; the 300 ms length lets playback reach completion as the looper advances.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///system/media/audio/ui/camera_click.ogg")), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Static and kept between tests, so it is cleared here for the sound assertions to see
        // only this test's player.
        Screenshot._shootMP = null;
    }

    @Test
    public void cameraToggleShowsThePreviewUnderTheProtractorAndIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Screen.launch();
        MainActivity activity = controller.get();
        ImageView toggle = activity.findViewById(R.id.cameraToggle);

        Screen.tap(activity, R.id.cameraToggle);
        // The loader was shown while the camera opened, and is gone once it has.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader instanceof ProgressDialog);
        assertFalse(loader.isShowing());
        assertTrue(preview(activity) instanceof CameraPreview);
        assertEquals("Camera on", Screen.info(activity));
        // With the camera on, the toggle shows the icon for turning it off.
        assertEquals(R.drawable.camera_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        controller.pause().stop().destroy();
        controller = Screen.launch();
        activity = controller.get();
        // No new loader appears after the relaunch, yet a preview is present, so the camera-on
        // choice outlived the destroyed activity.
        assertEquals(loader, ShadowDialog.getLatestDialog());
        CameraPreview preview = (CameraPreview) preview(activity);
        assertNotNull(preview);
        activity.findViewById(R.id.cameraToggle).performClick();
        // Reads the preview's field named "camera" to check that turning the toggle off released
        // it.
        assertTrue(shadowOf((Camera) Screen.field(preview, "camera")).isReleased());
        assertNull(preview(activity));
        assertEquals("Camera off", Screen.info(activity));

        // Left while the camera opens, the screen lets it go, and opens it again on coming back.
        activity.findViewById(R.id.cameraToggle).performClick();
        // Pausing and stopping before the main looper runs covers the case where the screen is
        // left while the camera is still opening.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertNull(preview(activity));
        assertTrue(shadowOf((Camera) Screen.field(activity, "hCamera")).isReleased());
        controller.start();
        ShadowLooper.idleMainLooper();
        assertTrue(preview(activity) instanceof CameraPreview);
    }

    @Test
    public void cameraToggleWithoutPermissionAsksAndExplainsARefusal() {
        // Camera permission is not granted in this test, so the toggle must ask for it.
        MainActivity activity = Screen.launch().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        // Lists MainActivity as the top activity of the running task, for code that checks this
        // before showing its explanation.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        String[] camera = {Manifest.permission.CAMERA};

        activity.findViewById(R.id.cameraToggle).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains what has been started so far, so the next read returns only the settings screen
        // opened by the dialog.
        shadowOf(activity).getNextStartedActivity();
        assertNull(preview(activity));
        assertEquals(R.drawable.camera_on, shadowOf(((ImageView) activity.findViewById(R.id.cameraToggle)).getDrawable()).getCreatedFromResId());

        // A refusal shows the explanation dialog; its positive button opens this app's details
        // page in Settings and closes the dialog.
        activity.onRequestPermissionsResult(9999, camera, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_requires_camera), ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dranotia.protractor"), settings.getData());
        assertFalse(explanation.isShowing());

        // A second refusal, answered with the negative button, only closes the dialog and starts
        // nothing.
        activity.onRequestPermissionsResult(9999, camera, new int[] {PackageManager.PERMISSION_DENIED});
        explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(explanation.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(camera);
        activity.onRequestPermissionsResult(9999, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(preview(activity) instanceof CameraPreview);
        assertEquals("Camera on", Screen.info(activity));
    }

    @Test
    public void captureWithTheCameraSavesTheFrameUnderTheProtractorOncePerFiveSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Screen.launch().get();
        activity.findViewById(R.id.cameraToggle).performClick();
        ShadowLooper.idleMainLooper();
        // Kept to show that the preview after the capture is a new instance.
        CameraPreview before = (CameraPreview) preview(activity);

        activity.findViewById(R.id.capture).performClick();
        File saved = lastSaved();
        assertEquals("Protractor", saved.getParentFile().getName());
        Bitmap picture = BitmapFactory.decodeByteArray(read(saved), 0, (int) saved.length());
        // The saved picture is as wide as the screen content, not the 40 pixel camera frame, so it
        // is the screen with the frame beneath it.
        assertEquals(activity.findViewById(android.R.id.content).getWidth(), picture.getWidth());
        // The camera frame shows where the protractor leaves the screen clear.
        int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 2 / 3);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
        popUp(activity);
        assertEquals("Saved in " + saved.getParent(), Screen.info(activity));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(Screenshot._shootMP).getState());
        // The camera stops its preview for a picture, so the preview is built anew.
        ShadowLooper.idleMainLooper();
        assertTrue(preview(activity) instanceof CameraPreview && preview(activity) != before);

        // A second capture right after the first sends no broadcast, so nothing new is saved
        // within five seconds.
        int told = shadowOf(app).getBroadcastIntents().size();
        activity.findViewById(R.id.capture).performClick();
        assertEquals(told, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void captureWithTheCameraOffSavesTheScreenOnceStorageIsGranted() {
        MainActivity activity = Screen.launch().get();
        // With storage permission missing, the capture only asks for it, and nothing is broadcast
        // as saved.
        activity.findViewById(R.id.capture).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With sound effects off, a capture creates no click player, so _shootMP stays null.
        com.rennenia.applib.logic.Settings.setSoundFXOn(activity, false);
        activity.findViewById(R.id.capture).performClick();
        assertTrue(lastSaved().getName().endsWith(".jpg"));
        popUp(activity);
        assertNull(Screenshot._shootMP);
    }

    private static View preview(MainActivity activity) {
        // The preview is the first child of the cameraPreview frame; null means the camera is off.
        return ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
    }

    /** The picture that the gallery was told of. */
    private File lastSaved() {
        // The newest broadcast's data URI is taken as the saved file; with no broadcast at all,
        // get throws rather than returning null.
        List<Intent> told = shadowOf(app).getBroadcastIntents();
        File file = new File(told.get(told.size() - 1).getData().getPath());
        assertTrue(file.length() > 0);
        return file;
    }

    /** Plays the pop-up of the saved picture through, as the display's frames would. */
    private static void popUp(MainActivity activity) {
        FrameLayout content = activity.findViewById(R.id.content_frame);
        // The pop-up is taken as the last child added to the content frame.
        View popUp = content.getChildAt(content.getChildCount() - 1);
        Animation shrink = popUp.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Asking for the transformation at now and again a second later runs the animation to its
        // end without real frames.
        shrink.getTransformation(now, new Transformation());
        shrink.getTransformation(now + 1000, new Transformation());
        // The shrunk picture stays a moment while the screen goes on, then leaves.
        assertEquals(content, popUp.getParent());
        // Advancing the main looper by 500 ms lets the delayed removal run, after which the pop-up
        // is no longer a child.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(-1, content.indexOfChild(popUp));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // An I/O failure becomes an AssertionError, so the calling test fails instead of
            // having to declare IOException.
            throw new AssertionError(e);
        }
    }
}
