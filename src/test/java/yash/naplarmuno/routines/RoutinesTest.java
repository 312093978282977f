/*
 * Tests the routine feature: when a routine next occurs, scheduling its exact alarm, what firing
 * it starts, how the boot receiver and opening the routines screen treat pending and missed
 * routines, and creating, editing, switching and deleting routines on the screen. Routines and
 * their links to alarms are stored through the Kotlin suspend DAO methods, called by runBlocking.
 * The tests then read the DAO and the shadow AlarmManager, NotificationManager and started
 * services. Screen tests open the main activity with the show-routines action and use waitFor,
 * because their database work completes asynchronously. After each test the database is reset
 * through EngineTest.
 */
package yash.naplarmuno.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import alarm.RoutineAlarms;
import alarm.db.IntPair;
import alarm.db.Routine;
import alarm.db.RoutineDao;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.alarm.EngineTest;
import yash.naplarmuno.alarm.NaplarmForegroundService;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** Routine times, the exact alarm, and what a fired routine does. */
@RunWith(RobolectricTestRunner.class)
public class RoutinesTest {
    private Application app;
    private RoutineDao dao;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dao = AlarmRoomDatabase.getInstance(app).routineDao();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the shared database so routines and alarms stored in one test are gone in the
        // next.
        EngineTest.resetDatabase();
    }

    /**
     * Adds calendar days rather than fixed 24-hour spans, so the time of day stays the same across
     * a daylight-saving change.
     */
    private static long plusDays(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /**
     * Builds a routine with the given trigger time and a seven-character days string; index 0 is
     * Sunday and index 1 Monday, as the "0100000" for Monday in assertSaved shows.
     */
    private static Routine routine(long time, String days) {
        Routine r = new Routine();
        r.setTime(time);
        r.setDays(days);
        return r;
    }

    @Test
    public void nextOccurrence() {
        // One hour ahead, so the "next one ahead" for that time of day is soon itself.
        long soon = System.currentTimeMillis() + 3600000;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(soon);
        char[] days = "0000000".toCharArray();
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the string's index is
        // DAY_OF_WEEK - 1. Adding 5 mod 7 is subtracting 2, giving the index of the day before: on
        // a Wednesday (4), (4 + 5) % 7 = 2 marks Tuesday, so the next match is six days after
        // soon.
        days[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] = '1'; // only the weekday before
        assertEquals(plusDays(soon, 6), RoutineAlarms.nextOccurrence(routine(soon, new String(days))));
        // missed for days, every day: the next one ahead
        assertEquals(soon, RoutineAlarms.nextOccurrence(routine(plusDays(soon, -4), "1111111")));
        // one-shot
        assertEquals(soon, RoutineAlarms.nextOccurrence(routine(soon, "0000000")));
        // A one-shot a day past moves to the same time on the next day ahead; from yesterday plus
        // an hour, that is soon.
        assertEquals(soon, RoutineAlarms.nextOccurrence(routine(plusDays(soon, -1), "0000000")));
    }

    /** Stores the routine with one alarm. */
    private void store(Routine r) throws Exception {
        // Each stored routine gets its own new alarm, linked to it by an IntPair of alarm id and
        // routine id.
        int alarm = EngineTest.insertAlarm(app, "Stop", 45, 7, 200, 1);
        // Kotlin suspend functions take a continuation as their last argument; runBlocking
        // supplies it as k and waits for the result, whose Long row id becomes the routine's id.
        r.setId(((Long) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, k) -> dao.insert(r, k))).intValue());
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, k) -> dao.insertLink(new IntPair(alarm, r.getId()), k));
    }

    /** Schedules the routine with one alarm, fires its exact alarm and hands what the receiver starts to the service. */
    private NaplarmForegroundService scheduleAndFire(Routine r) throws Exception {
        store(r);
        // Schedules the routine with the flag passed as false.
        RoutineAlarms.scheduleRoutine(r, app, false);

        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // The exact alarm must be an RTC_WAKEUP set for the routine's own time.
        ShadowAlarmManager.ScheduledAlarm scheduled = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
        assertEquals(r.getTime(), scheduled.triggerAtTime);
        am.fireAlarm(scheduled);
        shadowOf(Looper.getMainLooper()).idle();

        // Firing starts two service intents in order, first action_add_routine then
        // action_start_routine_service; only the second is handed to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("action_add_routine", started.getAction());
        started = shadowOf(app).getNextStartedService();
        assertEquals("action_start_routine_service", started.getAction());
        NaplarmForegroundService service = Robolectric.buildService(NaplarmForegroundService.class).create().get();
        service.onStartCommand(started, 0, 1);
        // the routine's alarm is tracked
        assertEquals("channel_alarm_active", shadowOf(service).getLastForegroundNotification().getChannelId());
        return service;
    }

    @Test
    public void firedRepeatingRoutineStartsItsAlarmsAndIsRearmed() throws Exception {
        // Due a minute ago, so after firing the repeating routine stays enabled and is rearmed
        // exactly one calendar day later.
        long due = System.currentTimeMillis() - 60000;
        scheduleAndFire(routine(due, "1111111"));
        Routine stored = dao.getAll().get(0);
        assertTrue(stored.isEnabled());
        assertEquals(plusDays(due, 1), stored.getTime());
        assertEquals(plusDays(due, 1),
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void firedOneShotRoutineIsTurnedOff() throws Exception {
        scheduleAndFire(routine(System.currentTimeMillis() - 60000, "0000000"));
        assertFalse(dao.getAll().get(0).isEnabled());
    }

    /**
     * Up to 300 rounds, each moving main-looper time 20 ms and sleeping 10 ms of real time so
     * other threads can progress, then asserting the condition. That waits about three seconds
     * before the assertion fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Opening with action_show_routines lands on the routines screen rather than the default
     * destination.
     */
    private MainActivity openRoutines() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Intent show = new Intent(app, MainActivity.class).setAction("action_show_routines");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Names the routine Work, sets 07:30 on Mondays and adds the first alarm offered, then saves. */
    private void fillAndSave(MainActivity main, int name, int time, int monday) throws Exception {
        ((EditText) main.findViewById(name)).setText("Work");
        main.findViewById(time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(monday).performClick();
        main.findViewById(R.id.add_alarm_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.action_edit_save);
    }

    /** The one stored routine is what fillAndSave entered, with its alarms, and is scheduled for its time. */
    private void assertSaved(int alarmCount) throws Exception {
        // Waits for both the stored row and the scheduled alarm, then checks that exactly one
        // exact alarm is set, at the routine's time.
        waitFor(() -> !dao.getAll().isEmpty() && alarms().peekNextScheduledAlarm() != null);
        assertEquals(1, dao.getAll().size());
        Routine r = dao.getAll().get(0);
        assertEquals("Work", r.getName());
        // Only Monday is set, so the stored time must fall on a Monday at 07:30.
        assertEquals("0100000", r.getDays());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(r.getTime());
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(alarmCount, dao.findAlarmsByRoutineId(r.getId()).size());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(r.getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void createARoutineOnTheScreen() throws Exception {
        // The alarm inserted here is the one the add-alarm dialog offers, giving one linked alarm.
        EngineTest.insertAlarm(app, "Stop", 45, 7, 200, 1);
        MainActivity main = openRoutines();
        main.findViewById(R.id.add_routine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fillAndSave(main, R.id.routine_name_input, R.id.time_text, R.id.monday_button);
        assertSaved(1);
    }

    @Test
    public void editARoutineFromTheList() throws Exception {
        // The stored routine already links one alarm; adding the offered one in the editor gives
        // two.
        store(routine(System.currentTimeMillis() + 3600000, "0000000"));
        EngineTest.insertAlarm(app, "Gym", 45, 7, 200, 1);
        MainActivity main = openRoutines();
        RecyclerView list = main.findViewById(R.id.routines_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.routine_button_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fillAndSave(main, R.id.name_input, R.id.time_button, R.id.mon);
        assertSaved(2);
    }

    @Test
    public void bootNotifiesWhileARoutineIsPending() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no routine stored, booting posts no notification with id 153; a pending repeating
        // routine makes it appear.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(153));
        store(routine(System.currentTimeMillis() + 3600000, "1111111"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(153));
    }

    @Test
    public void bootNotifiesForAMissedRepeatingRoutineButNotAMissedOneShot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long missed = System.currentTimeMillis() - 3600000;
        // A one-shot missed an hour ago does not post the notification.
        Routine oneShot = routine(missed, "0000000");
        store(oneShot);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(153));
        // The one-shot is disabled before the missed repeating routine is stored, so only the
        // repeating one can post the notification.
        oneShot.setEnabled(false);
        dao.save(oneShot);
        store(routine(missed, "1111111"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(153));
    }

    @Test
    public void startRearmsMissedRoutinesAndStopsThePassiveService() throws Exception {
        // A fake running foreground service lets the screen find the passive service to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NaplarmForegroundService.class);
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        long missed = System.currentTimeMillis() - 3600000;
        store(routine(missed, "0000000"));
        openRoutines();
        // Opening the screen turns off the missed one-shot and sends action_stop_passive_service.
        waitFor(() -> !dao.getAll().get(0).isEnabled());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "action_stop_passive_service".equals(i.getAction())));

        Routine repeating = routine(missed, "1111111");
        store(repeating);
        openRoutines();
        // A repeating routine missed an hour ago is moved one calendar day ahead, stays enabled
        // and is scheduled for that time.
        waitFor(() -> dao.getById(repeating.getId()).getTime() == plusDays(missed, 1));
        assertTrue(dao.getById(repeating.getId()).isEnabled());
        assertEquals(plusDays(missed, 1), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    /** A user's tap: the switch acts only while pressed. */
    private static void tap(SwitchMaterial view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /**
     * Reads the status text of the first row, which switches between the off and on strings as the
     * switch is toggled.
     */
    private static String status(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.routine_status)).getText().toString();
    }

    @Test
    public void switchOffOnAndDeleteOnTheList() throws Exception {
        Routine r = routine(System.currentTimeMillis() + 3600000, "0000000");
        r.setName("Gym");
        store(r);
        MainActivity main = openRoutines();
        RecyclerView list = main.findViewById(R.id.routines_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Gym", ((TextView) list.getChildAt(0).findViewById(R.id.routine_name)).getText().toString());

        // Switching off disables the routine and cancels its alarm; switching on again schedules
        // it for its stored time.
        tap(list.getChildAt(0).findViewById(R.id.routine_start_switch));
        waitFor(() -> !dao.getById(r.getId()).isEnabled() && status(list).equals(app.getString(R.string.s19_13)));
        assertNull(alarms().peekNextScheduledAlarm());

        tap(list.getChildAt(0).findViewById(R.id.routine_start_switch));
        waitFor(() -> dao.getById(r.getId()).isEnabled() && status(list).equals(app.getString(R.string.s19_14)));
        assertEquals(r.getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);

        // Deleting asks for confirmation; after the positive button the row is gone and no alarm
        // remains scheduled.
        list.getChildAt(0).findViewById(R.id.routine_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dao.getAll().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
