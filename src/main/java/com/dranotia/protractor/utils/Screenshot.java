/*
 * Captures the activity's content view, optionally drawn over a decoded camera frame, saves it as
 * a JPEG in a Protractor folder on external storage, and then plays a shrinking preview of it.
 * shoot is the entry point: it stores the activity in a static field that the later steps read,
 * builds the bitmap through screenShotCore, and writes it with screenShot. Only if the write
 * succeeds does it start screenShotPopUP; otherwise it shows the screen_failed message. The
 * preview's animation listener plays the shutter sound through shootSound once the shrink ends,
 * then removes the preview.
 */
package com.dranotia.protractor.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennenia.applib.logic.Settings;
import com.dranotia.protractor.R;
import com.dranotia.protractor.activity.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Screenshot {
    /**
     * Set by every shoot call; shootSound and the capture steps read it, so shootSound needs an
     * earlier shoot to have run.
     */
    private static MainActivity mActivity;
    /**
     * Resolved once, when the class is initialised, from the external storage root.
     */
    private static final String SCREENSHOTS_LOCATIONS =
        Environment.getExternalStorageDirectory().toString() + "/Protractor";
    private static FrameLayout content;
    /**
     * Created lazily on the first sound and reused by later shots.
     */
    static MediaPlayer _shootMP = null;

    public static void shoot(MainActivity a, byte[] cam) {
        mActivity = a;
        Bitmap b = screenShotCore(cam);
        if (screenShot(b)) {
            screenShotPopUP(b);
        } else {
            mActivity.showInfo(mActivity.getString(R.string.screen_failed));
        }
    }

    /**
     * Turns drawing caching on, builds the cache, takes a bitmap from it and turns caching off
     * again, so caching is only enabled during the capture.
     */
    private static Bitmap screenShotCore() {
        View contentView =
                mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.setDrawingCacheEnabled(true);
        contentView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
        contentView.setDrawingCacheEnabled(false);
        return bitmap;

    }

    public static void shootSound() {
        // No sound is played when the sound-effects setting is off.
        if (Settings.isSoundFXOn(mActivity)) {
            if (_shootMP == null) {
                _shootMP = MediaPlayer.create(mActivity,
                        Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            // MediaPlayer.create returns null when it cannot prepare the file, so the player is
            // checked again before use.
            if (_shootMP != null) {
                _shootMP.start();
            }
        }
    }

    private static Bitmap screenShotCore(byte[] cam) {
        Bitmap cs;
        // Without camera bytes, only the view contents are captured.
        if (cam == null) {
            cs = screenShotCore();
        } else {
            View contentView =
                    mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.setDrawingCacheEnabled(true);
            contentView.buildDrawingCache();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            // RGB_565 stores two bytes per pixel and has no alpha channel.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inScaled = false;
            Bitmap second = BitmapFactory.decodeByteArray(cam, 0, cam.length, opts);
            System.gc();
            Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
            // Stretches the camera frame to the cached view size so both images line up at the
            // origin.
            second = Bitmap.createScaledBitmap(second, bitmap.getWidth(), bitmap.getHeight(), true);
            // Parts of the view drawn transparent let the camera frame beneath show through in the
            // combined image.
            cs = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas comboImage = new Canvas(cs);
            // camera frame first, then the view contents on top of it
            comboImage.drawBitmap(second, 0f, 0f, null);
            comboImage.drawBitmap(bitmap, 0f, 0f, null);
            contentView.setDrawingCacheEnabled(false);
        }
        return cs;
    }

    private static boolean screenShot(Bitmap bitmap) {
        File imageFile = new File(filename());
        File mFolder = new File(SCREENSHOTS_LOCATIONS);

        // mkdir creates only the last folder level; its result is not checked, so a failure
        // surfaces later as FileNotFoundException.
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }
        int quality = 90;
        OutputStream fout = null;
        try {
            fout = new FileOutputStream(imageFile);

            // Quality 90 on the 0–100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fout);
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            Log.e("SCREENSHOT", e.getLocalizedMessage());
            return false;

        } catch (IOException e) {
            Log.e("SCREENSHOT2", e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
        // Asks the media scanner to index the new file so gallery apps can list it.
        mActivity.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
        return true;
    }

    /**
     * The name is a GMT timestamp with one-second resolution, so two shots in the same second get
     * the same path, and the second one overwrites the first.
     */
    @SuppressLint("SimpleDateFormat")
    private static String filename() {
        String filename;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("dd-MM-yyy-HH-mm-ss");
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        String localTime = date.format(currentLocalTime);
        filename = SCREENSHOTS_LOCATIONS + "/" + localTime + ".jpg";
        return filename;
    }

    /**
     * Lays the captured image full size over content_frame, then animates it down to a small
     * preview before removing it.
     */
    private static void screenShotPopUP(Bitmap b) {
        content = mActivity.findViewById(R.id.content_frame);
        ImageView im = new ImageView(mActivity);
        im.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        im.setScaleType(ImageView.ScaleType.FIT_XY);
        im.setImageBitmap(b);
        content.addView(im);
        // With the default pivot at the top-left, scaling to 0.5 while translating by 0.25 of the
        // parent centres the result: in a parent of width 800, the image ends 400 wide at x
        // 200..600.
        ScaleAnimation scale = new ScaleAnimation(1f, .5f, 1f, .5f);
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.25f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.25f);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scale);
        set.addAnimation(trans);
        set.setDuration(300);
        // Keeps the shrunken end state visible until the view is removed.
        set.setFillAfter(true);
        set.setInterpolator(mActivity, android.R.anim.decelerate_interpolator);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mActivity.showInfo(
                        mActivity.getString(R.string.screen_created) + SCREENSHOTS_LOCATIONS);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d("SHOOTER", "SHOOTER");
                // The shutter sound plays when the shrink finishes, and the preview is removed 500
                // ms later, without holding up the UI thread.
                Screenshot.shootSound();
                content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(im);
                    }
                }, 500);
            }
        });
        im.setVisibility(View.VISIBLE);
        im.startAnimation(set);
    }
}
