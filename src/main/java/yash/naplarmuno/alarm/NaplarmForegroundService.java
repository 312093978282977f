/*
 * Runs a foreground service that watches a set of location alarms, measures the signed distance to
 * each alarm's boundary on every fused-location fix, and raises a full-screen alert and ringer
 * when a boundary is crossed. Commands arrive as intent actions in onStartCommand on the main
 * thread, or as direct calls through the binder. Fixes arrive on a background handler thread. Both
 * paths share activeAlarms, activeAlarmIds and distances under the service lock.
 * startLocationUpdates opens a tracking session: it registers for fixes, starts the journeyBundle
 * analytics record and observes the alarm table. stopTracking ends the session and either stops
 * the service or, while routine IDs are pending, keeps it in the foreground with a passive
 * notification.
 */
package yash.naplarmuno.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DistanceUtils;
import app.util.LogUtils;

import alarm.RoutineAlarms;
import alarm.db.Alarm;
import alarm.db.AlarmDao;
import alarm.db.Routine;
import alarm.db.RoutineDao;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.alarmui.AlarmAlertActivity;
import yash.naplarmuno.database.AlarmRoomDatabase;

/**
 * Extends LifecycleService so the service itself can be the lifecycle owner when
 * startLocationUpdates observes the alarm ID LiveData.
 */
public class NaplarmForegroundService extends LifecycleService {
    /**
     * Action of the local broadcasts. broadcastActiveAlarms sends them with location, text, IDs
     * and distances; stopTracking sends one with no extras when tracking ends.
     */
    public static final String ACTION_BROADCAST = "action_broadcast";
    /**
     * Key under which broadcastActiveAlarms puts lastLocation.
     */
    public static final String EXTRA_LOCATION = "extra_location";

    /** Hands a bound caller this service. */
    public class LocalBinder extends Binder {
        public NaplarmForegroundService getService() {
            return NaplarmForegroundService.this;
        }
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // The super call lets LifecycleService dispatch its lifecycle event. Each bind gets a new
        // binder that exposes this same instance.
        super.onBind(intent);
        return new LocalBinder();
    }

    /** Tracks an arrival alarm around the given centre. */
    public void setAlarmInfo(LatLng centre, double radiusMetres) {
        // The alarm exists only in memory. Type 1 makes checkDistances measure the distance to the
        // centre minus the radius. startAlarm starts updates with triggered set to true, so the
        // journey is labelled a scheduled start.
        Alarm alarm = new Alarm();
        alarm.setLatitude(centre.latitude);
        alarm.setLongitude(centre.longitude);
        alarm.setRadius(radiusMetres);
        alarm.setType(1);
        startAlarm(alarm);
    }

    public void requestLocationUpdates() {
        // Passes false so the journey is recorded as a manual start. No alarm is added here; once
        // the ID LiveData delivers, onActiveAlarmsChanged finds no active IDs and calls
        // stopTracking.
        if (!isRequestingUpdates) {
            startLocationUpdates(false);
        }
    }

    public void removeLocationUpdates() {
        // Goes further than removing updates: stopTracking also empties every alarm list and
        // either stops the service or switches it to the passive notification.
        stopTracking();
    }

    /**
     * Also names the HandlerThread that receives location fixes.
     */
    private final String logTag = NaplarmForegroundService.class.getSimpleName() + "Logs";
    /**
     * activeAlarms, activeAlarmIds and distances are updated together. activeAlarmIds and
     * distances are index-aligned. Fixes arrive on the handler thread and commands on the main
     * thread, so the methods that read or change the lists hold this service's lock.
     */
    private ArrayList activeAlarms;
    /**
     * Alarm IDs in the order they were started. The onStartCommand handlers check contains before
     * starting an alarm, so the same ID is not added twice through them.
     */
    private ArrayList activeAlarmIds;
    /**
     * Routines that are waiting to start. While this set is non-empty, stopTracking keeps the
     * service in the foreground instead of stopping it.
     */
    private Set routineIds;
    /**
     * Signed metres to each alarm's trigger boundary. A negative value means the trigger condition
     * was met on that fix.
     */
    private ArrayList distances;
    /**
     * Set by startLocationUpdates and cleared by stopTracking. It keeps start calls from
     * registering for updates twice, and it tells onDestroy whether updates still need removing.
     */
    private boolean isRequestingUpdates;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * This object is replaced, not changed in place. While updates are registered, a new interval
     * only takes effect after restartLocationUpdates registers again.
     */
    private LocationRequest locationRequest;
    private NotificationManager notificationManager;
    /**
     * Runs on the HandlerThread's looper. Location callbacks are delivered here, so
     * onLocationReceived runs off the main thread.
     */
    private Handler handler;
    /**
     * Non-null only while the power-save alert with ID 55 is posted. This lets the alert be posted
     * once per power-save period instead of on every fix.
     */
    Notification activeNotification;
    /**
     * formattedDistance and status become the title and text of the active notification and are
     * also put in every broadcast. Only the positive-distance branch of checkDistances changes
     * them.
     */
    private String formattedDistance;
    private String status;
    private Location lastLocation;

