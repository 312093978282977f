/*
 * Drives the app under Robolectric from its own launch. Each test builds an activity with a
 * controller, runs setup, then drains the main looper so that posted navigation and fragment work
 * lands before the asserts. Helpers grant the permissions the gate waits for, read the current
 * navigation destination, press drawer items, find dialog fragments by the tags the activity shows
 * them under, and feed permission answers back by hand. State is shared through the app's
 * naplarm_file preferences, AppCompat's static night mode, locales and delegate list, and
 * Robolectric's shadows. The before and after hooks reset whatever would otherwise leak from one
 * test into the next.
 */
package yash.naplarmuno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import alarm.db.Alarm;
import app.dialogs.AboutDialog;
import app.dialogs.AltSearchDialog;
import app.dialogs.SmartGpsDialog;
import app.search.SearchResultsAdapter;
import app.util.ThemeUtils;
import yash.naplarmuno.Foundation.SettingsDialog;
import yash.naplarmuno.alarm.NaplarmForegroundService;
import yash.naplarmuno.pages.PagerActivity;
import yash.naplarmuno.screens.TipsActivity;

/** The app's shell, from its own start: splash, main screen, drawer, dialogs, shortcuts, Pro and ads. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * This is the test application Robolectric builds for each test; shadows of it record started
     * activities, started services and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void locationOnAndNoStaleActivities() throws ReflectiveOperationException {
        // Activities of earlier tests stay registered with AppCompat; a night-mode change would recreate them.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private and static, so reflection is the only way to empty it; get(null)
        // returns the live static collection itself, so clearing it affects AppCompat directly.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // Location on with the GPS provider enabled is the baseline every test starts from.
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void resetAppCompat() {
        // Night mode and application locales are statics in AppCompatDelegate and outlive the
        // test's application. The theme and language tests change both, so they go back to light
        // mode and no locale after every test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the app itself reads, so values committed here
        // steer the next activity that is built.
        return app.getSharedPreferences("naplarm_file", 0);
    }

    private void grant() {
        // These are the two permissions the gate asks for; with both granted, MainActivity starts
        // past the gate on the create screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void idle() {
        // Runs every main-looper task that is due now; delayed work such as the banner rotation or
        // a closing drawer needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch(Intent intent) {
        return started(Robolectric.buildActivity(MainActivity.class, intent)).get();
    }

    private <T extends ActivityController<?>> T started(T c) {
        // setup runs create, start, post-create, resume and visible in that order; the idle
        // afterwards lets the work those steps post finish before the test reads the screen.
        c.setup();
        idle();
        return c;
    }

    private MainActivity launchGranted() {
        grant();
        return launch(new Intent(app, MainActivity.class));
    }

    private static int destination(MainActivity a) {
        // navController is read straight off MainActivity, so this test has to stay in that
        // class's package.
        return a.navController.getCurrentDestination().getId();
    }

    private static void drawerItem(MainActivity a, int id) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item the way a tap does, reaching the activity's
        // navigation listener; the idle lets the navigation or dialog it causes settle.
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Fragment byTag(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Fragment screen(MainActivity a) {
        // The nav host's child manager marks the fragment of the shown destination as primary, so
        // this returns the fragment of the current screen.
        return a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Taps the button, answers the permission request it makes, and returns the button's text after. */
    private static String answer(MainActivity a, Button button, int... results) {
        button.performClick();
        // Robolectric records the request but never answers it. The results are passed in the
        // order of requestedPermissions and under the request's own code, so the handler that
        // asked is the one that hears them.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        return button.getText().toString();
    }

    @Test
    public void splashSendsFirstRunToTipsAndOthersToMainWithTheShortcut() {
        // Fresh preferences hold no new_firstTimeUser value, so the splash treats this as a first
        // run and sends it on to the tips.
        SplashActivity first = started(Robolectric.buildActivity(SplashActivity.class)).get();
        assertEquals(TipsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // commit rather than apply, so the value is written before the next splash reads it.
        prefs().edit().putBoolean("new_firstTimeUser", false).commit();
        Intent pinned = new Intent(app, SplashActivity.class).setAction("fromShortcut").putExtra("shortcutID", 7L);
        SplashActivity again = started(Robolectric.buildActivity(SplashActivity.class, pinned)).get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("fromShortcut", next.getAction());
        // The extra goes in as a long but is read with getIntExtra, which returns the -1 default
        // for a long. Getting 7 back shows that the splash forwards it as an int.
        assertEquals(7, next.getIntExtra("shortcutID", -1));
    }

    @Test
    public void themeChoiceAndOneShotLanguageApplyOnStart() {
        // Pro mode is switched on and theme choice 1 is stored before the splash runs; the splash
        // then turns choice 1 into forced night mode.
        ThemeUtils.setProMode(app, true);
        prefs().edit().putInt("theme_choice", 1).putBoolean("new_firstTimeUser", false).commit();
        started(Robolectric.buildActivity(SplashActivity.class));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A stored language index of 2 becomes the es locale when the main screen starts. The key
        // is then removed, so the next start does not apply it again.
        prefs().edit().putInt("language_sr_no", 2).commit();
        launchGranted();
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertFalse(prefs().contains("language_sr_no"));
    }

    @Test
    public void permissionGateHoldsUntilGrantedAndChannelsExist() {
        ActivityController<MainActivity> c = started(Robolectric.buildActivity(MainActivity.class));
        MainActivity a = c.get();
        // Without the permissions the main screen opens on the permission destination, with the
        // toolbar hidden and the drawer locked shut, so no menu route leads around the gate.
        assertEquals(R.id.nav_pr, destination(a));
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        // The four notification channels exist even while the gate is still holding.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String id : new String[]{"channel_destination_reached", "channel_alarm_active", "channel_critical_alert", "channel_schedule_active"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }

        grant();
        // Granting alone changes nothing on screen; the activity checks again on resume, and a
        // pause and resume takes it on to the create screen.
        c.pause().resume();
        idle();
        assertEquals(R.id.nav_create, destination(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void permissionPagesHearTheirOwnAnswers() {
        // Notifications granted, location denied once: the gate may still ask again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the rationale still allowed, a denial is not final, so the gate keeps the same
        // button text instead of switching it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity a = launch(new Intent(app, MainActivity.class));
        Button gate = a.findViewById(R.id.bt_pr_grant_permission);
        String ask = gate.getText().toString();
        // The gate asks for both permissions in one request, hence two results. The button text
        // after the answer must match the text before.
        assertEquals(ask, answer(a, gate, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));

        // The intro's last page: a lasting denial sends the user to the settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // With the rationale now false, a single denial counts as lasting. The button switching to
        // the s6_12 string is how the test sees that.
        MainActivity b = launch(new Intent(app, MainActivity.class));
        // The intro page is shown inside MainActivity under tag LP, so its request and its answer
        // both pass through this activity's onRequestPermissionsResult.
        PagerActivity.LocationPermissionFragment page = new PagerActivity.LocationPermissionFragment();
        b.showFragment(page, "LP");
        idle();
        assertEquals(b.getString(R.string.s6_12), answer(b, page.getView().findViewById(R.id.bt_grant_permission), PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void notificationIntentsOpenTrackAndRoutines() {
        grant();
        // Once the gate is passed, each notification action chooses the screen the app opens on.
        assertEquals(R.id.nav_track, destination(launch(new Intent(app, MainActivity.class).setAction("action_show_track"))));
        assertEquals(R.id.nav_routines, destination(launch(new Intent(app, MainActivity.class).setAction("action_show_routines"))));
    }

    @Test
    public void shortcutsAreMadeChangedPinnedAndLaunchTheirAlarmOnce() {
        MainActivity a = launchGranted();
        Alarm alarm = new Alarm();
        alarm.setId(4);
        alarm.setName("Home");
        alarm.setRadius(300);
        ShortcutManager sm = app.getSystemService(ShortcutManager.class);

        // The shortcut id is the alarm id as a string. updateShortcut replaces the label in place,
        // so the single dynamic shortcut now carries the new name.
        a.createShortcut(alarm);
        alarm.setName("Office");
        a.updateShortcut(alarm);
        ShortcutInfo made = sm.getDynamicShortcuts().get(0);
        assertEquals("4", made.getId());
        assertEquals("Office", made.getShortLabel().toString());

        // Pinning uses the same id, 4, so the pinned shortcut and the dynamic one refer to one
        // alarm.
        a.pinShortcut(alarm);
        assertEquals("4", sm.getPinnedShortcuts().get(0).getId());
        // Disabling and then removing leaves no dynamic shortcut.
        a.disableShortcut(4);
        a.removeShortcut(4);
        assertTrue(sm.getDynamicShortcuts().isEmpty());

        // Starts recorded earlier in this test are cleared, so the next check sees only what the
        // shortcut launch sends.
        shadowOf(app).clearStartedServices();
        // made.getIntent() is the intent a launcher would fire for this shortcut, built by
        // createShortcut.
        ActivityController<MainActivity> c = started(Robolectric.buildActivity(MainActivity.class, made.getIntent()));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("action_start_service", service.getAction());
        assertEquals(4, service.getIntExtra("alarm_id", -1));
        assertEquals(R.id.nav_track, destination(c.get()));
        // Recreation keeps the same intent. No second service start shows that the shortcut action
        // is consumed once and not replayed on every create.
        c.recreate();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shortcutWhileAnAlarmRunsStartsItAndOpensTrack() {
        // A running foreground record for the alarm service makes the activity see an alarm
        // already active when the shortcut arrives.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NaplarmForegroundService.class);
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        grant();
        // Here shortcutID is an int extra, the form the splash forwards.
        MainActivity a = launch(new Intent(app, MainActivity.class).setAction("fromShortcut").putExtra("shortcutID", 9));
        assertEquals("Alarm activated successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(9, shadowOf(app).getNextStartedService().getIntExtra("alarm_id", -1));
        assertEquals(R.id.nav_track, destination(a));
    }

    @Test
    public void backFromAShortcutsTrackShowsTheCreateScreenWithNoDialog() {
        grant();
        // A current GPS fix, stamped with the present time, is given to the location manager
        // before the launch.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        MainActivity a = launch(new Intent(app, MainActivity.class).setAction("fromShortcut").putExtra("shortcutID", 4));
        assertEquals(R.id.nav_track, destination(a));
        // Going back from the track screen a shortcut opened lands on create instead of leaving
        // the app.
        a.onBackPressed();
        idle();
        assertEquals(R.id.nav_create, destination(a));
        assertNull(ShadowDialog.getLatestDialog());
        // Only the shortcut's single start is recorded; going back starts nothing more.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(4, started.get(0).getIntExtra("alarm_id", -1));
    }

    @Test
    public void drawerItemsSendTheirIntentsAndOpenTheirScreens() {
        MainActivity a = launchGranted();
        drawerItem(a, R.id.nav_rate);
        // Rate opens the store page through a market link for the app's own package.
        assertEquals("market://details?id=yash.naplarmuno", shadowOf(a).getNextStartedActivity().getDataString());
        drawerItem(a, R.id.nav_send);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Feedback is a SENDTO mail intent whose first recipient is the app's email_id string.
        assertEquals(a.getString(R.string.email_id), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawerItem(a, R.id.nav_share);
        // Share goes through a chooser; its EXTRA_INTENT holds the send intent, whose text carries
        // the store link.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=yash.naplarmuno"));
        prefs().edit().putBoolean("location_enabled", true).commit();
        drawerItem(a, R.id.nav_tips);
        assertEquals(TipsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        drawerItem(a, R.id.nav_about);
        // About and Go Pro open as dialog fragments tagged AF and GP, and the lookups rely on
        // those tags.
        assertTrue(byTag(a, "AF").isVisible());
        drawerItem(a, R.id.nav_gopro);
        assertTrue(byTag(a, "GP").isVisible());
        // Opening Go Pro also logs a purchase_screen_shown analytics event, read back from the log
        // Robolectric captures.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event purchase_screen_shown")));
    }

    @Test
    public void backClosesTheDrawerThenDialogsByTag() {
        MainActivity a = launchGranted();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is fully open at once.
        drawer.openDrawer(Gravity.START, false);
        a.onBackPressed();
        // Closing is animated; a second of virtual time lets the drag helper's settle steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that settles the closing drawer
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        a.showFragment(new AboutDialog(), "AF");
        a.showFragment(new SmartGpsDialog(), "SGPS");
        idle();
        // Back removes the dialog shown last, SGPS, and leaves AF showing. Only a second back
        // removes AF, and the activity stays open.
        a.onBackPressed();
        idle();
        assertNull(byTag(a, "SGPS"));
        assertTrue(byTag(a, "AF").isVisible());
        a.onBackPressed();
        idle();
        assertNull(byTag(a, "AF"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void dialogsOpenTheirLinksAndEachOther() {
        MainActivity a = launchGranted();
        drawerItem(a, R.id.nav_about);
        View about = byTag(a, "AF").getView();
        about.findViewById(R.id.abt_privacy_policy_bt).performClick();
        // The privacy button opens the privacy_policy_url string as a view intent.
        assertEquals(a.getString(R.string.privacy_policy_url), shadowOf(a).getNextStartedActivity().getDataString());
        // The translation button swaps dialogs: AF is removed and TF is shown.
        about.findViewById(R.id.abt_translation_bt).performClick();
        idle();
        assertNull(byTag(a, "AF"));
        View translate = byTag(a, "TF").getView();
        translate.findViewById(R.id.translate_bt).performClick();
        // The translate button sends a mail intent; dismiss then removes TF.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        translate.findViewById(R.id.translate_dismiss).performClick();
        idle();
        assertNull(byTag(a, "TF"));
    }

    @Test
    public void settingsDialogClosedByBackGivesTheToolbarAndStatusBarBack() {
        MainActivity a = launchGranted();
        SettingsDialog dialog = new SettingsDialog();
        dialog.show(a.getSupportFragmentManager(), "SD");
        idle();
        // The toolbar stays hidden for as long as the settings dialog is showing.
        assertEquals(View.GONE, a.findViewById(R.id.toolbar).getVisibility());
        // Back goes to the dialog itself, not to the activity. Dismissing it that way must still
        // restore the toolbar and a transparent status bar.
        dialog.getDialog().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
    }

    @Test
    public void alternativeSearchOutlivesRecreationWithItsBoundsAndListener() {
        grant();
        ActivityController<MainActivity> c = started(Robolectric.buildActivity(MainActivity.class));
        // The create screen is the current destination, and it is the result listener handed to
        // the dialog.
        SearchResultsAdapter.OnResultClickListener create = (SearchResultsAdapter.OnResultClickListener) screen(c.get());
        // Corners are passed north-east first, (49, 3), then south-west, (48, 2).
        c.get().showFragment(new AltSearchDialog(create, new LatLng(49, 3), new LatLng(48, 2)), "ALTS");
        idle();
        // On recreation the fragment manager rebuilds the dialog without its constructor
        // arguments, so the bounds and the listener have to come back some other way for the later
        // steps to pass.
        c.recreate();
        idle();
        MainActivity a = c.get();
        byTag(a, "ALTS").getView().findViewById(R.id.alts_google_places).performClick();
        Intent search = shadowOf(a).getNextStartedActivityForResult().intent;
        // The bias extra is south-west latitude and longitude, then north-east: 48, 2, 49, 3,
        // which is the reverse of the order the corners were passed in.
        assertArrayEquals(new double[]{48, 2, 49, 3}, search.getDoubleArrayExtra("places/bias"), 0);
        Place louvre = Place.builder().setName("Louvre").setLatLng(new LatLng(48.8606, 2.3376)).build();
        // The picked Place comes back under places/place. The dialog closes, and the create
        // screen, reached through the rebuilt listener, shows its radius input.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("places/place", louvre));
        idle();
        assertNull(byTag(a, "ALTS"));
        assertEquals(View.VISIBLE, screen(a).getView().findViewById(R.id.rad_in).getVisibility());
    }

    @Test
    public void missedAlarmsSnackbarShowsUntilTrackIsOpen() {
        MainActivity a = launchGranted();
        // The update broadcast lists two missed alarm ids.
        Intent update = new Intent("action_broadcast").putIntegerArrayListExtra("extra_alarm_id", new ArrayList<>(Arrays.asList(1, 2)));
        LocalBroadcastManager.getInstance(a).sendBroadcast(update);
        idle();
        assertTrue(a.snackbar.isShownOrQueued());
        TextView text = a.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The count, 2 here, sits between the two strings with one space on each side.
        assertEquals(a.getString(R.string.s14_18) + " 2 " + a.getString(R.string.s14_19), text.getText().toString());

        // The snackbar's action opens the track screen, where the snackbar layout is hidden.
        a.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(R.id.nav_track, destination(a));
        assertEquals(View.GONE, a.findViewById(R.id.snackbar_layout).getVisibility());
    }

    @Test
    public void houseBannerRotatesEveryMessageForFreeUsers() {
        MainActivity a = launchGranted();
        // Free users see the house banner, and the ad container stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.nap_pro_ad_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_view_container).getVisibility());
        TextView msg = a.findViewById(R.id.nap_ad_msg);
        List<String> shown = new ArrayList<>();
        // Each 7 seconds of virtual time moves to the next message: five different messages, and
        // the sixth reading shows the first one again.
        for (int i = 0; i < 6; i++) {
            shown.add(msg.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        }
        assertEquals(Arrays.asList(a.getString(R.string.s15_11), a.getString(R.string.s15_12), a.getString(R.string.s22_13),
                a.getString(R.string.s15_13), a.getString(R.string.s15_14), a.getString(R.string.s15_11)), shown);
        // Tapping the banner opens the Go Pro dialog.
        a.findViewById(R.id.nap_pro_ad_layout).performClick();
        idle();
        assertTrue(byTag(a, "GP").isVisible());
    }

    @Test
    public void interstitialCountFollowsRemoteConfig() {
        MainActivity a = launchGranted();
        // Trace: the count starts at 1 and four navigations take it to 2, 3, 4 and 5; the fifth
        // wraps it back to 1. The wrap point comes from remote config.
        prefs().edit().putInt("ad_count", 1).commit();
        for (int i = 1; i < 5; i++) {
            a.navController.navigate(R.id.action_global_nav_routines);
            idle();
            assertEquals(i + 1, prefs().getInt("ad_count", 0));
        }
        a.navController.navigate(R.id.action_global_nav_routines);
        idle();
        assertEquals(1, prefs().getInt("ad_count", 0));
        // The analytics user property marks this user as free.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("user property user_type = Free User")));
    }

    @Test
    public void goProStaysOffUnpaidAndARecordedPurchaseAsksForARestart() {
        MainActivity a = launchGranted();
        drawerItem(a, R.id.nav_gopro);
        View gp = byTag(a, "GP").getView();
        assertEquals(View.VISIBLE, gp.findViewById(R.id.gp_buy_layout).getVisibility());
        // Buying with no purchase made shows the s23_7 toast and leaves pro mode off.
        gp.findViewById(R.id.gopro_buy_bt).performClick();
        idle();
        assertEquals(a.getString(R.string.s23_7), ShadowToast.getTextOfLatestToast());
        assertFalse(ThemeUtils.isProModeEnabled(a));

        // Stores a purchase of example.app.pro, which the restore button then finds.
        BillingClient.recordTestPurchase(app, "example.app.pro");
        gp.findViewById(R.id.gopro_restore).performClick();
        idle();
        assertNull(byTag(a, "GP"));
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finding the purchase does not switch pro on by itself; only the restart dialog's
        // positive button does that.
        assertFalse(ThemeUtils.isProModeEnabled(a));
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ThemeUtils.isProModeEnabled(app));

        // A fresh launch in pro mode hides the ad layout and the Go Pro menu item.
        MainActivity pro = launch(new Intent(app, MainActivity.class));
        assertEquals(View.GONE, pro.findViewById(R.id.adLayout).getVisibility());
        assertFalse(((NavigationView) pro.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gopro).isVisible());
    }

    @Test
    public void tipsWalkThePagesAndFinishIntoTheMainScreen() {
        grant();
        TipsActivity t = started(Robolectric.buildActivity(TipsActivity.class)).get();
        ViewPager2 pager = t.findViewById(R.id.container);
        // Next moves forward exactly one page.
        t.findViewById(R.id.intro_btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The page icons jump to their page with a scroll, so two seconds of virtual time let it
        // finish before views on the target page are clicked.
        t.findViewById(R.id.pgr_icon_6).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        t.findViewById(R.id.pgr_pro_learn_more).performClick();
        idle();
        assertTrue(t.getSupportFragmentManager().findFragmentByTag("GP").isVisible());
        // Back closes the GP dialog and leaves the tips open.
        t.onBackPressed();
        idle();
        assertNull(t.getSupportFragmentManager().findFragmentByTag("GP"));

        t.findViewById(R.id.pgr_icon_7).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Icon 7 lands on page 8, where the next button is hidden.
        assertEquals(8, pager.getCurrentItem());
        assertEquals(View.GONE, t.findViewById(R.id.intro_btn_next).getVisibility());
        ((Spinner) t.findViewById(R.id.page4_settings_units_spinner)).setSelection(1);
        idle();
        // Picking index 1 in the units spinner is written at once to alarm_units.
        assertEquals(1, prefs().getInt("alarm_units", 0));

        t.findViewById(R.id.pgr_finish).performClick();
        Intent main = shadowOf(t).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Finish opens MainActivity with CLEAR_TOP and then ends the tips.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(t.isFinishing());
    }
}
