/*
 * Checks helper classes against Robolectric's application and the "naplarm_file" preferences: unit
 * choice and distance formatting, the permission check, migration of the old theme flag, and the
 * repository passing receiver LiveData to FavoritesViewModel. Preferences are written with commit,
 * so each change is visible to the very next call.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import data.AlarmStatusRepository;
import data.FavoritesViewModel;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
    }

    @Test
    public void unitsFollowThePreferenceAndFormatAtTheirBoundaries() {
        // With no alarm_units entry the helpers default to metric. 1000 m is the first value
        // printed in km, and 1500 m is printed with one decimal.
        assertTrue(DistanceUtils.usesMetricUnits(app));
        assertEquals("999 m", DistanceUtils.formatDistanceMetric(999, app));
        assertEquals("1 km", DistanceUtils.formatDistanceMetric(1000, app));
        assertEquals("1.5 km", DistanceUtils.formatDistanceMetric(1500, app));

        prefs.edit().putInt("alarm_units", 1).commit();
        assertTrue(DistanceUtils.usesImperialUnits(app));
        assertFalse(DistanceUtils.usesMetric(app));
        // Imperial output switches from feet to miles between 160 and 161 m: 160 m is about 524.9
        // ft, printed as 525 ft, and 161 m is printed as 0.1 mi.
        assertEquals("525 ft", DistanceUtils.formatDistanceImperial(160));
        assertEquals("0.1 mi", DistanceUtils.formatDistanceImperial(161));
        assertEquals(1609, DistanceUtils.milesToMeters(1));
        // The zero tolerance requires 1609 m to give exactly 1.0 mi, the inverse of
        // milesToMeters(1).
        assertEquals(1.0, DistanceUtils.metersToMiles(1609), 0);
    }

    @Test
    public void permissionsNeedLocationAndNotifications() {
        assertFalse(AppUtils.hasRequiredPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone isn't enough; the notification permission is needed as well.
        assertFalse(AppUtils.hasRequiredPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(AppUtils.hasRequiredPermissions(app));
    }

    @Test
    public void oldDarkThemeBecomesShadowButNeverTurnsProOn() {
        prefs.edit().putBoolean("isDarkTheme", true).commit();
        ThemeUtils.migrateDarkThemePreference(app);
        // Once the old dark flag is migrated, pro mode stays off and the theme choice stays 0;
        // only the proMode key moves the choice to 1.
        assertFalse(ThemeUtils.isProModeEnabled(app));
        assertEquals(0, ThemeUtils.getThemeChoice(app));

        prefs.edit().putBoolean("proMode", true).commit();
        assertEquals(1, ThemeUtils.getThemeChoice(app));
    }

    @Test
    public void repositoryHandsTheReceiversValuesToTheViewModel() {
        MutableLiveData<ArrayList<Integer>> ids = new MutableLiveData<>();
        MutableLiveData<Location> location = new MutableLiveData<>();
        MutableLiveData<String> text = new MutableLiveData<>();
        MutableLiveData<ArrayList> distances = new MutableLiveData<>();
        // The repository takes its four LiveData sources directly, and the view model built
        // afterwards reads them through its getters.
        AlarmStatusRepository.getInstance().setSources(ids, location, text, distances);

        FavoritesViewModel vm = new FavoritesViewModel();
        ArrayList<ArrayList<Integer>> seen = new ArrayList<>();
        Observer<ArrayList<Integer>> observer = seen::add;
        // observeForever keeps each LiveData active without a lifecycle owner; both observers are
        // removed at the end of the test.
        vm.getActiveAlarmIds().observeForever(observer);
        Observer<String> textObserver = s -> { };
        vm.getFormattedDistance().observeForever(textObserver);
        ids.setValue(new ArrayList<>(Arrays.asList(3, 5)));
        text.setValue("1.2 km");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(3, 5), seen.get(seen.size() - 1));
        assertEquals("1.2 km", vm.getFormattedDistance().getValue());

        // A recreated MainActivity hands over a new receiver's values.
        MutableLiveData<ArrayList<Integer>> newIds = new MutableLiveData<>();
        // The sources are swapped after the view model exists: its getters must report the new ids
        // [7], not the [9] set later on the old source.
        AlarmStatusRepository.getInstance().setSources(newIds, location, text, distances);
        newIds.setValue(new ArrayList<>(Arrays.asList(7)));
        ids.setValue(new ArrayList<>(Arrays.asList(9)));
        assertEquals(Arrays.asList(7), vm.getMissedAlarms().getValue());
        vm.getActiveAlarmIds().removeObserver(observer);
        vm.getFormattedDistance().removeObserver(textObserver);
    }
}
