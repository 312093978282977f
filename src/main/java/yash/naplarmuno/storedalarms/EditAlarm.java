/*
 * Edits a stored alarm passed in the fragment arguments under "alarm" and saves it through
 * AlarmViewModel. onViewCreated finds the inputs and adds or reuses a child map fragment tagged
 * "edit_mapFragment". It then reads the alarm, fills the fields, and listens to the type radio
 * group. onMapReady draws the alarm's marker and circle and fits the camera around them; the radio
 * listener only recolors those two map objects. The Save menu item writes the fields back into the
 * same Alarm, updates it, refreshes the shortcut on Android 7.1 and up, and navigates up. Radius
 * is stored in meters and shown in miles when the unit setting is not metric.
 */
package yash.naplarmuno.storedalarms;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import alarm.db.Alarm;
import alarm.db.AlarmViewModel;

import app.util.AppUtils;
import app.util.DistanceUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.maps.android.SphericalUtil;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

public class EditAlarm extends Fragment implements OnMapReadyCallback {

    /**
     * Assigned from the arguments in onViewCreated. Edits are written into this same object, which
     * then goes to the view model, analytics and the shortcut update.
     */
    private Alarm alarm;
    private TextInputEditText nameInput;
    private TextInputEditText radiusInput;
    private TextInputEditText descriptionInput;
    private RadioGroup alarmTypeGroup;
    private FirebaseAnalytics analytics;
    private static final String logTag = EditAlarm.class.getSimpleName() + "Logs";
    /**
     * Marker and circle stay null until onMapReady adds them, which is why onAlarmTypeChanged
     * checks them.
     */
    private Marker marker;
    private Circle circle;

    private void fillInData() {
        // A whole radius shows without ".0"; a stored 152.9 m shows as 152.9.
        double rad = alarm.getRadius();
        LogUtils.logInfo(logTag, "fillinDatat");
        if (DistanceUtils.usesMetricUnits(getContext())) {
            radiusInput.setText(rad == (int) rad ? String.valueOf((int) rad) : String.valueOf(rad));
        } else {
            // The mile value is shown exactly as the double formats, with no rounding applied
            // here.
            radiusInput.setText(String.valueOf(DistanceUtils.metersToMiles(rad)));
        }
        nameInput.setText(alarm.getName());
        descriptionInput.setText(alarm.getDescription());

        // Type 1 selects the entry button; any other stored value selects exit.
        if (alarm.getType() == 1) alarmTypeGroup.check(R.id.edit_on_entry_radio);
        else alarmTypeGroup.check(R.id.edit_on_exit_radio);
    }

    /**
     * Called only from saveAlarm, after the name and description have been set from input text, so
     * neither is null here. The radius is logged in meters, the stored unit.
     */
    private void logAlarmSaved(Alarm alarm) {
        Bundle params = new Bundle();

        params.putString("has_name", alarm.getName().length() == 0 ? "No" : "Yes");
        params.putString("has_desc", alarm.getDescription().length() == 0 ? "No" : "Yes");
        params.putDouble("alarm_radius", alarm.getRadius());
        params.putString("alarm_type", alarm.getType() == 1 ? "On Entry" : "On Exit");
        params.putString("is_favorite", alarm.isFavorite() ? "Yes" : "No");
        params.putString("trigger_reason", "Edit Alarm");

        analytics.logEvent("save_alarm", params);
    }

