/*
 * Runs a protractor screen whose angle comes either from a pendulum in plumb mode or from a touch
 * dial in touch mode, optionally drawn over a live back-camera preview. Both sources report
 * through onAngleChanged and onOrientationChanged, which write to degOutView. The camera is opened
 * off the UI thread by CameraLoader, wrapped in a CameraPreview and added to the preview frame,
 * and releaseCamera undoes this on stop, on toggle-off and after each picture. Camera and storage
 * permission requests share two request codes that onRequestPermissionsResult routes, falling back
 * to a settings dialog when denied. Nearly every user action ends in showButtons, which replays
 * the button animation.
 */
package com.dranotia.protractor.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.arch.lifecycle.Lifecycle;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dranotia.protractor.R;
import com.dranotia.protractor.utils.ProtractorListener;
import com.dranotia.protractor.utils.Screenshot;
import com.dranotia.protractor.view.AngleView;
import com.dranotia.protractor.view.CameraPreview;
import com.dranotia.protractor.view.ProtractorScaleView;
import com.google.android.gms.ads.AdListener;

public class MainActivity extends SideMenuActivity implements CameraPreview.ShootListener,ProtractorListener,View.OnTouchListener {

    //region Fields

    private final String MODE_TAG = "LAST_MODE";

    //Layout
    private FrameLayout preview;
    /**
     * Calibration button, shown only in plumb mode.
     */
    private View calibrate;
    private AngleView degOutView;
    private ImageView modeToggle;
    private View buttonsContainer;

    //Screen mode
    private boolean mode;

    //Buttons Animation
    private Animation buttonsAnim;

    //Camera view
    private CameraPreview mPreview;
    /**
     * Written by CameraLoader on its background thread and read back in onPostExecute on the UI
     * thread.
     */
    private Camera hCamera;
    //Last shoot time
    private long lastShoot = 0 ;

    //Permissions request
    private int CameraRequestCode = 9999;
    /**
     * Request codes that onRequestPermissionsResult and showPermissionDialog use to tell the
     * camera request from the storage request.
     */
    private int StorageRequestCode = 9998;

    /**
     * True from the moment showPermissionDialog opens its dialog until either of its buttons is
     * pressed.
     */
    private boolean myDialogShown = false;

    //Plumb reading frozen by the lock button
    private boolean locked;

//endregion

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buttonsAnim = AnimationUtils.loadAnimation(this, R.anim.buttons_anim);
        buttonsContainer = findViewById(R.id.buttons_container);
        buttonsContainer.setOnTouchListener(this);
        degOutView = findViewById(R.id.degPrint);

        pendulumView.setProtractorListener(this);
        protractorTouch.setProtractorListener(this);

        modeToggle = findViewById(R.id.toggleMode);
        // The stored mode is inverted here because switchMode flips it again. On first launch the
        // default true becomes false, and switchMode turns it into true, which is plumb mode.
        mode = !getPrefs().getBoolean(MODE_TAG,true);

        calibrate = findViewById(R.id.calibration);

        // Besides setting visibility, this starts the pendulum in plumb mode, saves the mode and
        // shows the mode message.
        switchMode(modeToggle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the preview that onStop released, without the loader, when the camera was left
        // on.
        if (mPreview == null && cameraIsOn)
           initCameraPreview(false);

        // The pendulum scale is used for plumb mode and the touch scale for touch mode. switchMode
        // uses the same mapping.
        protractorScale.setScaleType(mode ? ProtractorScaleView.SCALE_TYPE_PENDULUM : ProtractorScaleView.SCALE_TYPE_TOUCH);
        // The pendulum runs only in plumb mode and follows the activity's start and stop, unless
        // the lock has frozen it.
        if(mode && !locked)
            pendulumView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is given up whenever the screen stops; onStart reopens it.
        if (mPreview != null && cameraIsOn)
            releaseCamera();
        // In touch mode switchMode has already stopped the pendulum, so it is stopped here only in
        // plumb mode.
        if(mode)
            pendulumView.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
       showButtons();
    }
    //endregion

    @Override
    public void cameraToggle(View camView) {
        // super.cameraToggle is reached on the turn-on path only when initCameraPreview returns
        // true. Otherwise a permission request is made, and a grant comes back through
        // onRequestPermissionsResult, which calls this method again.
        if(!cameraIsOn) {
            if (initCameraPreview(true)) {
                showInfo(R.string.info_camera_on);
                super.cameraToggle(camView);
            }
        }
        else {
            if (mPreview != null)
                releaseCamera();
            showInfo(R.string.info_camera_off);
            super.cameraToggle(camView);
        }
        showButtons();
    }

