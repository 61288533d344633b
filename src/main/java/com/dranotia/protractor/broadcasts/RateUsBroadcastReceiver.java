package com.dranotia.protractor.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranotia.protractor.activity.SideMenuActivity;
import com.rennenia.applib.logic.Settings;

/**
 * Answers the rate-us prompt for the side menu: a cancel keeps the Rate Us row, a rating, high
 * or low, hides it for good.
 */
public class RateUsBroadcastReceiver extends BroadcastReceiver {

	private final SideMenuActivity activity;

	public RateUsBroadcastReceiver(SideMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean canceled = "broadcast_rate_us_cancel_clicked".equals(intent.getAction());
		Settings.getPrefs(context).edit().putBoolean(SideMenuActivity.RATE_US_CANCELED, canceled).commit();
		if (canceled) {
			activity.showRateUs();
		} else {
			activity.hideRateUs();
		}
	}
}
