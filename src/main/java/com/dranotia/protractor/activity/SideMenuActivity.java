/*
 * Serves as an abstract base activity that builds a side drawer with a colour-picker header, a
 * six-entry menu list and a footer, wires the pendulum, scale and touch views, and keeps small
 * pieces of state in preferences. onCreate runs initViews before anything else, so every later
 * step can rely on the drawer, adapter and views existing. It then updates launch counters and
 * decides whether to prompt for a rating and whether to list the rating entry. The adapter reads
 * the removeAdsHidden and hidden flags, so each change to them is followed by
 * notifyDataSetChanged. A rating broadcast receiver lives from onCreate to onDestroy.
 */
package com.dranotia.protractor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.BaseFragmentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.CustomTypefaceSpan;
import com.dranotia.protractor.R;
import com.dranotia.protractor.broadcasts.RateUsBroadcastReceiver;
import com.dranotia.protractor.utils.SettingsDialog;
import com.dranotia.protractor.view.ProtractorPendulumView;
import com.dranotia.protractor.view.ProtractorScaleView;
import com.dranotia.protractor.view.ProtractorScreenTouch;

import java.util.concurrent.TimeUnit;

public abstract class SideMenuActivity extends BaseFragmentActivity implements OnClickListener, OnItemClickListener {

	private TextView modeText;
	/**
	 * Read from and written to the default shared preferences, not getPrefs(), and visible to
	 * subclasses that react to the camera state.
	 */
	protected boolean cameraIsOn = false;

	private final String CAMERA_TOGGLE = "camera_toggle";
	private final String SCALE_COLOR = "scale_color";

	private View footer;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private RateUsBroadcastReceiver rateUsBroadcastReceiver;

	/**
	 * Starts true, so the rating row stays hidden until showRateUs is called.
	 */
	private boolean hidden = true;
	protected ProtractorPendulumView pendulumView;
	protected ProtractorScaleView protractorScale;
	protected ProtractorScreenTouch protractorTouch;

	private SideMenuAdapter mMenuAdapter;

	/**
	 * When true, the adapter collapses the remove-ads row to zero height.
	 */
	private boolean removeAdsHidden;

	public final static String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";
	public final static String APP_OPEN_TIME = "APP_OPEN_TIME";
	public final static String LAST_TIME_AD_SHOWN = "LAST_TIME_AD_SHOWN";
	public final static String RATE_US_CANCELED = "RATE_US_CANCELED";
	public final static String RATE_US_SHOWN = "RATE_US_SHOWN";