    /**
     * Builds a new high-accuracy request whose fastest interval is a third of the normal interval.
     */
    private void configureLocationRequest(long millis) {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(millis);
        // With 6000 ms, the fastest interval is 2000.
        locationRequest.setFastestInterval(millis / 3);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    FirebaseAnalytics analytics;

    /**
     * Sends only yes/no flags for the name and description, not their text. Type 1 is reported as
     * "On Entry" and every other type as "On Exit".
     */
    private void logStartAlarm(Alarm alarm) {
        Bundle alarmBundle = new Bundle();
        alarmBundle.putString("has_name", alarm.getName().length() == 0 ? "No" : "Yes");
        alarmBundle.putString("has_desc", alarm.getDescription().length() == 0 ? "No" : "Yes");
        alarmBundle.putDouble("alarm_radius", alarm.getRadius());
        alarmBundle.putString("alarm_type", alarm.getType() == 1 ? "On Entry" : "On Exit");
        alarmBundle.putString("is_favorite", alarm.isFavorite() ? "Yes" : "No");
        analytics.logEvent("start_alarm", alarmBundle);
    }

    /**
     * Runs a synchronous query on the calling thread. The caller must handle a null result, which
     * startAlarmById does.
     */
    private Alarm fetchAlarm(int id) {
        LogUtils.logInfo(logTag, "Fetching alarm from DB");
        AlarmRoomDatabase db = AlarmRoomDatabase.getInstance(this);
        AlarmDao alarmDao = db.alarmDao();
        return alarmDao.getById(id);
    }

    /**
     * The returned list may contain null entries; the routine case in onStartCommand skips them.
     */
    private List fetchRoutineAlarms(int routineId) {
        LogUtils.logInfo(logTag, "Fetching routine from DB with ID: " + routineId);
        AlarmRoomDatabase db = AlarmRoomDatabase.getInstance(this);
        RoutineDao dao = db.routineDao();
        return dao.findAlarmsByRoutineId(routineId);
    }

    @Override
    public void onCreate() {
        // The collections and the handler are created here, before any command or fix can reach
        // the methods that use them.
        super.onCreate();
        LogUtils.logInfo(logTag, "In onCreate");
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().log("onCreate called");
        // Fixes are delivered on this dedicated thread's looper, so distance checks never block
        // the main thread. onDestroy quits this looper.
        HandlerThread handlerThread = new HandlerThread(logTag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        configureLocationRequest(6000L);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest location in a batch is used, so earlier fixes in the same result
                // are ignored.
                onLocationReceived(locationResult.getLastLocation());
            }
        };
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        activeAlarmIds = new ArrayList<Integer>();
        activeAlarms = new ArrayList<Alarm>();
        distances = new ArrayList<Integer>();
        routineIds = new HashSet<Integer>();
        isRequestingUpdates = false;
        // Default title and text, shown until the first fix that has a positive distance.
        formattedDistance = getString(R.string.s3_7);
        status = getString(R.string.s3_8);
    }

