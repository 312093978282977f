/*
 * Drives the main activity under Robolectric through the track screen and the settings screen,
 * both opened from the drawer, and checks what they show and what they write or start. Helpers
 * insert alarms into the Room database, open a drawer item, fake the location update broadcast the
 * track screen listens for, and confirm the newest dialog. Each test grants permissions and builds
 * the activity through open before it sends broadcasts or clicks. Afterwards the started service
 * intents, the navigation destination and the shared preferences are read back. After each test
 * the database singleton is cleared so the next test starts from an empty database.
 */
package yash.naplarmuno.alarmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import alarm.db.Alarm;
import app.util.DistanceUtils;
import app.util.ThemeUtils;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.alarm.NaplarmForegroundService;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** The track and settings screens, reached from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmUiTest {
    /**
     * Robolectric's application for the running test; preferences, the database, permission grants
     * and started services all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /**
     * Robolectric gives each test a new application, while the database singleton is static.
     */
    @After
    public void closeDatabase() throws Exception {
        // Clearing the private INSTANCE field by reflection keeps the next getInstance call from
        // returning this test's database.
        Field f = AlarmRoomDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The preferences file the assertions read the app's settings from; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("naplarm_file", 0);
    }

    /**
     * Every alarm sits at the same point, 45.5/7.25, with a 300 m radius, so only name and type
     * differ; the returned row id, narrowed to int, is what broadcast passes as an alarm id.
     */
    private int insert(String name, int type) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setLatitude(45.5);
        alarm.setLongitude(7.25);
        alarm.setRadius(300);
        alarm.setDescription("");
        alarm.setType(type);
        return (int) AlarmRoomDatabase.getInstance(app).alarmDao().insert(alarm);
    }

    /**
     * Runs the main looper's queued work; fragment transactions, navigation and broadcast delivery
     * are posted, so each step needs it before its effects can be checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Permissions are granted before setup so the activity does not stop to ask. The first idle
     * lets the nav host settle before the drawer item is triggered.
     */
    private MainActivity open(int drawerItem) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        idle();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the most recently shown dialog, then idles so the click's
     * posted work runs.
     */
    private static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * ids and distances are paired by index, so distances.get(i) belongs to ids.get(i). The fix at
     * 45.49 lies 0.01 degree south of every inserted alarm.
     */
    private static void broadcast(MainActivity a, ArrayList<Integer> ids, ArrayList<Integer> distances, String formatted) {
        Location here = new Location("gps");
        here.setLatitude(45.49);
        here.setLongitude(7.25);
        Intent update = new Intent("action_broadcast")
                .putIntegerArrayListExtra("extra_alarm_id", ids)
                .putIntegerArrayListExtra("extra_distances", distances)
                .putExtra("extra_formatted_distance", formatted)
                .putExtra("extra_location", here);
        LocalBroadcastManager.getInstance(a).sendBroadcast(update);
        idle();
    }

    /**
     * The map callback can only write to an effectively final holder, so a one-element array
     * carries the map out. It is read only after idle, once the callback has run.
     */
    private static GoogleMap trackMap(MainActivity a) {
        Fragment track = a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) track.getChildFragmentManager().findFragmentByTag("track_mapFragment")).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static int destination(MainActivity a) {
        return Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void trackShowsTheBroadcastAlarmsByDistanceCentresAndStopsOneOrAll() {
        int home = insert("Home", 1);
        int office = insert("Office", 2);
        MainActivity a = open(R.id.nav_track);
        broadcast(a, new ArrayList<>(Arrays.asList(home, office)), new ArrayList<>(Arrays.asList(1500, 200)), "200 m");

        View screen = a.getWindow().getDecorView();
        assertEquals("200 m", text(screen, R.id.distance_value_tv));
        assertEquals("2 " + a.getString(R.string.s3_12), text(screen, R.id.as_alarm_active_count));
        RecyclerView list = a.findViewById(R.id.as_recyclerview);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Office", text(first, R.id.aal_alarm_name));
        assertEquals("200 m", text(first, R.id.aal_distance_to_alarm));
        assertEquals("1.5 km", text(list.getChildAt(1), R.id.aal_distance_to_alarm));
        GoogleMap map = trackMap(a);
        assertEquals(2, map.getCircles().size());

        // After centring, the camera target lies between the user's 45.49 and the alarms' 45.5, so
        // both are framed.
        a.findViewById(R.id.alarmset_centre_camera).performClick();
        double lat = map.getCameraPosition().target.latitude;
        assertTrue(lat > 45.49 && lat < 45.5);

        // Clearing first makes getNextStartedService return the stop intent rather than a service
        // started while the screen opened.
        shadowOf(app).clearStartedServices();
        // The close button on the first row stops only Office, whose id travels in the alarm_id
        // extra.
        first.findViewById(R.id.aal_close).performClick();
        confirm();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("action_stop_alarm", stop.getAction());
        assertEquals(office, stop.getIntExtra("alarm_id", -1));

        // Stop all starts the service with a different action and sends the user back to the
        // create screen.
        a.findViewById(R.id.as_stop_all).performClick();
        confirm();
        assertEquals("action_started_from_noti_to_stop", shadowOf(app).getNextStartedService().getAction());
        assertEquals(R.id.nav_create, destination(a));
    }

    @Test
    public void trackHandlesEachUpdateOnceAfterComingBackFromMyAlarms() {
        MainActivity a = open(R.id.nav_track);
        ShadowLog.clear();
        broadcast(a, new ArrayList<>(), new ArrayList<>(), "200 m");
        long once = ShadowLog.getLogs().stream().filter(l -> l.msg.equals("formatted distance changed to 200 m")).count();

        a.findViewById(R.id.as_mynap_bt).performClick();
        idle();
        a.onBackPressed();
        idle();
        assertEquals(R.id.nav_track, destination(a));
        ShadowLog.clear();
        broadcast(a, new ArrayList<>(), new ArrayList<>(), "300 m");
        assertEquals(once, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("formatted distance changed to 300 m")).count());
    }

    @Test
    public void trackOpensSmartGpsInfoAndProUsersLeaveIntoPictureInPicture() {
        // Registers a fake running foreground service so the screen finds the tracking service
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NaplarmForegroundService.class);
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
        // commit, not apply, so the values are on disk before the activity reads them.
        prefs().edit().putBoolean("smart_gps", true).putBoolean("pip_enabled", true).commit();
        ThemeUtils.setProMode(app, true);
        int home = insert("Home", 1);
        MainActivity a = open(R.id.nav_track);
        broadcast(a, new ArrayList<>(Arrays.asList(home)), new ArrayList<>(Arrays.asList(200)), "200 m");

        a.findViewById(R.id.as_smartgps_img).performClick();
        idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("SGPS"));
        a.onBackPressed();
        idle();

        // userLeaving fires the leave hint that, for a pro user with picture-in-picture enabled,
        // switches to the pip destination, which shows the latest formatted distance.
        controller.userLeaving();
        idle();
        assertEquals(R.id.pip_nav_track, destination(a));
        assertTrue(a.isInPictureInPictureMode());
        assertEquals("200 m", text(a.getWindow().getDecorView(), R.id.as_pip_tv));
    }

    @Test
    public void settingsWriteWhatTheAppReads() {
        // Gives every media source a 5000 ms length so the shadow MediaPlayer can prepare whatever
        // sound the settings screen loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity a = open(R.id.nav_settings);
        ((Spinner) a.findViewById(R.id.settings_units_spinner)).setSelection(1);
        ((SeekBar) a.findViewById(R.id.settings_volume_seekbar)).setProgress(3);
        a.findViewById(R.id.settings_vibrate_switch).performClick();
        a.findViewById(R.id.settings_smartgps_switch).performClick();
        a.findViewById(R.id.settings_radio2).performClick();
        idle();

        assertTrue(DistanceUtils.usesImperialUnits(a));
        assertEquals("3/10", text(a.getWindow().getDecorView(), R.id.tv_current_vol));
        // The defaults passed to the getters (7, true, false, 0) differ from the expected values,
        // so each assertion proves a write happened.
        assertEquals(3, prefs().getInt("alarm_vol_sett", 7));
        assertFalse(prefs().getBoolean("alarm_vibrate", true));
        assertTrue(prefs().getBoolean("smart_gps", false));
        assertEquals(1, prefs().getInt("noti_color", 0));
    }

    @Test
    public void proSettingsAskForProUntilItIsOn() {
        // Without pro mode, each of the two clicks is refused and opens a "GP" fragment, so two
        // are found and neither preference changes.
        MainActivity a = open(R.id.nav_settings);
        View pip = a.findViewById(R.id.settings_pip_switch);
        pip.performClick();
        a.findViewById(R.id.settings_radio3).performClick();
        idle();
        assertFalse(((Checkable) pip).isChecked());
        assertFalse(prefs().getBoolean("pip_enabled", false));
        assertEquals(0, prefs().getInt("noti_color", 0));
        assertEquals(2, a.getSupportFragmentManager().getFragments().stream().filter(f -> "GP".equals(f.getTag())).count());

        // Once pro mode is on, the same two clicks store their values: pip enabled, and the third
        // radio writes 2.
        ThemeUtils.setProMode(app, true);
        pip.performClick();
        a.findViewById(R.id.settings_radio3).performClick();
        assertTrue(prefs().getBoolean("pip_enabled", false));
        assertEquals(2, prefs().getInt("noti_color", 0));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("GP"));
    }
}
