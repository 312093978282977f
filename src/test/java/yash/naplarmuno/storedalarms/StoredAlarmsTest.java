/*
 * Robolectric tests that launch MainActivity, open the alarms list from the navigation drawer, and
 * drive each row's buttons and the edit screen. They check the results in the Room database, in
 * started services, shortcuts, toasts and dialogs, and in the navigation destination. Each test
 * inserts its alarms through the DAO before launching, because myAlarms waits for the list to show
 * at least one row. Stored values change asynchronously, so checks on them go through await, which
 * polls while running the main looper. closeDatabase clears the database singleton after every
 * test.
 */
package yash.naplarmuno.storedalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import alarm.db.Alarm;
import alarm.db.AlarmDao;
import alarm.db.IntPair;
import alarm.db.Routine;
import alarm.db.RoutineViewModel;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** My alarms and the edit screen, reached from the drawer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StoredAlarmsTest {
    /**
     * Every test, the DAO and the activity share this one application, so preferences, shortcuts
     * and the started-service record are read from the same place the app writes to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the static INSTANCE field of AlarmRoomDatabase to null by reflection after each test,
     * so the next getInstance call starts from an empty field instead of keeping state from the
     * previous test.
     */
    @After
    public void closeDatabase() throws Exception {
        Field f = AlarmRoomDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    private AlarmDao dao() {
        return AlarmRoomDatabase.getInstance(app).alarmDao();
    }

    /**
     * Every alarm gets the same coordinates and a radius of 350, which the list shows as "350 m"
     * in metric units. The returned row id is cast to int because the tests compare it with the
     * service extra and the shortcut ids.
     */
    private int insert(String name, boolean favorite) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setLatitude(45.5);
        alarm.setLongitude(7.25);
        alarm.setRadius(350);
        alarm.setDescription("");
        alarm.setFavorite(favorite);
        alarm.setType(1);
        return (int) dao().insert(alarm);
    }

    /**
     * Runs the tasks already posted to the paused main looper, such as fragment transactions,
     * navigation and LiveData deliveries.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times with 10 ms sleeps, about 3 seconds in all, and idles the main looper
     * between polls so background database work and its UI callbacks can both finish. The final
     * assert fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Permissions are granted before the activity is built, so its setup already finds them
     * granted. The wait requires a non-empty list, so at least one alarm must be inserted first or
     * this times out.
     */
    private MainActivity myAlarms() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mynaplarms, 0);
        await(() -> a.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) a.findViewById(R.id.recyclerview)).getChildCount() > 0);
        return a;
    }

    /** The row of the alarm with this name. */
    private static View row(MainActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.mynaplarms_textview_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads the title from AppCompat's alertTitle view, because the tests compare titles with
     * string resources.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static int destination(MainActivity a) {
        return Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /**
     * For an alarm that is not a favourite: start sends action_start_service with the alarm id,
     * favouriting stores the flag and adds a dynamic shortcut whose id is the alarm id as text,
     * pin adds a pinned shortcut with the same id, and edit navigates to nav_edit.
     */
    @Test
    public void listStartsFavouritesPinsAndEditsAnAlarm() throws Exception {
        int id = insert("Home", false);
        MainActivity a = myAlarms();
        View row = row(a, "Home");
        assertEquals("350 m", ((TextView) row.findViewById(R.id.mynaplarms_textview_radius)).getText().toString());

        View start = row.findViewById(R.id.card_button_start);
        start.setPressed(true);
        start.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("action_start_service", service.getAction());
        assertEquals(id, service.getIntExtra("alarm_id", -1));

        // The flag is written asynchronously, so await polls for it before the shortcut is
        // checked.
        row.findViewById(R.id.card_button_fav).performClick();
        await(() -> dao().getById(id).isFavorite());
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(String.valueOf(id), shortcuts.getDynamicShortcuts().get(0).getId());

        row(a, "Home").findViewById(R.id.card_button_pin).performClick();
        assertEquals(String.valueOf(id), shortcuts.getPinnedShortcuts().get(0).getId());

        row(a, "Home").findViewById(R.id.card_button_edit).performClick();
        idle();
        assertEquals(R.id.nav_edit, destination(a));
    }

    /**
     * The five favourites are inserted straight into the DAO, so no shortcuts exist for them.
     * Refusing the sixth must show the s8_10 toast, leave the toggle unchecked and leave the
     * database and dynamic shortcuts unchanged.
     */
    @Test
    public void aSixthFavouriteIsRefused() throws Exception {
        int sixth = insert("Sixth", false);
        for (int i = 0; i < 5; i++) {
            insert("Fav" + i, true);
        }
        MainActivity a = myAlarms();
        View fav = row(a, "Sixth").findViewById(R.id.card_button_fav);
        fav.performClick();
        assertEquals(a.getString(R.string.s8_10), ShadowToast.getTextOfLatestToast());
        assertFalse(((Checkable) fav).isChecked());
        assertFalse(dao().getById(sixth).isFavorite());
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    /**
     * Links "Used" to a routine through IntPair(alarmId, routineId). Its delete button then shows
     * the s21_8 refusal, whose positive button keeps the alarm. "Free" gets the s8_7 confirmation,
     * whose positive button deletes only that alarm.
     */
    @Test
    public void deleteIsRefusedWhileARoutineUsesTheAlarmAndAskedFirstOtherwise() throws Exception {
        int used = insert("Used", false);
        int free = insert("Free", false);
        RoutineViewModel routines = new RoutineViewModel(app);
        Routine routine = new Routine();
        routine.setName("Commute");
        routine.setTime(System.currentTimeMillis() + 3600_000L);
        routine.setDays("0000000");
        // runBlocking calls the suspending view-model methods from Java. The lambda passes the
        // continuation c on, and the boxed result is cast to Long to get the new routine id.
        long rid = (Long) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> routines.insertRoutine(routine, c));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> routines.linkPair(new IntPair(used, (int) rid), c));
        MainActivity a = myAlarms();

        row(a, "Used").findViewById(R.id.card_button_delete).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.s21_8), title(refused));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(used, dao().getById(used).getId());

        row(a, "Free").findViewById(R.id.card_button_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.s8_7), title(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> dao().getById(free) == null);
        assertEquals(used, dao().getById(used).getId());
    }

    /**
     * Units preference 1 selects miles. A radius of 350 m shows as 350 / 1609.34 ≈ 0.2175, rounded
     * to "0.22 mi". Saving 2 mi stores about 2 × 1609.34 ≈ 3218.7 m, so 3219 is checked with a
     * delta of 1.
     */
    @Test
    public void editSavesNameRadiusInMilesDescriptionAndTypeThenGoesBack() throws Exception {
        app.getSharedPreferences("naplarm_file", 0).edit().putInt("alarm_units", 1).commit();
        int id = insert("Home", true);
        MainActivity a = myAlarms();
        assertEquals("0.22 mi", ((TextView) row(a, "Home").findViewById(R.id.mynaplarms_textview_radius)).getText().toString());
        // Creates the alarm's dynamic shortcut up front, so the last assertion can see that saving
        // renames its short label to the new name.
        a.createShortcut(dao().getById(id));
        row(a, "Home").findViewById(R.id.card_button_edit).performClick();
        idle();

        TextInputEditText radius = a.findViewById(R.id.edit_dialog_radius);
        assertEquals("0.22", radius.getText().toString());
        ((TextInputEditText) a.findViewById(R.id.edit_dialog_name)).setText("Office");
        radius.setText("2");
        ((TextInputEditText) a.findViewById(R.id.edit_dialog_desc)).setText("north gate");
        // Selecting the on-exit radio button is expected to store type 2, in place of the type 1
        // that insert wrote.
        a.findViewById(R.id.edit_on_exit_radio).performClick();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_save, 0);
        idle();

        assertEquals(R.id.nav_mynaplarms, destination(a));
        await(() -> "Office".equals(dao().getById(id).getName()));
        Alarm saved = dao().getById(id);
        assertEquals(3219, saved.getRadius(), 1);
        assertEquals("north gate", saved.getDescription());
        assertEquals(2, saved.getType());
        assertEquals("Office", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getShortLabel().toString());
    }

    /**
     * A radius field holding only "." is saved as radius 0 rather than blocking the save, and the
     * screen still returns to the list.
     */
    @Test
    public void editSavesALonePointAsRadiusZero() throws Exception {
        int id = insert("Home", false);
        MainActivity a = myAlarms();
        row(a, "Home").findViewById(R.id.card_button_edit).performClick();
        idle();
        ((TextInputEditText) a.findViewById(R.id.edit_dialog_radius)).setText(".");
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_save, 0);
        idle();

        assertEquals(R.id.nav_mynaplarms, destination(a));
        await(() -> dao().getById(id).getRadius() == 0);
    }
}