    /**
     * isPassive selects the routine-waiting notification on channel_schedule_active, which opens
     * the routine screen. Otherwise it builds the tracking notification on channel_alarm_active,
     * with a stop action and the current distance as title. Callers post both with ACTIVE_NOTI_ID,
     * so one replaces the other.
     */
    private Notification buildNotification(boolean isPassive) {
        NotificationCompat.Builder mBuilder;

        if (isPassive) {
            mBuilder = new NotificationCompat.Builder(this, "channel_schedule_active");
            Intent showIntent = new Intent(this, MainActivity.class);
            showIntent.setAction("action_show_routines");
            // Both content intents use request code 0 but different actions. Android compares
            // actions when matching PendingIntents, so each branch gets its own PendingIntent.
            PendingIntent showPendingIntent = PendingIntent.getActivity(
                    this, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);

            mBuilder.setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setTicker("Naplarm is still tracking your trip..")
                    .setContentIntent(showPendingIntent)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher))
                    .setOngoing(true);
            mBuilder.setContentTitle("Location alarms are scheduled")
                    .setContentText("Tap to view");

        } else {
            mBuilder = new NotificationCompat.Builder(this, "channel_alarm_active");

            Intent showIntent = new Intent(this, MainActivity.class);
            showIntent.setAction("action_show_track");
            PendingIntent showPendingIntent = PendingIntent.getActivity(
                    this, 0, showIntent, PendingIntent.FLAG_IMMUTABLE);


            // The stop action sends this intent back to onStartCommand, where
            // action_started_from_noti_to_stop calls stopTracking.
            Intent stopIntent = new Intent(this, NaplarmForegroundService.class);
            stopIntent.setAction("action_started_from_noti_to_stop");
            PendingIntent stopPendingIntent = PendingIntent.getService(
                    this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action stop_action = (new NotificationCompat.Action
                    .Builder(R.drawable.ic_close_24dp, getString(R.string.s1_7), stopPendingIntent))
                    .build();
            mBuilder.setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setTicker("Your Naplarm is running in the background.")
                    .setContentIntent(showPendingIntent)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher))
                    .setOngoing(true)
                    .addAction(stop_action);

            LogUtils.logVerbose(logTag, "The distance is:" + formattedDistance);

            mBuilder.setContentTitle(formattedDistance)
                    .setContentText(status);

        }
        SharedPreferences sharedPref = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        // noti_color defaults to 0. A stored value other than 0, 1 or 2 matches no case and leaves
        // the builder's color unset.
        int notiColor = sharedPref.getInt("noti_color", 0);
        switch (notiColor) {
            case 1:
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
                mBuilder.setColorized(true);
                break;
            case 2:
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_theme_bg));
                mBuilder.setColorized(true);
                break;
            case 0:
                mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
                mBuilder.setColorized(false);
                break;
        }
        return mBuilder.build();
    }

    /**
     * Returns true only when a running service with this class name is also in the foreground. A
     * started service that is not yet foreground gives false, which is what lets
     * action_add_routine call startForeground.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called by the ID LiveData observer with every ID currently in the database. It reloads each
     * still-present alarm so edits reach the tracker, and drops deleted ones from all three lists.
     * For example, with active IDs [3, 7] and database IDs [3], the result is alarms [alarm 3],
     * IDs [3], and the second distance removed. The loop walks a copy because activeAlarmIds is
     * changed inside it.
     */
    private synchronized void onActiveAlarmsChanged(AlarmDao alarmDao, List idList) {
        activeAlarms.clear();
        for (Object activeId : new ArrayList<>(activeAlarmIds)) {
            int id = (int) activeId;
            if (idList.contains(id)) {
                // alarm  was not deleted, so add updated alarm to list
                activeAlarms.add(alarmDao.getById(id));
            } else {
                // alarm was deleted, so remove it
                int index = activeAlarmIds.indexOf(id);
                activeAlarmIds.remove(index);
                distances.remove(index);
            }
        }
        // Losing the last alarm ends the session just as stopping it would.
        if (activeAlarmIds.size() == 0) {
            LogUtils.logInfo(logTag, "remove triggered in onObserve");
            if (isRequestingUpdates) {
                stopTracking();
            }
        }
    }

    /**
     * Tapping the alert opens the battery-saver settings. It uses notification ID 55, separate
     * from the tracking and destination notifications.
     */
    private void showCriticalAlertNotification() {
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this, "channel_critical_alert"
        );
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(
                        Settings.ACTION_BATTERY_SAVER_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.s14_20));
        bigTextStyle.bigText(getString(R.string.s14_21));
        mBuilder.setSmallIcon(R.drawable.ic_noti_icon)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color))
                .setContentTitle(getString(R.string.s14_20))
                .setStyle(bigTextStyle)
                .setContentText(getString(R.string.s14_22));

        // Posts only while nothing is recorded, so repeated fixes in power-save mode do not alert
        // again. cancelCriticalAlertNotification clears the field so a later power-save period
        // alerts once more.
        if (activeNotification == null) {
            activeNotification = mBuilder.build();
            notificationManager.notify(55, activeNotification);
        }

    }

    /**
     * Holds the service lock for the whole fix, so commands from the main thread cannot change the
     * lists mid-check. checkDistances runs first so the broadcast carries fresh distances.
     */
    private synchronized void onLocationReceived(Location location) {
        LogUtils.logVerbose(logTag, "New location: " + location);
        LogUtils.logVerbose(logTag, "Active alarm IDs when location received: " + activeAlarmIds.toString());
        lastLocation = location;
        checkDistances();

        PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // Checked on every fix, so the alert follows power-save mode being switched on or off
        // during a trip.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) && pm != null) {
            if (pm.isPowerSaveMode()) {
                showCriticalAlertNotification();
            } else {
                cancelCriticalAlertNotification();
            }
        }

        LogUtils.logVerbose(logTag, "Active alarm IDs when trying to send new location broadcast." + activeAlarmIds.toString());
        // checkDistances may have stopped the last alarm and reset the lists. In that case no
        // broadcast is sent, and the receivers got the bare broadcast from stopTracking instead.
        if (activeAlarmIds != null && activeAlarmIds.size() > 0) {
            broadcastActiveAlarms();
        }
    }

    private void cancelCriticalAlertNotification() {
        activeNotification = null;
        notificationManager.cancel(55);
    }

    /**
     * Copies the ID and distance lists, so receivers get a snapshot that later fixes cannot
     * change.
     */
    private void broadcastActiveAlarms() {
        Intent intent = new Intent(ACTION_BROADCAST);
        ArrayList list = new ArrayList<>(activeAlarmIds);
        LogUtils.logInfo(logTag, "sent broadcast with active alarms:" + list);
        intent.putExtra(EXTRA_LOCATION, lastLocation);
        intent.putExtra("extra_formatted_distance", formattedDistance);
        intent.putExtra("extra_status", status);
        intent.putIntegerArrayListExtra("extra_alarm_id", list);
        intent.putIntegerArrayListExtra("extra_distances", new ArrayList<>(distances));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // The tracking notification is refreshed only while the service is in the foreground.
        // Because it uses ACTIVE_NOTI_ID, it replaces the passive notification if that one is
        // showing.
        if (isServiceRunning(this, NaplarmForegroundService.class)) {
            notificationManager.notify(ACTIVE_NOTI_ID, buildNotification(false));
        }
    }

    private void updateRoutineAlarms(int routineId) {
        AlarmRoomDatabase db = AlarmRoomDatabase.getInstance(this);
        RoutineDao dao = db.routineDao();
        Routine routine = dao.getById(routineId);
        // A routine with days "0000000" is deactivated and stops keeping the service alive. Any
        // other routine gets its next occurrence computed and is scheduled again. The routine is
        // saved in both cases.
        if (routine.getDays().equals("0000000")) {
            routine.setActive(false);
            routineIds.remove(routineId);
        } else {
            routine.setActive(true);
            routine.setNextOccurrence(RoutineAlarms.nextOccurrence(routine));
            RoutineAlarms.scheduleRoutine(routine, this, true);
        }
        dao.save(routine);
    }

    private void restartLocationUpdates() {
        // The old registration is removed first, so only one registration stays active, using the
        // new interval.
        locationClient.removeLocationUpdates(locationCallback);
        try {
            LogUtils.logVerbose(logTag, "Updated Location Updates frequency to " + locationRequest.getInterval());
            locationClient.requestLocationUpdates(locationRequest, locationCallback, handler.getLooper());
        } catch (SecurityException e) {
            // If permission was lost, updates stay removed after the call above, and no more fixes
            // arrive.
            LogUtils.logDebug(logTag, "Couldn't update location frequency " + e);
        }

    }

    /**
     * Analytics record of one tracking session. startLocationUpdates creates it and stopTracking
     * logs it and sets it to null. Code that finds it null logs a service_null_error event
     * instead.
     */
    Bundle journeyBundle;

    /**
     * For an arrival alarm (type 1) with radius 500, a user 1200 m from the centre gets 700, and
     * at 450 m gets -50, which triggers. For a leaving alarm (type 2) with radius 500, 200 m from
     * the centre gives 300, and 650 m gives -150, which triggers. Any other type gives 0. A
     * nearest distance of exactly 0 matches neither final branch, so that fix changes no text and
     * triggers nothing.
     */
    public void checkDistances() {
        if (lastLocation == null) {
            return;
        }
        // distanceBetween writes the distance in metres to results[0]; the second slot receives a
        // bearing, which is not used.
        float[] results = new float[2];
        double userLat = lastLocation.getLatitude();
        double userLng = lastLocation.getLongitude();

        int distanceToNearestAlarm = Integer.MAX_VALUE;
        Alarm nearestAlarm = null;

        for (Alarm alarm : (ArrayList<Alarm>) this.activeAlarms) {
            double alarmLat = alarm.getLatitude();
            double alarmLng = alarm.getLongitude();
            Location.distanceBetween(userLat, userLng, alarmLat, alarmLng, results);

            // the distance to the alarm's radius
            double distance;

            if (alarm.getType() == 1) {
                // when arriving

                // in meters, where negative is inside the radius and positive is outside
                distance = results[0] - alarm.getRadius();
            } else if (alarm.getType() == 2) {
                // when leaving
                // in meters, where negative is outside the radius and positive is inside
                distance = alarm.getRadius() - results[0];
            } else {
                distance = 0;
            }

            // rint rounds halves to the even neighbour, so 12.5 becomes 12 and 13.5 becomes 14.
            int distanceUpdate = (int) Math.rint(distance);

            if (journeyBundle != null) {
                // Keeps the largest rounded distance seen in this session, over every alarm
                // checked.
                int maxDistance = journeyBundle.getInt("journey_max_distance", 0);
                journeyBundle.putInt("journey_max_distance", Math.max(maxDistance, distanceUpdate));
            } else {
                Bundle b = new Bundle();
                b.putString("trigger_reason", "in calculate distance");
                analytics.logEvent("service_null_error", b);
            }

            // update the distance to each destination regardless of which is closest
            int distanceIndex = activeAlarmIds.indexOf(alarm.getId());
            // Relies on activeAlarmIds and distances staying index-aligned.
            distances.set(distanceIndex, distanceUpdate);

            // The break stops the loop at the first negative distance in list order. Alarms later
            // in the list keep their old distances on this fix, and a second alarm that is also
            // met is handled on the next fix.
            if (distanceUpdate < distanceToNearestAlarm) {
                distanceToNearestAlarm = distanceUpdate;
                nearestAlarm = alarm;
                if (distanceUpdate < 0) {
                    // found an alarm whose trigger condition is met, so stop the search and immediately trigger the alarm
                    break;
                }
            }
        }

        if (distanceToNearestAlarm > 0 && nearestAlarm != null) {
            String formattedDistanceVal;
            // The unit system follows the user's setting, and the value passed is the rounded
            // distance in metres.
            if (!DistanceUtils.usesImperialUnits(this)) {
                formattedDistanceVal = DistanceUtils.formatDistanceMetric(distanceToNearestAlarm, this);
            } else {
                formattedDistanceVal = DistanceUtils.formatDistanceImperial(distanceToNearestAlarm);
            }
            // With several alarms the text gives only the count, not which alarm is nearest. With
            // one alarm it shows that alarm's name, or the fallback string followed by its ID.
            if (activeAlarmIds.size() > 1) {
                formattedDistance = getString(R.string.s3_1) + " " + formattedDistanceVal + ".";
                status = activeAlarmIds.size() + " " + getString(R.string.s3_10);
            } else {
                formattedDistance = getString(R.string.s3_1) + " " + formattedDistanceVal + ".";
                if (!nearestAlarm.getName().equals("")) {
                    status = nearestAlarm.getName();
                } else {
                    status = getString(R.string.s3_6) + nearestAlarm.getId();
                }
            }
            LogUtils.logVerbose(logTag, formattedDistance);
            LogUtils.logVerbose(logTag, status);
            SharedPreferences sharedPref = getSharedPreferences("naplarm_file", MODE_PRIVATE);
            boolean isSmartGPS = sharedPref.getBoolean("smart_gps", false);
            // Smart GPS is read on every positive fix, so switching it on takes effect on the next
            // fix.
            if (!isSmartGPS) {
                // without smart gps the update interval stays as it is
                return;
            }
            long updatedInterval;
            // The interval is chosen by tier. Under 1000 m it is 6000 ms, under 5000 m it is 12000
            // ms, under 10000 m it is 30000 ms, and beyond that 90000 ms. For example, 3200 m
            // gives 12000 ms, with a fastest interval of 4000 ms.
            if (distanceToNearestAlarm < 1000) {
                updatedInterval = 6000L;
            } else if (distanceToNearestAlarm < 5000) {
                updatedInterval = 12000L;
            } else if (distanceToNearestAlarm < 10000) {
                updatedInterval = 30000L;
            } else {
                updatedInterval = 90000L;
            }
            // The request is rebuilt and restarted only when getInterval() reports something other than the
            // tier value, so staying in the same tier does not restart updates on every fix.
            if (locationRequest.getInterval() != updatedInterval) {
                configureLocationRequest(updatedInterval);
                restartLocationUpdates();
            }
        } else if (distanceToNearestAlarm < 0) {
            // Reaching here means a negative distance was found, so nearestAlarm is non-null. All
            // PendingIntents in this branch use request code 0 with FLAG_IMMUTABLE; the ones
            // carrying the alarm's extras also update them.
            Intent startActivityIntent = new Intent(this, AlarmAlertActivity.class);
            // NEW_TASK is needed to start an activity from a service context.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityIntent.putExtra("last_location", lastLocation);
            startActivityIntent.putExtra("alarm_ID", nearestAlarm.getId());
            PendingIntent startActivityPendingIntent = PendingIntent.getActivity(this, 0,
                    startActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The details action goes back to onStartCommand as action_noti_details, carrying the
            // same location and alarm ID as the full-screen intent.
            Intent detailsIntent = new Intent(this, NaplarmForegroundService.class);
            detailsIntent.setAction("action_noti_details");
            detailsIntent.putExtra("last_location", lastLocation);
            detailsIntent.putExtra("alarm_ID", nearestAlarm.getId());
            PendingIntent detailsPendingIntent = PendingIntent.getService(this, 0,
                    detailsIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this, "channel_destination_reached"
            );
            // A named alarm gets a type-specific message that includes the name. An unnamed alarm
            // gets the type 1 message, or the leaving message for any other type.
            String subText = "";
            if (!nearestAlarm.getName().equals("")) {
                if (nearestAlarm.getType() == 1) {
                    subText = getString(R.string.s10_2) + " " + nearestAlarm.getName() + "!";
                } else if (nearestAlarm.getType() == 2) {
                    subText = getString(R.string.s10_7) + " " + nearestAlarm.getName() + "!";
                }
            } else {
                if (nearestAlarm.getType() == 1) {
                    subText = getString(R.string.s10_1);
                } else {
                    subText = getString(R.string.s10_6);
                }
            }

            // The dismiss action goes back to onStartCommand as action_noti_dismiss, which stops
            // the ringer and cancels this notification.
            Intent dismissIntent = new Intent(this, NaplarmForegroundService.class);
            dismissIntent.setAction("action_noti_dismiss");
            PendingIntent dismissPendingIntent = PendingIntent.getService(this, 0,
                    dismissIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action action = (new NotificationCompat.Action
                    .Builder(
                    R.drawable.ic_info_outline_black_24dp,
                    getString(R.string.s10_8),
                    detailsPendingIntent
            ))
                    .build();

            NotificationCompat.Action action_dismiss = (new NotificationCompat.Action
                    .Builder(
                    R.drawable.ic_close_24dp,
                    getString(R.string.s10_9),
                    dismissPendingIntent
            ))
                    .build();

            // The same PendingIntent is used as the content intent and the full-screen intent, so
            // tapping the notification and the full-screen launch open the same alert screen.
            // Sound is left to AlarmRinger.
            mBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle("Naplarm")
                    .setContentIntent(startActivityPendingIntent)
                    .setSound(null)
                    .setAutoCancel(true)
                    .setContentText(subText)
                    .addAction(action)
                    .addAction(action_dismiss)
                    .setFullScreenIntent(startActivityPendingIntent, true);

            SharedPreferences sharedPref = getSharedPreferences("naplarm_file", MODE_PRIVATE);
            int notiColor = sharedPref.getInt("noti_color", 0);
            switch (notiColor) {

                case 1:
                    mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
                    mBuilder.setColorized(true);
                    break;
                case 2:
                    mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_theme_bg));
                    mBuilder.setColorized(true);
                    break;
                case 0:
                    mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
                    mBuilder.setColorized(false);
                    break;
            }
            // Any running ringer is stopped and the earlier destination notification cancelled
            // before posting. A second alarm met later is then posted as a new notification, and
            // the ringer starts again.
            AlarmRinger.stop(this);
            notificationManager.cancel(DESTINATION_NOTI_ID);
            notificationManager.notify(DESTINATION_NOTI_ID, mBuilder.build());
            AlarmRinger.start(this);
            // Completed is recorded only when the met alarm is the last one, because stopAlarm
            // below then ends the session and logs the bundle.
            if (activeAlarmIds.size() == 1) {
                if (journeyBundle != null) {
                    journeyBundle.putString("journey_state", "Completed");
                } else {
                    Bundle b = new Bundle();
                    b.putString("trigger_reason", "in calculate distance, going to stop");
                    analytics.logEvent("service_null_error", b);
                }
            }
            // This runs under the same lock as onLocationReceived, which is reentrant. If this was
            // the last alarm, stopTracking runs and resets the lists before onLocationReceived
            // goes on.
            stopAlarm(nearestAlarm.getId());
        }
    }

    /**
     * Sends a broadcast with no extras so receivers can tell that tracking ended. It then removes
     * updates, finishes and logs the journey, and resets all session state. The service is stopped
     * unless routines are pending, in which case it stays in the foreground with the passive
     * notification.
     */
    public synchronized void stopTracking() {
        LogUtils.logInfo(logTag, "Removing location updates");

        Intent intent = new Intent(ACTION_BROADCAST);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (SecurityException e) {
            LogUtils.logDebug(logTag, "Lost location permission. Could not remove updates. " + e);
        }

        if (journeyBundle != null) {
            Calendar end = Calendar.getInstance();
            // Duration is wall-clock time since the session began. A start at 10:00:00 and an end
            // at 10:25:30 give 1,530,000 ms and an end_time of "10:25".
            long duration = end.getTimeInMillis() - journeyBundle.getLong("start_time_in_milli");
            String endTime = String.format(Locale.getDefault(), "%02d", end.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.getDefault(), "%02d", end.get(Calendar.MINUTE));
            journeyBundle.putString("end_time", endTime);
            journeyBundle.putLong("end_time_in_milli", end.getTimeInMillis());
            journeyBundle.putLong("duration", duration);
            analytics.logEvent("journey", journeyBundle);
            journeyBundle = null;
        } else {
            Bundle b = new Bundle();
            b.putString("trigger_reason", "in remove location updates");
            analytics.logEvent("service_null_error", b);
        }

        isRequestingUpdates = false;
        // New list instances replace the old ones, so a snapshot broadcastActiveAlarms already
        // copied is not affected.
        activeAlarmIds = new ArrayList<Integer>();
        activeAlarms = new ArrayList<Alarm>();
        distances = new ArrayList<Integer>();
        cancelCriticalAlertNotification();
        // Routines that are waiting need a live foreground service, so the service switches to the
        // passive notification instead of stopping.
        if (routineIds.size() == 0) {
            stopForeground(true);
            stopSelf();
        } else {
            Notification notification = buildNotification(true);
            startForeground(ACTIVE_NOTI_ID, notification);
        }
    }

    /**
     * triggered only sets the journey's start-method label. The flag is set and the service made
     * foreground before updates are requested. The ID LiveData observer is bound to the service
     * lifecycle, so deletions and edits in the database reach the in-memory lists while the
     * service is alive.
     */
    public void startLocationUpdates(boolean triggered) {
        LogUtils.logInfo(logTag, "Requesting location updates");

        isRequestingUpdates = true;
        Notification notification = buildNotification(false);
        startForeground(ACTIVE_NOTI_ID, notification);

        try {
            locationClient.requestLocationUpdates(locationRequest,
                    locationCallback, handler.getLooper());
        } catch (SecurityException e) {
            // The flag stays true and the journey still begins, even though no fixes will arrive.
            LogUtils.logDebug(logTag, "Couldn't request updates" + e);
        }

        journeyBundle = new Bundle();
        Calendar start = Calendar.getInstance();
        String time = String.format(Locale.getDefault(), "%02d", start.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.getDefault(), "%02d", start.get(Calendar.MINUTE));
        journeyBundle.putString("start_time", time);
        journeyBundle.putString("journey_start_method", triggered ? "Scheduled Start" : "Manual Start");
        journeyBundle.putLong("start_time_in_milli", start.getTimeInMillis());
        journeyBundle.putString("journey_state", "Ongoing");

        AlarmRoomDatabase db = AlarmRoomDatabase.getInstance(this);
        AlarmDao alarmDao = db.alarmDao();
        alarmDao.getIdsLiveData().observe(this, (idList) -> onActiveAlarmsChanged(alarmDao, idList));
    }


    /**
     * Shared by the tracking and passive notifications, so whichever is posted last replaces the
     * other.
     */
    private static final int ACTIVE_NOTI_ID = 66;
    /**
     * ID of the destination-reached notification. It is cancelled by the details and dismiss
     * actions and before each new post.
     */
    private static final int DESTINATION_NOTI_ID = 136;

    @Override
    public void onDestroy() {
        FirebaseCrashlytics.getInstance().log("onDestroy called");
        // Removes updates the session did not clear, so the fused client stops calling into a
        // destroyed service.
        if (isRequestingUpdates && locationClient != null) {
            LogUtils.logError(logTag, "Had to manually remove location updates?!!");
            locationClient.removeLocationUpdates(locationCallback);
        }
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages already due be delivered before the location thread's looper
        // stops.
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(logTag, "In onStartCommand");
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            LogUtils.logInfo(logTag, "Intent Action: " + intent.getAction());
            FirebaseCrashlytics.getInstance().log("OnStart Intent:" + intent.getAction());

            switch (intent.getAction()) {
                case "action_start_service":
                    // start active alarm individually
                    int id_to_start = intent.getIntExtra("alarm_id", -1);
                    LogUtils.logInfo(logTag, "Action start alarm: " + id_to_start);
                    // -1 means the extra was missing, and the command is ignored.
                    if (id_to_start != -1) {
                        if (!activeAlarmIds.contains(id_to_start)) {
                            startAlarmById(id_to_start);
                        }
                    }
                    break;
                case "action_start_routine_service":
                    // start multiple alarms based on routine
                    LogUtils.logInfo(logTag, "Action start routine alarms");
                    int routineId = intent.getIntExtra("routine_id", -1);
                    LogUtils.logInfo(logTag, "Routine Id: " + routineId);
                    // Alarms come from the routine, skipping null and already-active ones.
                    // startAlarm is used here, so the journey is labelled a scheduled start. The
                    // routine is then rescheduled or deactivated.
                    List alarms = fetchRoutineAlarms(routineId);
                    LogUtils.logInfo(logTag, "No. of alarms: " + alarms.size());
                    Alarm alarm;
                    for (Object o : alarms) {
                        alarm = (Alarm) o;
                        LogUtils.logInfo(logTag, "The alarm is " + alarm);
                        if (alarm != null) {
                            if (!activeAlarmIds.contains(alarm.getId()))
                                startAlarm(alarm);
                        }
                    }
                    updateRoutineAlarms(routineId);
                    break;
                case "action_stop_alarm":
                    // stop active alarm individually
                    int id_to_stop = intent.getIntExtra("alarm_id", -1);
                    LogUtils.logInfo(logTag, "Action stop alarm: " + id_to_stop);
                    if (id_to_stop != -1) {
                        // An alarm that is not active is ignored. A journey already marked
                        // Completed keeps that state; otherwise it becomes Stopped before
                        // stopAlarm can end the session.
                        if (activeAlarmIds.contains(id_to_stop)) {
                            if (journeyBundle != null) {
                                if (!journeyBundle.getString("journey_state", "").equals("Completed"))
                                    journeyBundle.putString("journey_state", "Stopped");
                            } else {
                                Bundle b = new Bundle();
                                b.putString("trigger_reason", "stop one alarm");
                                analytics.logEvent("service_null_error", b);
                            }
                            stopAlarm(id_to_stop);
                        }
                    }
                    break;
                case "action_add_routine":
                    // add routine id to routineIds and run foreground service
                    if (!isServiceRunning(this, NaplarmForegroundService.class)) {
                        LogUtils.logInfo(logTag, "started passive foreground service");
                        Notification notification = buildNotification(true);
                        startForeground(ACTIVE_NOTI_ID, notification);
                    }
                    int routineToAdd = intent.getIntExtra("routine_id", -1);
                    if (routineToAdd != -1) {
                        // The ID is added only if it is present, but the log line below runs in
                        // either case.
                        routineIds.add(routineToAdd);
                    }
                    LogUtils.logInfo(logTag, "waiting for " + routineToAdd + " to start..");
                    break;
                case "action_remove_routine":
                    // remove routine_id from routineIds. stop foreground service if no routines remain
                    int routineToRemove = intent.getIntExtra("routine_id", -1);
                    if (routineToRemove != -1) {
                        routineIds.remove(routineToRemove);
                        LogUtils.logInfo(logTag, "removing routine " + routineToRemove);
                    }
                    // The service stops only when no session is running, no alarms or routines
                    // remain, and it is in the foreground.
                    if (!isRequestingUpdates && activeAlarmIds.isEmpty() && routineIds.isEmpty() && isServiceRunning(this, NaplarmForegroundService.class)) {
                        stopForeground(true);
                        stopSelf();
                        LogUtils.logInfo(logTag, "stopping passive service");
                    }
                    break;
                case "action_stop_passive_service":
                    // stop foreground service
                    if (!isRequestingUpdates && activeAlarmIds.isEmpty() && isServiceRunning(this, NaplarmForegroundService.class)) {
                        stopForeground(true);
                        stopSelf();
                        LogUtils.logInfo(logTag, "stopping passive service");
                    }
                    break;
                case "action_started_from_noti_to_stop":
                    // stop all alarms.
                    LogUtils.logInfo(logTag, "Action stop all.");
                    // Marks the journey Stopped, then ends every alarm at once through
                    // stopTracking.
                    analytics.logEvent("alarm_stop_all", null);
                    if (journeyBundle != null) {
                        journeyBundle.putString("journey_state", "Stopped");
                    } else {
                        Bundle b = new Bundle();
                        b.putString("trigger_reason", "in started to stop all");
                        analytics.logEvent("service_null_error", b);
                    }
                    stopTracking();
                    break;
                case "action_noti_details":
                    // launch AlarmAlertActivity, using data inside intent
                    LogUtils.logVerbose(logTag, "Clicked show details");
                    analytics.logEvent("alarm_noti_show_details", null);
                    // The destination notification is cancelled before the alert screen opens with
                    // the location and alarm ID taken from the intent.
                    notificationManager.cancel(DESTINATION_NOTI_ID);
                    Intent startActivityIntent = new Intent(this, AlarmAlertActivity.class);
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    LogUtils.logVerbose(logTag, "id:" + intent.getIntExtra("alarm_id", -1));
                    LogUtils.logVerbose(logTag, "last_location:" + intent.getParcelableExtra("last_location"));
                    startActivityIntent.putExtra("last_location", (Location) intent.getParcelableExtra("last_location"));
                    startActivityIntent.putExtra("alarm_ID", intent.getIntExtra("alarm_ID", -1));
                    startActivitySafely(this, startActivityIntent);
                    break;
                case "action_noti_dismiss":
                    LogUtils.logVerbose(logTag, "Notification Dismissed");
                    Bundle b = new Bundle();
                    b.putString("trigger_reason", "Dismiss from notification");
                    analytics.logEvent("alarm_dismiss", b);
                    // The met alarm was already removed when it triggered, so dismissing only
                    // silences the ringer and clears the notification.
                    AlarmRinger.stop(this);
                    notificationManager.cancel(DESTINATION_NOTI_ID);
                    break;
            }
        }

        return START_REDELIVER_INTENT;
    }

    public synchronized void startAlarmById(int id) {
        // Looks the alarm up by ID. An alarm deleted since the intent was sent comes back null.
        Alarm alarm = fetchAlarm(id);
        // An alarm deleted since the intent was sent is refused like startAlarm refuses null.
        if (alarm == null) {
            startAlarm(null);
            return;
        }
        // The three lists are appended together to keep them index-aligned. The distance starts at
        // -150, and checkDistances overwrites it on the next fix. Updates start with triggered set
        // to false, so the journey is labelled a manual start.
        activeAlarms.add(alarm);
        activeAlarmIds.add(id);
        distances.add(-150);
        LogUtils.logInfo(logTag, "Alarm details updated.");
        FirebaseCrashlytics.getInstance().log("Starting Alarm - alarm id");
        logStartAlarm(alarm);
        if (!isRequestingUpdates) {
            startLocationUpdates(false);
        }
        // This runs after startLocationUpdates, so a newly opened session already has its
        // journeyBundle when the alarm count is recorded.
        if (journeyBundle != null) {
            int maxAlarms = journeyBundle.getInt("journey_max_alarms", 0);
            journeyBundle.putInt("journey_max_alarms", Math.max(maxAlarms, activeAlarmIds.size()));
        } else {
            Bundle b = new Bundle();
            b.putString("trigger_reason", "in start alarm 1");
            analytics.logEvent("service_null_error", b);
        }
    }

    /**
     * Same steps as startAlarmById, but for an alarm object the caller already has, and with
     * triggered set to true for the journey label. A null alarm only shows a toast and logs an
     * event; none of the lists change.
     */
    public synchronized void startAlarm(Alarm alarm) {
        if (alarm == null) {
            Toast.makeText(this, "Couldn't start alarm, please try again.", Toast.LENGTH_LONG).show();
            Bundle b = new Bundle();
            b.putString("trigger_reason", "in start alarm 2");
            analytics.logEvent("service_alarm_null_error", b);
            return;
        }
        activeAlarms.add(alarm);
        activeAlarmIds.add(alarm.getId());
        distances.add(-150);
        LogUtils.logInfo(logTag, "Started tracking alarm.");
        logStartAlarm(alarm);
        FirebaseCrashlytics.getInstance().log("Starting Alarm - Alarm obj");
        if (!isRequestingUpdates) {
            startLocationUpdates(true);
        }
        if (journeyBundle != null) {
            int maxAlarms = journeyBundle.getInt("journey_max_alarms", 0);
            journeyBundle.putInt("journey_max_alarms", Math.max(maxAlarms, activeAlarmIds.size()));
        } else {
            Bundle b = new Bundle();
            b.putString("trigger_reason", "in start alarm 2");
            analytics.logEvent("service_null_error", b);
        }
    }

    /**
     * The loop breaks right after removing, which avoids a ConcurrentModificationException from
     * going on over the changed list. The distance index is read before the ID is removed, because
     * both lists share that position. An ID that is not active changes nothing.
     */
    public synchronized void stopAlarm(int id) {
        if (activeAlarms == null) {
            return;
        }
        FirebaseCrashlytics.getInstance().log("Stopping alarm");
        // find alarm with (id) and remove it.
        for (Object o : activeAlarms) {
            Alarm alarm = (Alarm) o;
            if (alarm.getId() == id) {
                activeAlarms.remove(alarm);
                int positionInList = activeAlarmIds.indexOf(id);
                distances.remove(positionInList);
                // Integer.valueOf makes this remove by value. Passing the int directly would
                // remove by index.
                activeAlarmIds.remove(Integer.valueOf(id));
                LogUtils.logInfo(logTag, "Alarm removed with ID:" + id);
                break;
            }
        }

        // Removing the last alarm, or finding the list already empty, ends the session through
        // stopTracking.
        if (activeAlarms.size() == 0) {
            LogUtils.logInfo(logTag, "remove triggered in stopAlarm");
            stopTracking();
        }
    }

    // logs the call through SafeDK before starting the activity
    public static void startActivitySafely(Context context, Intent intent) {
        // The log line is written even when the intent is null and nothing is started. Callers set
        // NEW_TASK themselves because the context here is a service.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
