/*
 * Runs the location alarm service in-process. Each test inserts alarms into a fresh Room database,
 * sends start or stop intents straight to a service instance built with Robolectric, and feeds it
 * GPS fixes through the shadow location manager. After each fix a registered receiver captures the
 * service's local progress broadcasts, and a ring shows up as a notification, vibration and a
 * playing MediaPlayer. Fixes are offsets north of 45,7, where 0.001 degrees of latitude is about
 * 111 m.
 */
package yash.naplarmuno.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import alarm.db.Alarm;
import ng.max.slideview.SlideView;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.alarmui.AlarmAlertActivity;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** The foreground service as MainActivity starts it, fed fixes through the location manager. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private Application app;
    private LocationManager lm;
    private NaplarmForegroundService service;
    /**
     * Every action_broadcast intent the service sends, in order; lastBroadcast reads the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every MediaPlayer Robolectric creates, in order, so a test can check the one created last.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted so the service may request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Gives the default alarm tone a length of 1000 ms, so a player set to that tone can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("action_broadcast"));
        // create() runs only onCreate. Intents reach this instance through direct onStartCommand
        // calls, since Robolectric does not run started services by itself.
        service = Robolectric.buildService(NaplarmForegroundService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The ringer holds its state beyond a single test, so it is stopped explicitly.
        AlarmRinger.stop(app);
        resetDatabase();
    }

    /** Room's instance is a static; each test gets a fresh database. */
    public static void resetDatabase() throws Exception {
        Field f = AlarmRoomDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        // With INSTANCE null, the next getInstance builds a new database for the current test's
        // application.
        f.set(null, null);
    }

    public static int insertAlarm(Context ctx, String name, double lat, double lng, double radius, int type) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setLatitude(lat);
        alarm.setLongitude(lng);
        alarm.setRadius(radius);
        alarm.setType(type);
        // insert returns the new row id as a long; it is narrowed to the int that the service
        // intents carry.
        return (int) AlarmRoomDatabase.getInstance(ctx).alarmDao().insert(alarm);
    }

    /** The intents MainActivity.startAlarmService / stopAlarmService send. */
    private void send(String action, int alarmId) {
        Intent intent = new Intent(app, NaplarmForegroundService.class).setAction(action).putExtra("alarm_id", alarmId);
        // Every call uses startId 1 and flags 0.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Two passes over all loopers, so work that one looper posts to another during the first
        // pass runs in the second.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /** A fix the given number of degrees north of 45,7. */
    private void fix(double north) {
        // Advancing the clock before each fix keeps fixes from being dropped as too close
        // together.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100)); // past any update interval
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45 + north);
        l.setLongitude(7);
        // 5 m accuracy keeps the fix precise. Its wall time and elapsed-realtime stamp are both
        // now, so it reads as current.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification ringNotification() {
        // Id 136 is the id the ring notification is posted under. Null means no ring yet, or that
        // it was cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(136);
    }

    @Test
    public void arrivingAlarmRingsInsideItsRadiusOnly() {
        int id = insertAlarm(app, "Home", 45, 7, 200, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startAlarmService(id);
        // startAlarmService only records the intent with Robolectric; passing that intent on
        // checks that MainActivity sends what the service expects.
        service.onStartCommand(shadowOf(main).getNextStartedService(), 0, 1);
        fix(0.01); // about 1.1 km north: 900 m to go
        // Distance is measured to the circle's edge: 0.01 degrees is about 1112 m, and minus the
        // 200 m radius that leaves about 912 m.
        int left = lastBroadcast().getIntegerArrayListExtra("extra_distances").get(0);
        assertTrue(String.valueOf(left), left > 850 && left < 950);
        assertTrue(lastBroadcast().getStringExtra("extra_formatted_distance").endsWith(" m."));
        assertNull(ringNotification());

        fix(0.001); // about 110 m: inside the 200 m circle
        // 110 m is inside the 200 m radius, so the ring is posted on the destination channel and
        // vibration starts.
        Notification n = ringNotification();
        assertNotNull(n);
        assertEquals("channel_destination_reached", n.getChannelId());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // After its only alarm rings, the service stops itself, and its last broadcast carries no
        // alarm ids.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(lastBroadcast().hasExtra("extra_alarm_id"));
        // The full-screen intent opens the alert screen, with the alarm id under alarm_ID.
        Intent alert = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(id, alert.getIntExtra("alarm_ID", -1));

        AlarmAlertActivity screen = Robolectric.buildActivity(AlarmAlertActivity.class, alert).setup().get();
        idle();
        assertTrue(((TextView) screen.findViewById(R.id.alert_near_stop)).getText().toString().contains("Home"));
        SlideView slide = screen.findViewById(R.id.slide_stop);
        long t = SystemClock.uptimeMillis();
        // A drag from x 5 to the view's full width completes the slide, which stops the vibration,
        // cancels the notification and finishes the screen.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slide.getWidth(), 5, 0));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(ringNotification());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondRingOpensItsOwnAlarm() {
        int a = insertAlarm(app, "A", 45, 7, 200, 1);
        int b = insertAlarm(app, "B", 45.1, 7, 200, 1);
        send("action_start_service", a);
        send("action_start_service", b);
        // Trace: 45.001 is 111 m from A, so A rings; 45.0999 is about 11 m from B at 45.1, so B
        // rings, and its intent replaces A's in notification 136.
        fix(0.001);
        fix(0.0999);
        assertEquals(b, shadowOf(ringNotification().fullScreenIntent).getSavedIntent().getIntExtra("alarm_ID", -1));
    }

    @Test
    public void unreadableCustomToneFallsBackToTheDefault() {
        Uri gone = Uri.parse("content://media/external/audio/media/404");
        // Setting the custom tone as the data source throws IOException, so the player that ends
        // up playing is a later one on the default tone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("gone"));
        app.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit()
                .putString("alarm_uri", gone.toString()).commit();
        send("action_start_service", insertAlarm(app, "B", 45, 7, 200, 1));
        fix(0.001);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void startOfADeletedAlarmTracksNothing() {
        // 404 is an id that was never inserted, so the service finds no alarm and never goes to
        // the foreground.
        send("action_start_service", 404);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void leavingAlarmRingsOnLeaving() {
        // Type 2 is the leaving kind here: the first fix, 110 m out, is inside the circle and
        // stays quiet.
        int id = insertAlarm(app, "Office", 45, 7, 200, 2);
        send("action_start_service", id);
        fix(0.001);
        assertNull(ringNotification());
        fix(0.005); // about 560 m: outside
        assertNotNull(ringNotification());
    }

    @Test
    public void twoAlarmsKeepTheirOwnDistancesAndStopOneLeavesTheOther() {
        int near = insertAlarm(app, "A", 45, 7, 200, 1);
        int far = insertAlarm(app, "B", 45.1, 7, 500, 1);
        send("action_start_service", near);
        send("action_start_service", far);
        // Trace for B: 45.1 minus 45.01 is 0.09 degrees, about 10.0 km, and minus its 500 m radius
        // that leaves about 9.5 km. A is about 912 m away, as in the first test. Ids and distances
        // share one order.
        fix(0.01);
        Intent b = lastBroadcast();
        assertEquals(List.of(near, far), b.getIntegerArrayListExtra("extra_alarm_id"));
        List<Integer> d = b.getIntegerArrayListExtra("extra_distances");
        assertTrue(d.toString(), d.get(0) > 850 && d.get(0) < 950);
        assertTrue(d.toString(), d.get(1) > 9400 && d.get(1) < 9600);

        send("action_stop_alarm", near);
        assertEquals(2, b.getIntegerArrayListExtra("extra_distances").size()); // a sent list stays as sent
        // After the stop, only B is tracked. The service keeps running because B is still active.
        fix(0.02);
        assertEquals(List.of(far), lastBroadcast().getIntegerArrayListExtra("extra_alarm_id"));
        assertEquals(1, lastBroadcast().getIntegerArrayListExtra("extra_distances").size());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void smartGpsPicksTheIntervalByDistance() {
        app.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit().putBoolean("smart_gps", true).commit();
        // With radius 0, the edge distance is simply the distance to the point.
        int id = insertAlarm(app, "Far", 45, 7, 0, 1);
        send("action_start_service", id);
        double[] north = {0.2, 0.07, 0.03, 0.005};
        // Trace: 0.2 degrees is about 22 km, 0.07 about 7.8 km, 0.03 about 3.3 km and 0.005 about
        // 560 m. Each of these falls in a band with an update interval of 90 s, 30 s, 12 s and 6
        // s.
        long[] interval = {90000, 30000, 12000, 6000};
        for (int i = 0; i < north.length; i++) {
            fix(north[i]);
            // The stand-in asks the location manager for the fastest interval, a third of it.
            assertEquals(interval[i] / 3,
                    shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        }
    }
}