	/**
	 * Sentinel returned by getLastTimeAdShown when no time has been stored yet.
	 */
	private long AD_NOT_SHOWN = -1;

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 887, 0, 0);
		setContentView(R.layout.activity_main);

		initViews();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// On the very first run the stored time is seeded at 175 seconds before now, so later
		// reads see a time in the past rather than the sentinel.
		if (getLastTimeAdShown() == AD_NOT_SHOWN) {
			setLastAdShown(System.currentTimeMillis() - 1000 * 175);
		}

		// Counts launches; this increment runs before the check below, so on the second launch the
		// count is 2 and passes the "> 1" test.
		Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) + 1).apply();
		if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0l) == 0l) {
			Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
		}

		// Prompts only when all hold: more than 20 hours since the first recorded launch, at least
		// two launches, no earlier prompt, the alert enabled and no answer yet. Setting
		// RATE_US_SHOWN right after the prompt keeps it to one time.
		if (Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0l) != 0l && (System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0l)) > TimeUnit.HOURS.toMillis(20)
				&& Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0) > 1 && !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false) && isRateUsAlertEnabled() && Settings.isRateUsUnanswered(this)) {
			rateUs();
			Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
		}

		// RATE_US_CANCELED defaults to true, so once a prompt has been shown the menu row appears
		// unless that flag was stored as false.
		if (Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false) && Settings.getPrefs(this).getBoolean(RATE_US_CANCELED, true)) {
			showRateUs();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast_rate_us_rated_clicked");
		intentFilter.addAction("broadcast_rate_us_cancel_clicked");
		intentFilter.addAction("broadcast_rate_us_low_rate_clicked");
		rateUsBroadcastReceiver = new RateUsBroadcastReceiver(this);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(rateUsBroadcastReceiver, intentFilter);

		if (Settings.isAdBlocked(this)) {
			removeAdsHidden = true;
		}
	}

	public void setLastAdShown(long time) {
		Settings.getPrefs(this).edit().putLong(LAST_TIME_AD_SHOWN, time).apply();
	}

	public long getLastTimeAdShown() {
		return Settings.getPrefs(this).getLong(LAST_TIME_AD_SHOWN, AD_NOT_SHOWN);
	}

	@Override
	protected void adBlockBought() {
		super.adBlockBought();

		removeAdsHidden = true;
		// Refreshing makes getView collapse the remove-ads row at once.
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(rateUsBroadcastReceiver);
	}

	@Override
	protected boolean showBackPressAgainMessage() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and leaves the activity only when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Defaults to gray, so an unknown id still yields a valid scale colour.
		int color = ProtractorScaleView.SCALE_COLOR_GRAY;
		switch (v.getId()) {
		case R.id.white:
			color = ProtractorScaleView.SCALE_COLOR_GRAY;
			break;

		case R.id.yellow:
			color = ProtractorScaleView.SCALE_COLOR_YELLOW;
			break;

		case R.id.blue:
			color = ProtractorScaleView.SCALE_COLOR_BLUE;
			break;

		case R.id.green:
			color = ProtractorScaleView.SCALE_COLOR_GREEN;
			break;

		case R.id.pink:
			color = ProtractorScaleView.SCALE_COLOR_PINK;
			break;
		default:
			break;
		}
		protractorScale.setScaleColor(color);
		// commit writes synchronously; initViews reads this key to restore the colour on the next
		// start.
		getPrefs().edit().putInt(SCALE_COLOR, color).commit();

		mDrawerLayout.closeDrawers();
	}

	@Override
	protected View getGooglePlusContainer() {
		// Assumes the footer layout's root is a ViewGroup whose first child is the container.
		return ((ViewGroup) footer).getChildAt(0);
	}

	@Override
	protected int getBannerResID() {
		return R.drawable.banner_land;
	}

	private void initViews() {

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.listview_drawer);

		footer = getLayoutInflater().inflate(R.layout.portals_layout, mDrawerList, false);
		// Added with isSelectable false, and before setAdapter, since older ListView versions
		// reject headers and footers added after an adapter is set.
		mDrawerList.addFooterView(footer, null, false);

		// restore the saved camera state
		cameraIsOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(CAMERA_TOGGLE, false);
		ImageButton cameraToggle = findViewById(R.id.cameraToggle);
		// The camera_off image is shown while the camera is on; cameraToggle uses the same
		// mapping.
		cameraToggle.setImageResource(cameraIsOn ? R.drawable.camera_off : R.drawable.camera_on);

		// draw tools
		pendulumView = findViewById(R.id.pandulumView);
		protractorTouch = findViewById(R.id.touchView);
		protractorScale = findViewById(R.id.scaleView);
		// Restores the colour saved by onClick, falling back to gray.
		protractorScale.setScaleColor(getPrefs().getInt(SCALE_COLOR, ProtractorScaleView.SCALE_COLOR_GRAY));

		mMenuAdapter = new SideMenuAdapter();

		mDrawerList.setOnItemClickListener(this);

		View header = getLayoutInflater().inflate(R.layout.title_element, mDrawerList, false);
		// The header takes list position 0, which shifts every menu item's click position up by
		// one in onItemClick.
		mDrawerList.addHeaderView(header);

		modeText = findViewById(R.id.mode_text);

		// side menu header with the colour picker
		TextView tw = header.findViewById(R.id.menu_pick_colour);
		Drawable dr = getResources().getDrawable(R.drawable.menu_1);
		int imgSize = getResources().getDimensionPixelSize(R.dimen.menu_item_image_size);
		if (dr != null) {
			dr.setBounds(0, 0, imgSize, imgSize);
		}
		tw.setCompoundDrawables(dr, null, null, null);

		View v = header.findViewById(R.id.white);
		((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_picker_white));
		v.setOnClickListener(this);

		v = header.findViewById(R.id.yellow);
		((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_picker_yellow));
		v.setOnClickListener(this);

		v = header.findViewById(R.id.pink);
		((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_picker_pink));
		v.setOnClickListener(this);

		v = header.findViewById(R.id.blue);
		((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_picker_blue));
		v.setOnClickListener(this);

		v = header.findViewById(R.id.green);
		((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.color_picker_green));
		v.setOnClickListener(this);

		footer.findViewById(R.id.button_facebook).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fblike();
			}
		});

		// Set only after the header and footer are added.
		mDrawerList.setAdapter(mMenuAdapter);

		ImageButton menuButton = findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
	}

	/**
	 * Serves six rows from the parallel menu and imgs arrays, which must keep the same length and
	 * order.
	 */
	private class SideMenuAdapter extends BaseAdapter {

		String[] menu = { getString(R.string.applib_sidemenu_settings_button), getString(R.string.applib_sidemenu_remove_ads_button), getString(R.string.applib_sidemenu_otherapps_button),
				getString(R.string.applib_sidemenu_share_button), getString(R.string.applib_sidemenu_about_us_button), "Rate Us" };

		int[] imgs = { R.drawable.menu_2, R.drawable.menu_5, R.drawable.menu_6, R.drawable.menu_3, R.drawable.menu_4, R.drawable.menu_7 };
		int imgSize = getResources().getDimensionPixelSize(R.dimen.menu_item_image_size);

		public SideMenuAdapter() {
		}

		@Override
		public int getCount() {
			return menu.length;
		}

		@Override
		public String getItem(int position) {
			return menu[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_elem, parent, false);
			}

			// A reused row may come from a collapsed or hidden entry, so it starts as laid out.
			convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			convertView.setVisibility(View.VISIBLE);

			// The remove-ads row is collapsed to height 0 instead of GONE.
			if (position == 1) {
				if (removeAdsHidden) {
					convertView.getLayoutParams().height = 0;
				}
			}

			TextView tw = convertView.findViewById(R.id.menu_title);
			if (tw != null) {
				tw.setText(getItem(position));
			}

			// The last row replaces its plain "Rate Us" title with the styled text and is GONE
			// while hidden is true.
			if (position == 5) {

				if (tw != null) {
					tw.setText(getRateUsString());
				}
				if (hidden) {
					convertView.setVisibility(View.GONE);
				} else {
					convertView.setVisibility(View.VISIBLE);
				}
			}

			Drawable dr = getResources().getDrawable(imgs[position]);
			if (dr != null) {
				dr.setBounds(0, 0, imgSize, imgSize);
			}

			if (tw != null) {
				tw.setCompoundDrawables(dr, null, null, null);
			}
			// Returns the title view, not convertView.
			return tw;
		}
	}

	public void hideRateUs() {
		hidden = true;
		mMenuAdapter.notifyDataSetChanged();
	}

	public void showRateUs() {
		hidden = false;
		mMenuAdapter.notifyDataSetChanged();
	}

	Dialog aboutUsDialog;

	/**
	 * The dialog is kept in a field so the close listener can dismiss it.
	 */
	protected void showAboutUs() {
		aboutUsDialog = new Dialog(SideMenuActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		aboutUsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		aboutUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutUsDialog.setContentView(R.layout.alert_aboutus);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Builds label, space, versionName, dot, integer resource; for versionName "1.2" and
			// integer 5 the text ends in "1.2.5".
			String ver = getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + getResources().getInteger(R.integer.applib_version);
			((TextView) aboutUsDialog.findViewById(R.id.about_us_ver)).setText(ver);
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the version text keeps the layout's default.
			e.printStackTrace();
		}

		aboutUsDialog.findViewById(R.id.about_us_close).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (aboutUsDialog != null && aboutUsDialog.isShowing()) {
					aboutUsDialog.dismiss();
				}
			}
		});

		aboutUsDialog.setCancelable(true);
		aboutUsDialog.show();
	}

	@Override
	protected String getMarketUri() {
		return "market://search?q=pub:\"Sample Publisher\"";
	}

	public void cameraToggle(View view) {
		cameraIsOn = !cameraIsOn;

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.putBoolean(CAMERA_TOGGLE, cameraIsOn);
		// Saved synchronously so initViews restores the same state on the next start.
		edit.commit();

		ImageButton cameraToggle = findViewById(R.id.cameraToggle);
		cameraToggle.setImageResource(cameraIsOn ? R.drawable.camera_off : R.drawable.camera_on);
	}

	public void showInfo(int message) {
		modeText.setText(message);
		final Handler handler = new Handler();
		// All ten steps share the same 100 ms delay, so they run back to back and raise alpha by
		// 1.0 in total.
		for (int i = 0; i < 10; i++) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					modeText.setAlpha(modeText.getAlpha() + 0.1f);
				}
			}, 100);

		}

		// Two seconds after the call, ten more steps are posted 100 ms out, lowering alpha by 1.0
		// in total.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							modeText.setAlpha(modeText.getAlpha() - 0.1f);
						}
					}, 100);
				}
			}
		}, 2000);

	}

	/**
	 * Same fade-in and fade-out as the resource-id overload, but takes literal text.
	 */
	public void showInfo(String message) {
		modeText.setText(message);

		final Handler handler = new Handler();
		for (int i = 0; i < 10; i++) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					modeText.setAlpha(modeText.getAlpha() + 0.1f);
				}
			}, 100);

		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							modeText.setAlpha(modeText.getAlpha() - 0.1f);
						}
					}, 100);
				}
			}
		}, 2000);

	}

	private SpannableStringBuilder getRateUsString() {
		final SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.applib_sidemenu_rateus_button));
		final int p1 = text.length();
		// The spans below start at p1, so only the appended six characters are styled; for a
		// seven-character label they cover 7 to 13.
		text.append(" OOOOO");
		Typeface font = Typeface.createFromAsset(getAssets(), "Blackstar-normal.ttf");
		text.setSpan(new CustomTypefaceSpan("", font), p1, text.length(), 0);
		text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.stars_color)), p1, text.length(), 0);
		text.setSpan(new RelativeSizeSpan(1.3f), p1, text.length(), 0);
		return text;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are shifted by one for the header: 1 is settings, 2 remove ads, 3 other apps,
		// 4 share, 5 about, 6 rating. Any other position only closes the drawer.
		switch (position) {
		case 1: {
			SettingsDialog settings = new SettingsDialog(this);
			settings.show();
		}
			break;
		case 2: {
			buyAdblock();
		}
			break;
		case 3: {
			otherApps();
		}
			break;
		case 4: {
			share();
		}
			break;
		case 5: {
			showAboutUs();
		}
			break;
		case 6: {
			rateUs();
		}
			break;
		}
		mDrawerLayout.closeDrawers();
	}
}
