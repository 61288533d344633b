/*
 * Shows a titleless dialog with one sound-effects checkbox and a close button; the box starts from
 * the stored setting and each toggle writes straight back through Settings, so nothing waits for
 * the close.
 */
package com.dranotia.protractor.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dranotia.protractor.R;
import com.rennenia.applib.logic.Settings;

/**
 * The app's settings: sound effects on or off, stored as soon as it changes.
 */
public class SettingsDialog extends Dialog {

    public SettingsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because a window refuses
        // feature requests once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_dialog);

        CheckBox soundFx = findViewById(R.id.sound_fx);
        // The box is filled in before the listener is attached, so setting the stored value here
        // writes nothing back.
        soundFx.setChecked(Settings.isSoundFXOn(getContext()));
        soundFx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setSoundFXOn(getContext(), isChecked);
            }
        });
        findViewById(R.id.settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