    /**
     * Only the map preview changes here; the alarm's type is written only on save. A checkedId
     * matching neither button, such as -1 after the group is cleared, changes nothing.
     */
    private void onAlarmTypeChanged(RadioGroup group, int checkedId) {
        if (circle == null || marker == null) return;

        switch (checkedId) {
            case R.id.edit_on_entry_radio:
                circle.setStrokeColor(getResources().getColor(R.color.circle_color_entry));
                circle.setFillColor(getResources().getColor(R.color.circle_color_entry_trans));
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_entry));
                break;
            case R.id.edit_on_exit_radio:
                circle.setStrokeColor(getResources().getColor(R.color.circle_color_exit));
                circle.setFillColor(getResources().getColor(R.color.circle_color_exit_trans));
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_exit));
                break;
        }
    }

    /**
     * Fields are copied into the existing alarm in place before the update, so the caller's later
     * shortcut update sees the edited values.
     */
    private void saveAlarm(Context context) {
        alarm.setName(nameInput.getText().toString());
        alarm.setDescription(descriptionInput.getText().toString());

        // An empty field or a lone point is saved as a radius of 0, since Double.parseDouble
        // throws on either.
        if (radiusInput.getText().toString().equals("") || radiusInput.getText().toString().equals("."))
            radiusInput.setText("0");

        // In imperial mode the typed value is read as miles and converted, so storage always holds
        // meters.
        if (DistanceUtils.usesMetricUnits(context)) {
            alarm.setRadius(Double.parseDouble(radiusInput.getText().toString()));
        } else {
            alarm.setRadius(DistanceUtils.milesToMeters(Double.parseDouble(radiusInput.getText().toString())));
        }

        // Any checked id other than the entry button gives type 2, including when none is checked.
        int type = alarmTypeGroup.getCheckedRadioButtonId() == R.id.edit_on_entry_radio ? 1 : 2;
        alarm.setType(type);

        // The view model is scoped to this fragment through ViewModelProvider(this).
        AlarmViewModel alarmViewModel = new ViewModelProvider(this).get(AlarmViewModel.class);
        alarmViewModel.updateAlarm(alarm);

        logAlarmSaved(alarm);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // A null view means the fragment's view was torn down before the map arrived, so nothing
        // is drawn.
        if (getView() == null) return;

        if (ThemeUtils.isSystemDarkMode(getContext())) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.shadow_style));
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.khaki_style));
        }

        LatLng destinationCoordinates = new LatLng(alarm.getLatitude(), alarm.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        CircleOptions circleOptions = new CircleOptions();
        markerOptions.position(destinationCoordinates);
        markerOptions.title("Destination");
        circleOptions.center(destinationCoordinates);
        circleOptions.radius(alarm.getRadius());

        // A type other than 1 or 2 leaves the marker icon and circle colors at the map defaults.
        if (alarm.getType() == 1) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_entry));
            circleOptions.strokeColor(getResources().getColor(R.color.circle_color_entry));
            circleOptions.fillColor(getResources().getColor(R.color.circle_color_entry_trans));
        } else if (alarm.getType() == 2) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_exit));
            circleOptions.strokeColor(getResources().getColor(R.color.circle_color_exit));
            circleOptions.fillColor(getResources().getColor(R.color.circle_color_exit_trans));
        }

        marker = map.addMarker(markerOptions);
        circle = map.addCircle(circleOptions);

        double southwestBearing = 225.0;
        double northeastBearing = 45.0;

        // The corners of the square that encloses a circle of radius r lie r·√2 from the center at
        // bearings 45 and 225. For r = 500 m that is about 707.1 m, so the bounds span the whole
        // circle.
        double cornerDistance = alarm.getRadius() * Math.sqrt(2);

        LatLng southwestCorner = SphericalUtil.computeOffset(destinationCoordinates, cornerDistance, southwestBearing);
        LatLng northeastCorner = SphericalUtil.computeOffset(destinationCoordinates, cornerDistance, northeastBearing);

        // The bounds include both points from computeOffset and the center, and the camera is fitted to
        // them with 15 dp of padding.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(southwestCorner)
                .include(northeastCorner)
                .include(destinationCoordinates).build();

        int padding = AppUtils.dpToPx(15.0F, getContext());

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.moveCamera(cu);

        // With every gesture disabled, the map is a fixed preview of the alarm area.
        map.getUiSettings().setAllGesturesEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a context, analytics stays null, and onResume skips the screen-view event.
        if (getContext() != null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_alarm_layout, container, false);

        // The provider is tied to the view lifecycle and is active only while RESUMED, so the save
        // item disappears when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first removes items other providers added, so only the edit menu shows.
                menu.clear();
                menuInflater.inflate(R.menu.editmenu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == R.id.action_edit_save) {
                    // Saving happens before the shortcut update and the navigation, so both see
                    // the edited alarm.
                    saveAlarm(getContext());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        ((MainActivity) getActivity()).updateShortcut(alarm);
                    }

                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment)
                            .navigateUp();

                    return true;
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the activity is still reachable, before the view is torn
        // down.
        AppUtils.hideKeyboard(getContext(), getActivity());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "EditAlarm");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = view.findViewById(R.id.edit_dialog_name);
        radiusInput = view.findViewById(R.id.edit_dialog_radius);
        descriptionInput = view.findViewById(R.id.edit_dialog_desc);
        alarmTypeGroup = view.findViewById(R.id.edit_alarm_type_radio_group);

        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentByTag("edit_mapFragment");

        // Looking the map up by tag reuses the child fragment kept after recreation instead of
        // adding a second one. executePendingTransactions makes the add take effect now, before
        // getMapAsync.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.edit_mapFragmentContainer, supportMapFragment, "edit_mapFragment");
            ft.commit();
            fm.executePendingTransactions();
        }

        supportMapFragment.getMapAsync(this);

        TextInputLayout radiusInputLabel = view.findViewById(R.id.edit_dialog_radius_layout);

        if (DistanceUtils.usesMetricUnits(getContext())) {
            radiusInputLabel.setHint(getString(R.string.s9_1));
        } else {
            radiusInputLabel.setHint(getString(R.string.s9_7));
        }

        Bundle bundle = getArguments();
        // Precondition: the arguments carry a Serializable Alarm under "alarm"; the code does not
        // check for null before reading it.
        alarm = (Alarm) bundle.getSerializable("alarm");

        fillInData();

        // The listener is attached after fillInData, so the initial check does not fire it.
        alarmTypeGroup.setOnCheckedChangeListener(this::onAlarmTypeChanged);
    }
}