    /**
     * Returns true as soon as the loader task is started, not when the camera is open, so the
     * camera can still fail to open afterwards. Without the camera permission, or if starting the
     * task throws, the permission is requested and false is returned.
     */
    private boolean initCameraPreview(boolean loader){
            boolean started;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            try {
                new CameraLoader(loader).execute();
                started = true;
            }
            catch (Exception e) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CameraRequestCode);
                started = false;
            }
            else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},CameraRequestCode);
                started = false;
            }
        return started;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // If request is cancelled, the result arrays are empty.


      if ( requestCode == CameraRequestCode) {
            // A camera grant retries the toggle with a null view. A denial shows this screen's own
            // dialog unless the system permission screen is still on top.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                cameraToggle(null);
            else if(!isPermissionDialogShown())
                showPermissionDialog(CameraRequestCode);
      }
      else if(requestCode == StorageRequestCode) {
          // A storage grant needs no follow-up, so the user has to tap the shoot button again.
          if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
          else if (!isPermissionDialogShown())
              showPermissionDialog(StorageRequestCode);
      }

    }

    /**
     * Reads only the top task and compares its top activity's class name against the system
     * permission-grant screen.
     */
    public boolean isPermissionDialogShown() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
        ComponentName componentInfo = taskInfo.topActivity;
        if ("com.android.packageinstaller.permission.ui.GrantPermissionsActivity".equals(componentInfo.getClassName())) {
            return true;
        }
        return false;
    }
    /**
     * The dialog cannot be cancelled, so only its two buttons close it. OK opens this app's
     * details page in system settings, where the permission can be granted by hand.
     */
    private void showPermissionDialog(final int permission) {
        myDialogShown = true;
        int text = R.string.app_requires_camera;
        if(permission == StorageRequestCode)
            text = R.string.app_requires_storage;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialogShown = false;
                        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        myAppSettings.setData(uri);
                        startActivity(myAppSettings);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myDialogShown = false;
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    //region Camera - Shoot
    private void releaseCamera(){
        // mPreview is cleared at the end, so a second call does nothing.
        if (mPreview != null) {
            mPreview.release();
            if (preview != null)
                preview.removeView(mPreview);
            mPreview = null;
        }
    }


    /**
     * Walks the cameras in index order and returns the first back-facing one that opens. A
     * RuntimeException from Camera.open moves on to the next one, and null comes back when none
     * opens.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        c = Camera.open(camIdx); // attempt to get a Camera instance
                        return c;
                    } catch (RuntimeException e) {
                    }
                }
            }

        return c; // returns null if camera is unavailable
    }


    /**
     * Called by CameraPreview with the picture data; the image is saved only when storage
     * permission is already held.
     */
    @Override
    public void onShoot(byte [] data) {
        if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            try {
                Screenshot.shoot(this, data);
            }
            catch (OutOfMemoryError e) {
                showInfo(R.string.low_ram);
            }
            catch (Exception e){
                // Any other failure while saving is reported, and storage permission is asked for
                // again.
                showInfo(R.string.screen_failed);
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StorageRequestCode);
            }
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StorageRequestCode);
        }
        // After the picture, the old preview is released and a fresh one is loaded without the
        // loader.
        if(cameraIsOn) {
            releaseCamera();
            initCameraPreview(false);
        }
        showButtons();
    }
    //endregion

    //region Toolbox interface
    @Override
    public void onAngleChanged(float angle) {

        String one, two;
            // The integer part is truncated toward zero. For example, -0.46 gives "-0" here and
            // "4" on the next line.
            one = (angle < 0 && angle > -1 ? "-" : "") + (int)angle;
        // Keeps only the first decimal digit, unsigned. For example, -12.37 gives "-12" from the
        // line above and 3 here, because 123.7 % 10 is 3.7. Between -1 and 0 the integer part is
        // 0, so the line above writes the sign itself.
        two = String.valueOf((int)(Math.abs(angle) * 10.0F % 10.0F));
        degOutView.setAngle(getString(R.string.deg_msg,one,two));
    }

    @Override
    public void onOrientationChanged(boolean horizontal) {
        // Passes the orientation flag straight to the display so the readout can be drawn
        // inverted.
        degOutView.setInvert(horizontal);
    }

    private void switchMode(View view) {
        // A true mode means plumb (pendulum) mode and false means touch mode.
        mode = !mode;
        if(mode){
            pendulumView.setVisibility(View.VISIBLE);
            protractorTouch.setVisibility(View.INVISIBLE);
            modeToggle.setImageResource(R.drawable.mode1);
            pendulumView.onStart();
            findViewById(R.id.lockButton).setVisibility(View.VISIBLE);
            calibrate.setVisibility(View.VISIBLE);
            showInfo(R.string.info_mode_plumb);

        }
        else {
            pendulumView.onStop();
            pendulumView.setVisibility(View.INVISIBLE);
            modeToggle.setImageResource(R.drawable.mode2);
            protractorTouch.setVisibility(View.VISIBLE);
            // Pushes the current touch angle so the readout updates at once instead of keeping the
            // last pendulum value.
            protractorTouch.notifyAngles();
            findViewById(R.id.lockButton).setVisibility(View.INVISIBLE);
            calibrate.setVisibility(View.INVISIBLE);
            showInfo(R.string.info_mode_touch);
        }
        protractorScale.setScaleType(mode ? ProtractorScaleView.SCALE_TYPE_PENDULUM : ProtractorScaleView.SCALE_TYPE_TOUCH);

        // commit writes the preference synchronously, so the mode is saved before the method
        // returns.
        getPrefs().edit().putBoolean(MODE_TAG,mode).commit();
        showButtons();
    }

    public void modeToggle(final View view) {
        // The elapsed time is measured in whole seconds, and the timestamp is recorded before the
        // ad is tried, so a failed ad still starts a new 180-second wait. If interstitial returns
        // false, the mode switches at once; otherwise it switches after the ad closes or fails to
        // load, so each path switches exactly once.
        if((System.currentTimeMillis() - getLastTimeAdShown())/1000 > 180) {
            setLastAdShown(System.currentTimeMillis());
            //Show interstitial ad at most once every 3 minutes of mode switching
            if (!interstitial(1, true, new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    switchMode(view);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    switchMode(view);
                }
            }))
                switchMode(view);
        }else switchMode(view);
    }

    public void lockToggle(View view) {
        // locked is set to whether the pendulum was running before this tap, so it is true right
        // after a lock and false after an unlock. onStart reads it so that it does not restart a
        // frozen pendulum.
        locked = pendulumView.isOn();
        if(pendulumView.isOn()){
            pendulumView.onStop();
            ((ImageView)view).setImageResource(R.drawable.lock);
            showInfo(R.string.info_locked);
        }else {
            pendulumView.onStart();
            ((ImageView)view).setImageResource(R.drawable.lock_un);
            showInfo(R.string.info_unlocked);
        }
        showButtons();
    }

    public void screenClick(View view){
        // Presses less than 5000 ms apart are ignored. lastShoot is updated only after a picture
        // is requested or a screenshot is saved, so a failure allows an immediate retry.
        if((System.currentTimeMillis() - lastShoot) > 5000) {
            try {
                if (mPreview != null) {
                    // With a camera preview, saving happens later in onShoot once the picture data
                    // arrives.
                    mPreview.takePicture();
                    lastShoot = System.currentTimeMillis();
                }
                else {
                    if( ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                        try {
                            // Without a preview, null data is passed, so only the screen itself is
                            // captured.
                            Screenshot.shoot(this, null);
                            lastShoot = System.currentTimeMillis();
                        }
                        catch (OutOfMemoryError e) {
                            showInfo(R.string.low_ram);
                        }
                        catch (Exception e){
                            showInfo(R.string.screen_failed);
                            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StorageRequestCode);
                        }
                    }
                    else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, StorageRequestCode);
                    }
                }
            }catch (Exception e){}
            showButtons();
        }
    }
    //endregion

    public void onCalibrate(View view) {
        // Calibration is handled entirely by the pendulum view.
        pendulumView.calibrate();
        showButtons();
        showInfo(R.string.info_calibrated);
    }

    public void showButtons(){
        // Resetting and clearing first makes the animation restart from its beginning even while
        // it is still running.
        buttonsAnim.reset();
        buttonsContainer.clearAnimation();
        buttonsContainer.startAnimation(buttonsAnim);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        showButtons();
        // Returning false leaves the touch unconsumed, so it still reaches the views that handle
        // it.
        return false;
    }

    /**
     * Opens the back camera on a background thread and attaches the preview on the UI thread. The
     * loader flag shows a progress indicator only for the manual toggle, not for automatic
     * reopens.
     */
    private class CameraLoader extends AsyncTask<Void,Void,Void> {

        boolean loader;

        public CameraLoader(boolean loader) {
            this.loader = loader;
        }

        @Override
        protected void onPreExecute() {
            if(loader)
                showLoader();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without the camera feature, no camera is opened here.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // Create an instance of Camera
                hCamera = getCameraInstance();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When no camera opened, nothing is added and the screen stays without a preview.
            if(hCamera != null) {
                mPreview = new CameraPreview(MainActivity.this, hCamera, MainActivity.this);
                // The frame is looked up here and kept in the field that releaseCamera uses to
                // remove the preview.
                preview = findViewById(R.id.cameraPreview);
                preview.addView(mPreview);
                // Left before the camera opened, the screen lets it go; onStart opens it again.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    releaseCamera();
            }
            if(loader)
                hideLoader();
        }
    }

}
