/*
 * Gives the app's screens shared jobs on top of FragmentActivity: the stored preferences, an
 * interstitial ad unless ads were bought, the remove-ads purchase, store, share and social links,
 * a star-rating prompt and a double Back press to leave. Subclasses supply the banner image, the
 * market address and the view that opens the social page, which onPostCreate wires once onCreate
 * has run. The prompt reports each answer as a broadcast, so a receiver elsewhere can react, and
 * it stores a rating through Settings.
 */
package com.rennenia.applib.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.vending.billing.Billing;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;

/**
 * The library's base screen: preferences, ads, the remove-ads purchase, the store and social
 * links, the rate-us prompt and the double Back to exit.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/**
	 * The product id passed to Billing.purchase for the remove-ads purchase.
	 */
	private static final String AD_BLOCK_SKU = "remove_ads";
	/** Ratings from this number of stars up count as high. */
	private static final int HIGH_RATING = 4;
	/**
	 * Milliseconds that a first Back press stays armed; a second press within this time leaves the
	 * screen.
	 */
	private static final long BACK_PRESS_INTERVAL = 2000;

	/**
	 * True from a first Back press until the delayed runnable clears it BACK_PRESS_INTERVAL later.
	 */
	private boolean backPressedOnce;
	private ProgressDialog loader;

	protected void onCreate(Bundle savedInstanceState, int arg1, int arg2, int arg3) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass builds its views in onCreate, so the container exists only from here on.
		getGooglePlusContainer().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPage(getString(R.string.applib_google_plus_page));
			}
		});
	}

	public SharedPreferences getPrefs() {
		return Settings.getPrefs(this);
	}

	/**
	 * Returns true only when an ad will show and the listener will be called back.
	 */
	public boolean interstitial(int arg1, boolean arg2, AdListener listener) {
		// Once ads are bought, no interstitial is shown and the listener is never called.
		if (Settings.isAdBlocked(this)) {
			return false;
		}
		InterstitialAd ad = new InterstitialAd(this);
		if (!ad.isLoaded()) {
			return false;
		}
		ad.setAdListener(listener);
		ad.show();
		return true;
	}

	public void buyAdblock() {
		// A true answer stores the block in Settings before adBlockBought runs, so the hook
		// already sees isAdBlocked as true; a false answer only shows the not-paid toast.
		if (Billing.purchase(AD_BLOCK_SKU)) {
			Settings.setAdBlocked(this);
			adBlockBought();
		} else {
			Toast.makeText(this, R.string.applib_not_paid, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hook for subclasses to react to a paid purchase, such as hiding ad rows; it does nothing
	 * here.
	 */
	protected void adBlockBought() {
	}

	public void otherApps() {
		openPage(getMarketUri());
	}

	public void share() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The shared text is the app name, a space and the store page, for example "Protractor"
		// followed by the store address.
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " " + getStorePage());
		startActivity(Intent.createChooser(send, getString(R.string.applib_sidemenu_share_button)));
	}

	public void fblike() {
		openPage(getString(R.string.applib_facebook_page));
	}

	/**
	 * A high rating opens the store page. Every answer is broadcast, and a rating, high or low,
	 * marks the prompt answered.
	 */
	public void rateUs() {
		// Inflated with no parent, because the dialog places the view itself through setView.
		View view = getLayoutInflater().inflate(R.layout.applib_rate_us, null);
		((ImageView) view.findViewById(R.id.rate_us_banner)).setImageResource(getBannerResID());
		RatingBar stars = view.findViewById(R.id.rate_us_stars);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.applib_sidemenu_rateus_button)
				.setView(view)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling here, rather than dismissing, sends this button through the
						// same cancel listener as Back or a touch outside, so every way of leaving
						// without a rating sends the cancel broadcast.
						dialog.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						sendBroadcast(new Intent("broadcast_rate_us_cancel_clicked"));
					}
				}).create();
		stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				Settings.setRateUsAnswered(BaseFragmentActivity.this);
				// Ratings from 4 stars up count as high: 4 and 5 open the store page, while 0 to
				// 3.5 only send the low-rate broadcast. Both paths have stored the answer first.
				if (rating >= HIGH_RATING) {
					openPage(getStorePage());
					sendBroadcast(new Intent("broadcast_rate_us_rated_clicked"));
				} else {
					sendBroadcast(new Intent("broadcast_rate_us_low_rate_clicked"));
				}
				// Dismiss, not cancel, so a rating never also sends the cancel broadcast.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected boolean isRateUsAlertEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// With the message turned off, every press goes straight to the default Back handling.
		// With it on, a first press arms the flag and shows the toast, and a press within 2000 ms
		// reaches super. A press after the runnable has cleared the flag starts over.
		if (showBackPressAgainMessage() && !backPressedOnce) {
			backPressedOnce = true;
			Toast.makeText(this, R.string.applib_press_back_again, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, BACK_PRESS_INTERVAL);
		} else {
			super.onBackPressed();
		}
	}

	protected boolean showBackPressAgainMessage() {
		return false;
	}

	public void showLoader() {
		// An indeterminate spinner with no title; hideLoader dismisses it and drops the reference.
		loader = ProgressDialog.show(this, null, getString(R.string.applib_loading), true);
	}

	public void hideLoader() {
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}

	private String getStorePage() {
		// The store page string is a format that takes the package name, so each app built on this
		// class links to its own page.
		return getString(R.string.applib_store_page, getPackageName());
	}

	private void openPage(String uri) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	protected abstract int getBannerResID();

	protected abstract String getMarketUri();

	protected abstract View getGooglePlusContainer();
}
