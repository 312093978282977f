/*
 * Tests AlarmViewModel and RoutineViewModel against the Room database under Robolectric. insert
 * writes alarms straight through AlarmDao, run calls the view models' suspend functions by
 * blocking on a coroutine, and await polls while draining the main looper for work the view models
 * finish later. tearDown clears the database singleton after each test, so the next test builds
 * its own instance.
 */
package alarm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import yash.naplarmuno.database.AlarmRoomDatabase;

/** Alarms, routines and their links through the view models the screens use, on the real Room file. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Application app;
    private AlarmViewModel alarms;
    private RoutineViewModel routines;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = new AlarmViewModel(app);
        routines = new RoutineViewModel(app);
    }

    @After
    public void tearDown() throws Exception {
        // INSTANCE is private and static, so reflection is the only way to reset it; otherwise
        // every test would get the instance built for the first test's application.
        Field f = AlarmRoomDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * All alarms share fixed coordinates and a 350 radius, and only the name, favorite flag and
     * type vary; the description comes from the name, e.g. "gate Home". The DAO's id is narrowed
     * to int, because the tests compare it with int ids.
     */
    private int insert(String name, boolean favorite, int type) {
        Alarm alarm = new Alarm();
        alarm.setName(name);
        alarm.setLatitude(45.5);
        alarm.setLongitude(7.25);
        alarm.setRadius(350);
        alarm.setDescription("gate " + name);
        alarm.setFavorite(favorite);
        alarm.setType(type);
        return (int) AlarmRoomDatabase.getInstance(app).alarmDao().insert(alarm);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 s in all, idling the main looper each
        // round so that posted LiveData values arrive. The final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T> T run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super T>, Object> block) throws InterruptedException {
        // runBlocking with an empty context runs the block on this thread and returns its result.
        // The lambda's Continuation is handed to the suspend function, which lets Java call it.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
    }

    @Test
    public void alarmReadBackCountedUpdatedAndDeleted() throws Exception {
        int home = insert("Home", true, 2);
        int work = insert("", false, 1);

        Alarm read = alarms.getAlarmById(home);
        assertEquals("Home", read.getName());
        assertEquals(45.5, read.getLatitude(), 0);
        assertEquals(7.25, read.getLongitude(), 0);
        assertEquals(350, read.getRadius(), 0);
        assertEquals("gate Home", read.getDescription());
        assertTrue(read.isFavorite());
        assertEquals(2, read.getType());
        assertEquals(2, alarms.getAlarmCount());
        assertEquals(1, alarms.getFavoritesCount());

        Alarm second = alarms.getAlarmById(work);
        second.setFavorite(true);
        alarms.updateAlarm(second);
        // The update lands later, so the test polls until both alarms count as favorites instead
        // of checking at once.
        await(() -> alarms.countFavorites() == 2);

        LiveData<List<Alarm>> listed = alarms.getAlarms();
        Observer<List<Alarm>> observer = list -> { };
        // A no-op observer keeps the LiveData active, so it loads the list and then refreshes
        // after the delete.
        listed.observeForever(observer);
        await(() -> listed.getValue() != null && listed.getValue().size() == 2);
        alarms.deleteAlarm(read);
        await(() -> listed.getValue().size() == 1 && listed.getValue().get(0).getId() == work);
        listed.removeObserver(observer);
    }

    @Test
    public void routineLinksNamesAndEditing() throws Exception {
        int home = insert("Home", false, 1);
        int unnamed = insert("", false, 2);
        Routine routine = new Routine();
        routine.setName("Commute");
        routine.setTime(System.currentTimeMillis() + 3600_000L);
        routine.setDays("0111110");
        // insertRoutine returns the new row id as a Long, which becomes the routine's id so that
        // the links below point at it.
        routine.setId(DataLayerTest.<Long>run((scope, c) -> routines.insertRoutine(routine, c)).intValue());
        run((scope, c) -> routines.linkPair(new IntPair(home, routine.getId()), c));
        run((scope, c) -> routines.linkPair(new IntPair(unnamed, routine.getId()), c));
        Routine off = new Routine();
        off.setEnabled(false);
        run((scope, c) -> routines.insertRoutine(off, c));

        // The count is expected to include the disabled routine, while the list holds only one
        // routine.
        assertEquals(2, routines.getRoutineCount());
        assertEquals(1, routines.getRoutinesList().size());
        assertEquals("0111110", routines.getRoutine(routine.getId()).getRepeatDays());
        assertEquals(2, routines.getAlarmsForRoutine(routine.getId()).size());
        List<String> names = DataLayerTest.<List<String>>run((scope, c) -> routines.getAlarmNames(routine.getId(), c));
        // An alarm with an empty name is expected to be listed as "~nid#" followed by its id.
        assertTrue(names.containsAll(Arrays.asList("Home", "~nid#" + unnamed)));
        assertEquals(1, alarms.countActiveSchedules(home));

        // RoutineEdit saves by update then insert of the same routine, then links the alarms it
        // still lists: the alarm taken out must lose its link.
        routine.setStartTime(routine.getTime() + 60_000L);
        run((scope, c) -> routines.updateRoutine(routine, c));
        run((scope, c) -> routines.insertRoutine(routine, c));
        run((scope, c) -> routines.addAlarmToRoutine(new IntPair(home, routine.getId()), c));
        List<Alarm> linked = routines.getAlarmsForRoutine(routine.getId());
        assertEquals(1, linked.size());
        assertEquals(home, linked.get(0).getId());
        assertEquals(0, alarms.countActiveSchedules(unnamed));

        run((scope, c) -> routines.delete(routine, c));
        // Deleting the routine removes its links too, so the alarm it held has no schedules left.
        assertEquals(0, alarms.countActiveSchedules(home));
        assertFalse(routines.getRoutinesList().contains(routine));
    }
}
