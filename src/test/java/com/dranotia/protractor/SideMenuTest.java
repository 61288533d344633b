/*
 * Drives the side menu of MainActivity through its drawer list, the footer buttons and broadcasts,
 * and checks both the screen and what SharedPreferences keeps across a relaunch. Rows are taken by
 * position from the list's adapter, as a fresh view each time. Clicks go through performItemClick
 * and then a looper idle, so posted work runs. Started activities, toasts and dialogs are read
 * from Robolectric's shadows, and the PaidBilling shadow, given to one test, makes its purchase
 * succeed.
 */
package com.dranotia.protractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranotia.protractor.activity.MainActivity;
import com.dranotia.protractor.activity.SideMenuActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The side menu and the library jobs behind it. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    // List positions: the colour header is 0, the rows follow from 1.
    private static final int SETTINGS = 1, REMOVE_ADS = 2, OTHER_APPS = 3, SHARE = 4, ABOUT = 5, RATE_US = 6;

    /** The store, answering a purchase as paid: only this test's own code does that. */
    @Implements(className = "com.android.vending.billing.Billing")
    public static class PaidBilling {
        /**
         * In tests that list this shadow in Config, the named class's static purchase is replaced
         * by this one, so every purchase there reports paid.
         */
        @Implementation
        protected static boolean purchase(String sku) {
            return true;
        }
    }

    @Test
    public void menuButtonOpensTheDrawerAndTheColourPickerRecoloursTheScaleForGood() {
        ActivityController<MainActivity> controller = Screen.launch();
        MainActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.listview_drawer);

        // The tap goes through the window's touch dispatch, so the menu button's own listener
        // opens the drawer.
        Screen.tap(activity, R.id.menu_button);
        // The drawer slides, and settle advances time and scrolling until the slide has finished.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));

        // Each swatch has a drawable of its own, so colouring one leaves the others as they are.
        assertNotEquals(swatch(activity, R.id.white), swatch(activity, R.id.pink));
        // Picking a colour closes the drawer and recolours the scale.
        activity.findViewById(R.id.pink).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        // scaleColor is read by reflection; the expected value is the one tied to the pink swatch.
        assertEquals(0x99FB66CA, Screen.field(activity.findViewById(R.id.scaleView), "scaleColor"));

        // A relaunch reads the same colour back, so the pick is stored and not only held by the
        // view.
        MainActivity again = Screen.relaunch(controller);
        assertEquals(0x99FB66CA, Screen.field(again.findViewById(R.id.scaleView), "scaleColor"));
    }

    @Test
    public void backClosesAnOpenDrawerElseAsksForASecondBack() {
        MainActivity activity = Screen.launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View list = activity.findViewById(R.id.listview_drawer);
        drawer.openDrawer(list);
        settle(drawer);

        // With the drawer open, Back only closes it and the double-press logic does not start.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(activity.isFinishing());

        // The first Back with the drawer closed shows the toast and arms the 2000 ms window.
        activity.onBackPressed();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Past two seconds the next Back only asks again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // 2100 ms is past the 2000 ms window, so the flag has been cleared and this press counts
        // as a first press again: a second toast, and no finish.
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // Within the window, the second press reaches the default Back handling and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modeToggleSwitchesAtOnceWhenAnAdIsDueOrAdsAreBought() {
        MainActivity activity = Screen.launch().get();
        // With the last ad shown 181 s ago, an ad is due, so the next toggle takes the ad path.
        Screen.prefs().edit().putLong(SideMenuActivity.LAST_TIME_AD_SHOWN, System.currentTimeMillis() - 181000).commit();

        // The mode switches at once and the last-ad time moves to now, checked to within 10 s.
        activity.findViewById(R.id.toggleMode).performClick();
        assertEquals("Touch mode", Screen.info(activity));
        assertTrue(System.currentTimeMillis() - activity.getLastTimeAdShown() < 10000);

        // With ads bought, the toggle switches at once even though the last-ad time is set to 0.
        Settings.setAdBlocked(activity);
        Screen.prefs().edit().putLong(SideMenuActivity.LAST_TIME_AD_SHOWN, 0).commit();
        activity.findViewById(R.id.toggleMode).performClick();
        assertEquals("Plumb mode", Screen.info(activity));
    }

    @Test
    public void removeAdsAnswersUnpaidAndKeepsTheRow() {
        MainActivity activity = Screen.launch().get();
        ListView list = activity.findViewById(R.id.listview_drawer);

        // No shadow is set here, so the purchase comes back unpaid: the not-paid toast shows, the
        // row keeps its height and no block is stored.
        click(list, REMOVE_ADS);
        assertEquals("Remove Ads was not paid", ShadowToast.getTextOfLatestToast());
        assertNotEquals(0, row(list, REMOVE_ADS).getLayoutParams().height);
        assertFalse(Settings.isAdBlocked(activity));
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.android.vending.billing")
    public void removeAdsOncePaidStoresItAndCollapsesTheRow() {
        MainActivity activity = Screen.launch().get();
        ListView list = activity.findViewById(R.id.listview_drawer);

        // With PaidBilling the purchase succeeds: the block is stored and the row's height drops
        // to 0.
        click(list, REMOVE_ADS);
        assertEquals(0, row(list, REMOVE_ADS).getLayoutParams().height);
        assertTrue(Settings.isAdBlocked(activity));
        // The collapsed row, reused for another entry, shows it.
        assertNotEquals(0, list.getAdapter().getView(OTHER_APPS, row(list, REMOVE_ADS), list).getLayoutParams().height);
    }

    @Test
    public void linksStartTheirActivitiesAndAboutShowsTheVersion() {
        MainActivity activity = Screen.launch().get();
        ListView list = activity.findViewById(R.id.listview_drawer);
        // The footer is the adapter's last item, a group that holds the social buttons.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
        // The store address that the share text ends with.
        String store = "https://play.google.com/store/apps/details?id=com.dranotia.protractor";

        click(list, OTHER_APPS);
        // Other apps opens the market search that the subclass gives through getMarketUri.
        assertEquals("market://search?q=pub:\"Sample Publisher\"", startedUri(activity));
        click(list, SHARE);
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Protractor " + store, send.getStringExtra(Intent.EXTRA_TEXT));
        footer.findViewById(R.id.button_facebook).performClick();
        assertEquals("https://www.facebook.com/SamplePublisher", startedUri(activity));
        // The footer's first child is the view clicked here, and the expected address shows that
        // it opens the second social page.
        footer.getChildAt(0).performClick();
        assertEquals("https://plus.google.com/+SamplePublisher", startedUri(activity));

        click(list, ABOUT);
        Dialog about = ShadowDialog.getLatestDialog();
        // About shows the version in about_us_ver, and its close button dismisses the dialog.
        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_us_ver)).getText().toString());
        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void settingsTurnSoundEffectsOffForGood() {
        ActivityController<MainActivity> controller = Screen.launch();
        click(controller.get().findViewById(R.id.listview_drawer), SETTINGS);
        Dialog settings = ShadowDialog.getLatestDialog();
        CheckBox sound = settings.findViewById(R.id.sound_fx);
        // Sound starts on, as Settings reads it when no value is stored.
        assertTrue(sound.isChecked());

        // Unchecking writes at once, so closing the dialog afterwards only dismisses it.
        sound.performClick();
        settings.findViewById(R.id.settings_close).performClick();
        assertFalse(settings.isShowing());

        MainActivity again = Screen.relaunch(controller);
        // After a relaunch the stored value is off, and a new dialog's box starts unchecked.
        assertFalse(Settings.isSoundFXOn(again));
        click(again.findViewById(R.id.listview_drawer), SETTINGS);
        assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.sound_fx)).isChecked());
    }

    @Test
    public void rateUsPromptShowsOnceAfterADayAndARatingHidesTheRowForGood() {
        // A first entry 21 hours back and one earlier open are stored before launch, so this
        // launch shows the prompt.
        Screen.prefs().edit().putLong(SideMenuActivity.APP_FIRST_ENTER_TIME, System.currentTimeMillis() - Duration.ofHours(21).toMillis())
                .putInt(SideMenuActivity.APP_OPEN_TIME, 1).commit();
        ActivityController<MainActivity> controller = Screen.launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ListView list = controller.get().findViewById(R.id.listview_drawer);
        TextView rateRow = row(list, RATE_US);
        assertEquals(View.VISIBLE, rateRow.getVisibility());
        // The row's text carries exactly one CustomTypefaceSpan, so its font is set by a span.
        assertEquals(1, ((Spanned) rateRow.getText()).getSpans(0, rateRow.length(), CustomTypefaceSpan.class).length);

        // Cancelling sends the cancel broadcast, and the idle lets the receiver run; the row stays
        // visible.
        prompt.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(list, RATE_US).getVisibility());
        MainActivity again = Screen.relaunch(controller);
        // The latest dialog is still the first prompt, so a relaunch after a cancel shows no new
        // one.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        list = again.findViewById(R.id.listview_drawer);
        assertEquals(View.VISIBLE, row(list, RATE_US).getVisibility());

        // A low rating opens nothing; both hide the row, and only a high one opens the store page.
        rate(list, 2);
        // A low rating starts nothing, hides the row and stores the answer.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.GONE, row(list, RATE_US).getVisibility());
        assertFalse(Settings.isRateUsUnanswered(again));
        // A rating of 5 opens the store page, and the row stays hidden.
        rate(list, 5);
        assertEquals("https://play.google.com/store/apps/details?id=com.dranotia.protractor", startedUri(again));
        assertEquals(View.GONE, row(list, RATE_US).getVisibility());
    }

    @Test
    public void rateUsAnswersShowOrHideTheRowAndARatingIsKept() {
        ActivityController<MainActivity> controller = Screen.launch();
        ListView list = controller.get().findViewById(R.id.listview_drawer);
        // On a launch that does not show the prompt, the row starts hidden.
        assertEquals(View.GONE, row(list, RATE_US).getVisibility());
        // The hidden row, reused for another entry, shows it.
        assertEquals(View.VISIBLE, list.getAdapter().getView(ABOUT, row(list, RATE_US), list).getVisibility());

        // Each broadcast runs RateUsBroadcastReceiver: a cancel shows the row, a low or high
        // rating hides it, and the last answer decides.
        broadcast("broadcast_rate_us_cancel_clicked");
        assertEquals(View.VISIBLE, row(list, RATE_US).getVisibility());
        broadcast("broadcast_rate_us_low_rate_clicked");
        assertEquals(View.GONE, row(list, RATE_US).getVisibility());
        broadcast("broadcast_rate_us_cancel_clicked");
        broadcast("broadcast_rate_us_rated_clicked");
        assertEquals(View.GONE, row(list, RATE_US).getVisibility());

        // After a rating, and with RATE_US_SHOWN stored, the row is still hidden after a relaunch.
        Screen.prefs().edit().putBoolean(SideMenuActivity.RATE_US_SHOWN, true).commit();
        MainActivity again = Screen.relaunch(controller);
        assertEquals(View.GONE, row((ListView) again.findViewById(R.id.listview_drawer), RATE_US).getVisibility());
    }

    /**
     * 50 steps of 20 ms move the looper clock by one second, and computeScroll after each step
     * advances the drawer's slide, so an open or close has finished by the end.
     */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static void click(ListView list, int position) {
        // The row view and its position are passed as the item and id, and the idle runs anything
        // the click posted, such as a dialog or a broadcast.
        list.performItemClick(row(list, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static TextView row(ListView list, int position) {
        // The adapter builds a fresh view on each call, with no convertView, so its height and
        // visibility show the adapter's present state rather than an old row.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private static String startedUri(MainActivity activity) {
        // Takes the next started activity off the shadow's queue, so each call uses up one.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    /**
     * Opens the prompt through the rate row, then sets the stars; setRating fires the bar's change
     * listener, and the idle delivers the broadcast that listener sends.
     */
    private static void rate(ListView list, int stars) {
        click(list, RATE_US);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_us_stars)).setRating(stars);
        ShadowLooper.idleMainLooper();
    }

    private static int swatch(MainActivity activity, int id) {
        // Reads the swatch's own background colour, which the test uses to tell two swatches
        // apart.
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private static void broadcast(String action) {
        // Sent through the application, then the looper is idled so registered receivers run
        // before the caller checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

}
