/*
 * Checks the create screen of the main activity under Robolectric: placing a point on the map, the
 * radius field and its upper bound, the save dialog, the search fallback, and when location
 * fetching starts and stops. A location is simulated and permissions are granted before the
 * activity is built. The setup then opens the create destination from the drawer and captures its
 * map. Tests act on that map and the fragment's views, then read back the Room database, started
 * service intents, shadow location listeners and visible views. Several tests call the setup again
 * to begin from a fresh activity.
 */
package yash.naplarmuno.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import alarm.db.Alarm;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.Foundation.CreateActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.alarm.NaplarmForegroundService;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** The create screen (nav_create), opened from the drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CreateTest {
    /**
     * The fields are filled by openCreateFromDrawer; continueWith and saveAs depend on create and
     * map pointing at the current activity's screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Fragment create;
    private GoogleMap map;

    @Before
    public void openCreateFromDrawer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A fix is present before the activity starts, so the screen can find the device's
        // location on opening.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(48.85, 2.35));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_create, 0);
        idle();
        // The fragment is taken from the nav host, so it is the destination the drawer opened; its
        // child map fragment hands over the GoogleMap once the looper runs.
        create = currentScreen();
        ((SupportMapFragment) create.getChildFragmentManager().findFragmentById(R.id.mapFrag))
                .getMapAsync(m -> map = m);
        idle();
    }

    @Test
    public void createdAlarmIsStoredTrackedAndShownOnTrack() {
        // A long click places the alarm point; the radius field then sets the radius of the map
        // circle around it.
        map.performLongClick(new LatLng(48.86, 2.29));
        idle();
        ((EditText) create.getView().findViewById(R.id.editText)).setText("500");
        create.getView().findViewById(R.id.cont).performClick();
        idle();

        // The save dialog is found by its "AD" tag in the activity's fragment manager, not the nav
        // host's.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("AD");
        ((EditText) dialog.getView().findViewById(R.id.nap_name)).setText("Eiffel");
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        idle();

        Alarm saved = AlarmRoomDatabase.getInstance(app).alarmDao().findByName("Eiffel").get(0);
        assertEquals(500, saved.getRadius(), 0);
        assertEquals(48.86, saved.getLatitude(), 1e-9);
        // Saving starts the foreground service with the new row's id in the alarm_id extra.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("action_start_service", start.getAction());
        assertEquals(saved.getId(), start.getIntExtra("alarm_id", -1));

        // The service is built from the captured start intent; the new fix that follows gives it a
        // distance to report.
        Robolectric.buildService(NaplarmForegroundService.class, start).create().startCommand(0, 1);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(48.85, 2.35));
        // Every looper is idled, not only the main one, so work the service queued elsewhere also
        // runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        idle();
        RecyclerView active = currentScreen().getView().findViewById(R.id.as_recyclerview);
        // The RecyclerView adds its child rows only after a measure and layout pass.
        active.measure(0, 0);
        active.layout(0, 0, 1080, 1920);
        assertEquals(R.id.nav_track, NavHostFragment.findNavController(currentScreen()).getCurrentDestination().getId());
        assertEquals("Eiffel", ((TextView) active.getChildAt(0).findViewById(R.id.aal_alarm_name)).getText().toString());
    }

    @Test
    public void radiusAboveTheBoundIsRefusedInMetresAndMiles() {
        // 9999999 is accepted. 10000000 is refused with a toast, and the circle keeps the last
        // accepted radius.
        map.performLongClick(new LatLng(48.86, 2.29));
        idle();
        EditText radius = create.getView().findViewById(R.id.editText);
        radius.setText("9999999");
        assertEquals(9999999, map.getCircles().get(0).getRadius(), 0);
        radius.setText("10000000");
        assertEquals("Whoa, ain't that radius too big already?", ShadowToast.getTextOfLatestToast());
        assertEquals(9999999, map.getCircles().get(0).getRadius(), 0);

        // With alarm_units set to 1 the field is read in miles: 2 mi × 1609.34 m = 3218.69 m,
        // shown as a 3219 m circle.
        app.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit().putInt("alarm_units", 1).commit();
        radius.setText("2");
        assertEquals(3219, map.getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void continueSavesTheRadiusTheFieldAcceptedAndTheDialogKeepsItWhenRecreated() {
        // The refused 10000000 is not saved; the alarm gets 750, the radius the field last
        // accepted. A lone "." saves 0.
        continueWith("10000000");
        assertEquals(750, saveAs("Big").getRadius(), 0);

        // Re-running the setup builds a new activity and rebinds create and map, so each case
        // starts on a fresh screen.
        openCreateFromDrawer();
        continueWith(".");
        assertEquals(0, saveAs("Dot").getRadius(), 0);

        openCreateFromDrawer();
        continueWith("500");
        // Recreating the activity rebuilds the dialog; it must keep the 500 m radius and the point
        // entered before.
        controller.recreate();
        activity = controller.get();
        idle();
        Alarm saved = saveAs("Rotated");
        assertEquals(500, saved.getRadius(), 0);
        assertEquals(48.86, saved.getLatitude(), 1e-9);
    }

    @Test
    public void locationFetchStopsAfterTwoFixesAndWhenTheScreenIsLeft() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        ((CreateActivity) create).locationSettingsValid(true);
        idle();
        for (int i = 0; i < 2; i++) {
            // Main-looper time moves one second ahead before each fix. After the second fix no
            // listener stays registered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(locations).simulateLocation(fix(48.85, 2.35));
            idle();
        }
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        ((CreateActivity) create).locationSettingsValid(true);
        idle();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // No fix indoors: "Try again" starts a fetch while the first still waits; leaving stops both.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, null);
        drawer.getMenu().performIdentifierAction(R.id.nav_create, 0);
        idle();
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Places the point, types the radius and presses continue, which opens the "AD" save dialog.
     */
    private void continueWith(String radius) {
        map.performLongClick(new LatLng(48.86, 2.29));
        idle();
        ((EditText) create.getView().findViewById(R.id.editText)).setText(radius);
        create.getView().findViewById(R.id.cont).performClick();
        idle();
    }

    /**
     * Names and saves through the dialog's toolbar action, then returns the first stored alarm
     * with that name.
     */
    private Alarm saveAs(String name) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("AD");
        ((EditText) dialog.getView().findViewById(R.id.nap_name)).setText(name);
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        idle();
        return AlarmRoomDatabase.getInstance(app).alarmDao().findByName(name).get(0);
    }

    @Test
    public void placeFromTheAlternativeSearchSetsThePoint() {
        // The screen's own search finds nothing, so the alternative search (ALTS) opens.
        EditText input = create.getView().findViewById(R.id.place_autocomplete_search_input);
        input.setText("Louvre");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // ALTS offers a Google Places search, and tapping it starts an activity for a result.
        Fragment alts = activity.getSupportFragmentManager().findFragmentByTag("ALTS");
        alts.getView().findViewById(R.id.alts_google_places).performClick();

        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        Address louvre = new Address(Locale.FRANCE);
        louvre.setFeatureName("Louvre");
        louvre.setLatitude(48.8606);
        louvre.setLongitude(2.3376);
        // The autocomplete activity is built from the captured intent. Its geocoder returns the
        // prepared address, and the search action sets the activity's result.
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        shadowOf(places.getGeocoder()).setFromLocation(Collections.singletonList(louvre));
        ((EditText) places.findViewById(android.R.id.edit)).setText("Louvre");
        ((EditText) places.findViewById(android.R.id.edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Passing the autocomplete result back to the main activity places the marker and shows
        // the radius input.
        shadowOf(activity).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();

        assertEquals(new LatLng(48.8606, 2.3376), map.getMarkers().get(0).getPosition());
        assertEquals(View.VISIBLE, create.getView().findViewById(R.id.rad_in).getVisibility());
    }

    @Test
    public void noLocationSnackbarLeavesWithTheCreateScreen() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, null);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        drawer.getMenu().performIdentifierAction(R.id.nav_create, 0);
        idle();
        View window = activity.getWindow().getDecorView();
        assertTrue(shows(window, "Couldn't find your location..."));
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertFalse(shows(window, "Couldn't find your location..."));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; true on the
     * first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * The nav host's primary navigation fragment is the screen shown now, which changes as the
     * drawer navigates.
     */
    private Fragment currentScreen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Sets both the wall-clock time and the elapsed-realtime stamp to now, so code that judges a
     * fix by its age sees it as fresh.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs the main looper's queued work, where navigation, map callbacks and location delivery
     * are posted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
