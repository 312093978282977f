/*
 * Drives the screen that tracks active location alarms: a map with a pin and radius circle for
 * each alarm, a bottom sheet listing them with live distances, and controls for map style, theme,
 * navigation and stopping all alarms. Setup runs in a fixed order. onViewCreated finds the views
 * and requests the map, onMapReady applies saved map preferences and checks permissions, and then
 * bindListeners attaches click handlers and subscribes to the FavoritesViewModel. That view
 * model's active-id, distance and location streams rebuild the markers, the list and the layout.
 * The flags mapReady, cameraPending and cameraCentering coordinate a delayed camera fit between
 * layout setup and the first location fix. A picture-in-picture mode, requested through the doPip
 * argument, swaps the panel for a compact distance label and makes the camera follow the user.
 */
package yash.naplarmuno.alarmui;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alarm.db.Alarm;
import alarm.db.AlarmViewModel;

import app.dialogs.GoProDialog;
import app.dialogs.SmartGpsDialog;

import app.util.AppUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import com.google.maps.android.SphericalUtil;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import smartdevelop.ir.eram.showcaseviewlib.GuideView.DismissType;

import data.FavoritesViewModel;

import com.google.android.gms.location.LocationServices;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.utils.CustomBottomSheetBehavior;

/**
 * Fragment that is also the map's ready callback, so getMapAsync in onViewCreated hands the
 * GoogleMap back to onMapReady on this instance.
 */
public class AlarmSetFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Tag for the LogUtils calls in this class: the simple class name with a Logs suffix.
     */
    protected final String logTag = AlarmSetFragment.class.getSimpleName() + "Logs";
    private FavoritesViewModel viewModel;
    /**
     * Alarms currently drawn and listed. It is rebuilt from the active ids and set to null, not
     * emptied, when none are active, so readers must handle null.
     */
    private List<Alarm> alarms;
    /**
     * Assigned in onMapReady; the view model observers that draw on it are only bound after that,
     * from bindListeners.
     */
    private GoogleMap map;
    /**
     * mapReady becomes true only after a first successful location fix; cameraPending marks a
     * camera fit owed by the layout setup; cameraCentering is set once a fit has started;
     * panelExpanded tracks the slide-out buttons; inPip marks the compact picture-in-picture
     * layout.
     */
    private boolean mapReady, cameraCentering, cameraPending, panelExpanded, inPip;
    private FirebaseAnalytics analytics;

    // Views
    private CustomBottomSheetBehavior bottomSheet;
    private RecyclerView recyclerView;
    /**
     * Receives the alarm list and the distance list together, from both the id observer and the
     * distance observer.
     */
    private ActiveAlarmsAdapter adapter;
    private ImageButton stopAllButton, expandButton, popupButton, centreCameraButton;
    private ConstraintLayout buttonsLayout;
    /**
     * Most recent user fix, from the one-shot fetch or from the view model's location stream; the
     * camera helpers do nothing, or show a toast, while it is null.
     */
    private Location lastLocation;
    /**
     * pipText shows the formatted distance while in picture-in-picture and is hidden otherwise.
     */
    private TextView distanceText, activeCountText, createLabel, savedLabel, pipText;
    private LinearLayout createLayout, myAlarmsLayout;
    private View mainPanel;


    /*
     * ~~~~~~~~~~~~~~~~ LIFECYCLE METHODS ~~~~~~~~~~~~~~~~
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(logTag, "Ran in onCreate");
        super.onCreate(savedInstanceState);

        // Hides any soft keyboard still open when this screen is created.
        AppUtils.hideKeyboard(getContext(), getActivity());

        // Every flag is reset, so a new instance starts outside PiP, with no pending camera fit
        // and the button panel collapsed.
        mapReady = false;
        cameraCentering = false;
        cameraPending = false;
        panelExpanded = false;
        inPip = false;

        // Firebase Analytics
        if (getContext() != null) {
            // Analytics stays null when there is no context; onResume checks for that before
            // logging.
            analytics = FirebaseAnalytics.getInstance(getContext());
        }
    }

    /**
     * ~~~~~~~~~~ Inflate Layouts ~~~~~~~~~~
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logInfo(logTag, "Ran in onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.alarmset_layout, container, false);
    }

    /**
     * ~~~~~~~~~~ Restore the normal layout when leaving PiP ~~~~~~~~~~
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        LogUtils.logInfo(logTag, "in Pip Override");
        // Only the exit from PiP is handled here; entry is started in onViewCreated, which sets
        // inPip itself.
        if(!isInPictureInPictureMode) {
            inPip = false;
            // The normal panel comes back first, and then the layout is chosen by whether any
            // alarms are active, because setupActiveAlarmLayout is skipped while in PiP.
            restoreFromPip();
            if(alarms != null) {
                if (alarms.size() > 0) {
                    setupActiveAlarmLayout();
                }
                else {
                    showNoAlarmsState();
                }
            }
            else {
                showNoAlarmsState();
            }
        }
    }

    /**
     * ~~~~~~~~~~ Log the screen view ~~~~~~~~~~
     */
    @Override
    public void onResume() {
        super.onResume();
        // FIREBASE ANALYTICS
        if(analytics != null) {
            // A screen-view event is logged on every resume, including returns from other screens.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Track");
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }
    }

    /**
     * ~~~~~~~~~~ Initial Setup ~~~~~~~~~~
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        LogUtils.logInfo(logTag, "Ran in onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Enter PiP if the arguments request it
        if(this.getArguments() != null) {
            // getBoolean returns false when the key is absent, so only an explicit true enters
            // PiP.
            if (this.getArguments().getBoolean("doPip")) {

                // Clearing the arguments stops a recreated view from entering PiP again, for
                // example after a theme change recreates the activity, since a fragment keeps its
                // arguments across recreation.
                this.getArguments().clear();
                // Picture-in-picture with params needs API 26 or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // inPip is set before the request so that the map and observer callbacks that
                    // run later already use the compact layout; below API 26 the flag stays false
                    // and the normal screen is shown.
                    inPip = true;
                    // A 4:5 ratio gives a window slightly taller than it is wide, for example 400
                    // by 500 px.
                    PictureInPictureParams pictureInPictureParams = new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(4,5))
                            .build();
                    getActivity().enterPictureInPictureMode(pictureInPictureParams);
                }
            }
        }

        // FIND AND CONFIGURE MAPFRAGMENT
        FragmentManager fm = getChildFragmentManager();
        // Reuses a map fragment already attached under this tag, such as after the view is
        // recreated, so a second map is not stacked in the container.
        SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentByTag("track_mapFragment");
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.alarmset_mapFragmentContainer, supportMapFragment, "track_mapFragment");
            ft.commit();
            // Runs the add transaction now rather than later on the main thread.
            fm.executePendingTransactions();
        }
        // onMapReady is called asynchronously, possibly after this view has gone, and it checks
        // for that case.
        supportMapFragment.getMapAsync(this);

        // RETRIEVE VIEWMODEL (For Current Location & Set Alarms)
        viewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);

        // CONFIGURE RECYCLERVIEW
        recyclerView = view.findViewById(R.id.as_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty; it is filled by setAlarmsAndDistances from the observers.
        adapter = new ActiveAlarmsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // FIND VIEWS
        activeCountText = view.findViewById(R.id.as_alarm_active_count);
        stopAllButton = view.findViewById(R.id.as_stop_all);
        distanceText = view.findViewById(R.id.distance_value_tv);
        mainPanel = view.findViewById(R.id.as_main_panel);
        expandButton = view.findViewById(R.id.as_expand);
        centreCameraButton = view.findViewById(R.id.alarmset_centre_camera);
        popupButton = view.findViewById(R.id.alarmset_popup);
        createLayout = view.findViewById(R.id.alarmset_create_bt_layout);
        myAlarmsLayout = view.findViewById(R.id.alarmset_my_alarms_bt_layout);
        createLabel = view.findViewById(R.id.as_create_tv);
        savedLabel = view.findViewById(R.id.as_saved_tv);
        pipText = view.findViewById(R.id.as_pip_tv);
        buttonsLayout = view.findViewById(R.id.as_buttons);

        // HELPERS
        bottomSheet = (CustomBottomSheetBehavior) BottomSheetBehavior.from(mainPanel);

        // FINALIZE SETUP
        setupButtons();
    }

    /*
     * ~~~~~~~~~~~~~~~~ MAP CALLBACK ~~~~~~~~~~~~~~~~
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // NOTE: the fragment might have been destroyed by the time this is received.
        if(getView() == null) { return; }

        // The map is stored first so that the later helpers and observers can draw on it.
        map = googleMap;

        // Set Preferences
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // These are the same preference file and keys that the popup's checkboxes write, so the
        // map reopens with the last toggled state.
        boolean mapTraffic = sharedPreferences.getBoolean("showTraffic", false);
        boolean mapSatellite = sharedPreferences.getBoolean("showSatellite", false);
        map.setTrafficEnabled(mapTraffic);
        if(mapSatellite) {
            // Hybrid is satellite imagery with roads and labels drawn on top.
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Set Map Settings
        map.getUiSettings().setCompassEnabled(true);

        // Set map style based on device theme
        if(ThemeUtils.isSystemDarkMode(getContext())) {
            // The map style follows the system dark mode, not the in-app theme choice.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.shadow_style));
        }
        else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.khaki_style));
        }

        // If permissions haven't been granted, re-evaluate and redirect User (to nav_pr)
        if(!AppUtils.hasRequiredPermissions(getContext()) ) {
            // Goes to the permission screen and returns before setMyLocationEnabled, which the
            // Maps SDK only allows once location permission is granted.
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_global_nav_pr);
            return;
        }

        // If permissions are granted then proceed to bind listeners
        map.setMyLocationEnabled(true);
        // The built-in my-location and toolbar buttons are off; this screen's own centre-camera
        // button takes their place.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        // The one-shot fix positions the camera and sets mapReady. bindListeners then binds the
        // observers, which need map to be set.
        fetchLastLocation();
        bindListeners();
    }


    /*
     * ~~~~~~~~~~~~~~~~ VIEWMODEL ~~~~~~~~~~~~~~~~
     */
    private void observeViewModel() {

        // Observe ActiveAlarms List
        viewModel.getActiveAlarmIds().observe(getViewLifecycleOwner(), this::onActiveAlarmsChanged);

        // Observe distance list
        viewModel.getAlarmDistances().observe(getViewLifecycleOwner(), this::onDistancesChanged);

        // Observe formatted distance
        viewModel.getFormattedDistance().observe(getViewLifecycleOwner(), this::showDistance);

        // Observe location updates
        viewModel.getCurrentLocation().observe(getViewLifecycleOwner(), this::onLocationChanged);
    }

    /**
     * Rebuilds the map overlays and the list from the active alarm ids. Each alarm is read from an
     * AlarmViewModel scoped to the parent fragment, and ids it doesn't return are skipped, so the
     * list can be shorter than the id list. For ids [3, 7] where 7 is not found, one marker is
     * drawn and alarms holds one alarm, which gives the single-alarm layout.
     */
    private void onActiveAlarmsChanged(ArrayList<Integer> activeIds) {

        LogUtils.logInfo(logTag, "active ids changed to " + activeIds);

        if(activeIds != null && activeIds.size() > 0) {

            // In PiP only the compact layout is shown; the full layout waits for
            // onPictureInPictureModeChanged.
            if(inPip) {
                enterPipLayout();
            }

            // Clearing first removes the markers and circles of alarms that are no longer active
            // before the current ones are redrawn.
            map.clear();

            List<Alarm> newList = new ArrayList<>();
            for(int id : activeIds) {
                AlarmViewModel alarmVm = new ViewModelProvider(getParentFragment()).get(AlarmViewModel.class);
                Alarm alarm = alarmVm.getAlarmById(id);
                if(alarm != null) {
                    addAlarmMarker(alarm);
                    newList.add(alarm);
                }
            }

            // The new list is paired with the latest distances the view model already holds, which
            // may be null before the first distance update.
            adapter.setAlarmsAndDistances(newList, viewModel.getAlarmDistances().getValue());
            alarms = newList;

            if(!inPip) {
                setupActiveAlarmLayout();
            }
        }
        else {
            // Null marks the no-alarm state that the PiP exit handler and the camera fit check
            // for.
            alarms = null;
            if(inPip) {
                showNoAlarmsLayout();
            }
            else {
                showNoAlarmsState();
            }
        }
    }

    private void onDistancesChanged(ArrayList<Double> distances) {

        LogUtils.logVerbose(logTag, "distances to alarms changed to " + distances);
        // New distances are paired with the current list, which is null when no alarms are active.
        adapter.setAlarmsAndDistances(alarms, distances);
    }

    private void showDistance(String formattedDistance) {

        LogUtils.logVerbose(logTag, "formatted distance changed to " + formattedDistance);
        // Null or empty text is ignored, so the labels keep their last value.
        if(formattedDistance != null && formattedDistance.length() > 0) {
            distanceText.setText(formattedDistance);
            // Both labels are kept in step, so switching into or out of PiP shows the current
            // distance.
            pipText.setText(formattedDistance);
        }
    }

    private void onLocationChanged(Location newLocation) {

        LogUtils.logVerbose(logTag, "new location is " + newLocation);
        lastLocation = newLocation;
        // The camera follows each new fix only in PiP; in the normal layout the user centres it
        // with the button.
        if(inPip) {
            centreCameraOnLocation();
        }
    }



    /*
     * ~~~~~~~~~~~~~~~~ BINDING LISTENERS ~~~~~~~~~~~~~~~~
     */
    private void showPopupTutorial(ImageButton inView) {

        // Shows a one-off highlight around the given button, dismissed by a touch outside it.
        new GuideView.Builder(getContext())
                .setTitle(getString(R.string.s23_9))
                .setContentText(getString(R.string.s23_10))
                .setTargetView(inView)
                .setDismissType(DismissType.outside)
                .build()
                .show();
    }

    /**
     * Attaches the listeners and observers that depend on the map. It is only called from
     * onMapReady after the permission check, so map is set here.
     */
    private void bindListeners() {

        // Check if user needs to see the PopupTutorial
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The default is false, so the tutorial shows only when the flag has been set to true. It
        // is then cleared with a synchronous commit so it appears once.
        if(sharedPreferences.getBoolean("showPopup", false)) {
            showPopupTutorial(popupButton);
            editor.putBoolean("showPopup", false);
            editor.commit();
        }

        // -------------------------------- POPUP BUTTON -------------------------------------------

        popupButton.setOnClickListener(v -> showThemePopup(v));


        // ---------------------------- CENTRE CAMERA BUTTON ---------------------------------------

        centreCameraButton.setOnClickListener(this::onCentreCameraClicked);


        // --------------------------------- ADD BUTTON --------------------------------------------

        ImageButton addButton = getView().findViewById(R.id.alarmset_add);
        addButton.setOnClickListener(v -> onAddClicked(v));


        // --------------------------------- SWIPE UP BUTTON ---------------------------------------

        // Rotate the expand button and adjust the map padding while the sheet moves
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                // Rotate ExpandButton
                if (slideOffset > 0f) {
                    // Rotation runs from 0 when collapsed to 180 degrees when expanded, so an
                    // offset of 0.5 gives 90; negative offsets below the collapsed state are
                    // ignored.
                    expandButton.setRotation(slideOffset * 180);
                }

                // Keep the map padding above the sheet
                int sheetHeight = bottomSheet.getMeasuredHeight();
                // This peek height matches the one set in setupActiveAlarmLayout, so the padding
                // starts where the collapsed sheet ends.
                int peekHeight = AppUtils.dpToPx(185, getContext());
                int heightDiff = sheetHeight - peekHeight;

                // Padding moves linearly from the peek height to the full sheet height: with a 370
                // px peek and a 1000 px sheet, an offset of 0.5 gives 370 + 630 × 0.5 = 685 px.
                double bottomPadding = peekHeight + (heightDiff * slideOffset);
                // Casting NaN to int yields 0, which would drop the padding entirely, so such
                // offsets are skipped.
                if(!Float.isNaN(slideOffset)) {
                    map.setPadding(0, 0, 0, (int)(bottomPadding));
                }
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                // The settled states set the arrow exactly, since the offsets seen in onSlide may
                // stop short of 0 or 1.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    LogUtils.logInfo(logTag, "State collapsed");
                    expandButton.setRotation(0f);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    LogUtils.logInfo(logTag, "State expanded");
                    expandButton.setRotation(180f);
                    // Set bottom padding to the top of the bottom sheet
                    map.setPadding(0, 0, 0, bottomSheet.getMeasuredHeight());
                }
            }
        });


        expandButton.setOnClickListener(v -> onExpandClicked(v));

        // Bind ViewModelObservers
        observeViewModel();

        // If in Pip layout then set PipLayout and fetch current location; else proceed as usual
        if(inPip) {
            // In PiP the compact layout is applied and the camera moved to the user;
            // centreCameraOnLocation does nothing if lastLocation has not been filled yet.
            enterPipLayout();
            fetchLastLocation();
            centreCameraOnLocation();
        }
    }

    /**
     * Any touch on the popup's own view closes it, and returning true consumes the event.
     */
    private static boolean onThemeTouch(PopupWindow window, View view, MotionEvent event) {

        // Dismiss the popup window
        window.dismiss();
        return true;
    }

    /**
     * Builds the map-options popup below the popup button: traffic and satellite checkboxes backed
     * by the shared preference file, and three theme buttons with the current choice highlighted.
     */
    private void showThemePopup(View anchorView) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the popup takes its size from the WRAP_CONTENT values
        // below.
        View popupView = inflater.inflate(R.layout.theme_popup_window, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Passing true for focusable lets the popup take focus and key input such as back.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);

        // show the popup window as a drop-down below popupButton
        popupWindow.showAsDropDown(popupButton);

        // dismiss the popup window when it is touched
        popupView.setOnTouchListener((touchedView, event) -> onThemeTouch(popupWindow, touchedView, event));

        // set up checkbox listeners
        CheckBox trafficCheckbox = popupView.findViewById(R.id.pcl_traffic_checkbox);
        CheckBox satelliteCheckbox = popupView.findViewById(R.id.pcl_satellite_checkbox);

        // set the checkboxes to the user's saved preference
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        boolean mapTraffic = sharedPreferences.getBoolean("showTraffic", false);
        boolean mapSatellite = sharedPreferences.getBoolean("showSatellite", false);
        // The boxes are checked before their listeners are attached, so restoring the saved state
        // doesn't fire the toggle handlers or log clicks.
        trafficCheckbox.setChecked(mapTraffic);
        satelliteCheckbox.setChecked(mapSatellite);
        // One editor serves both checkboxes, and each handler calls apply after its own put.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();

        // create a listener for the traffic checkbox
        trafficCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onTrafficToggled(editor, buttonView, isChecked));

        // create a listener for the satellite checkbox
        satelliteCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> onSatelliteToggled(editor, buttonView, isChecked));

        // set up the theme selection buttons
        ImageButton khaki = popupView.findViewById(R.id.pcl_khaki);
        ImageButton shadow = popupView.findViewById(R.id.pcl_shadow);
        TextView khakiTxt = popupView.findViewById(R.id.pcl_khaki_txt);
        TextView shadowTxt = popupView.findViewById(R.id.pcl_shadow_txt);
        ImageButton sys = popupView.findViewById(R.id.pcl_sys);
        TextView sysTxt = popupView.findViewById(R.id.pcl_sys_txt);

        // add a border to the theme selection button that corresponds to the current theme
        // (0 = khaki, 1 = shadow, 2 = system)
        int choice = ThemeUtils.getThemeChoice(getContext());
        // An unknown value leaves all three buttons without a highlight.
        switch (choice) {
            case 0:
                khaki.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.popup_image_border, null));
                khakiTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_selected));
                break;
            case 1:
                shadow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.popup_image_border, null));
                shadowTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_selected));
                break;
            case 2:
                sys.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.popup_image_border, null));
                sysTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_selected));
                break;
            default:
        }

        // set a listener for khaki button click
        khaki.setOnClickListener(v -> onKhakiThemeSelected(popupWindow, v));

        // set a listener for dark theme button click
        shadow.setOnClickListener(v -> onShadowThemeSelected(popupWindow, v));

        // set a listener for system theme click
        sys.setOnClickListener(v -> onSystemThemeSelected(popupWindow, v));
    }


    /*
     * ~~~~~~~~~~~~~~~~ LISTENERS HELPER METHODS ~~~~~~~~~~~~~~~~
     */
    private void onKhakiThemeSelected(PopupWindow popupWindow, View v) {

        // Khaki needs no pro check; choosing the theme already in use only closes the popup.
        if (ThemeUtils.getThemeChoice(getContext()) != 0) {
            // Log to Firebase Analytics
            Bundle params = new Bundle();
            params.putString("value", "Khaki");
            params.putString("trigger_location", "Track Screen");
            analytics.logEvent("change_theme", params);

            // Change theme setting and recreate MainActivity
            ThemeUtils.applyThemeChoice(getActivity(), 0);
            // recreate rebuilds the activity and its fragments so the new theme is applied, and
            // this screen is set up again from scratch.
            getActivity().recreate();
        }
        popupWindow.dismiss();
    }

    /**
     * Shadow is a pro-only theme. With pro mode it is applied only when it isn't already chosen;
     * without pro mode the purchase dialog is shown. When shadow is already active nothing happens
     * and the popup stays open.
     */
    private void onShadowThemeSelected(PopupWindow popupWindow, View v) {

        // if Pro Mode is granted
        if (ThemeUtils.isProModeEnabled(getContext())) {

            // Log to Firebase Analytics
            if(ThemeUtils.getThemeChoice(getContext()) != 1) {
                Bundle params = new Bundle();
                params.putString("value", "Shadow");
                params.putString("trigger_location", "Track Screen");
                analytics.logEvent("change_theme", params);

                popupWindow.dismiss();

                // Apply theme and recreate the app
                ThemeUtils.applyThemeChoice(getActivity(), 1);
                getActivity().recreate();
            }
        }

        // if Pro Mode isn't granted
        else {
            // Show a popup dialog box prompting the user to buy Pro Mode
            Bundle params = new Bundle();
            params.putString("trigger_reason","Change to Shadow theme - Track Screen'");
            analytics.logEvent("purchase_screen_shown", params);

            popupWindow.dismiss();

            // Inflate GoPro Dialog
            ((MainActivity) getActivity()).showFragment(new GoProDialog(), "GP");
        }
    }

    /**
     * Same flow as the shadow handler, applied to the system theme, choice 2.
     */
    private void onSystemThemeSelected(PopupWindow popupWindow, View v) {

        // if Pro Mode is granted
        if (ThemeUtils.isProModeEnabled(getContext())) {

            // Log to Firebase Analytics
            if(ThemeUtils.getThemeChoice(getContext()) != 2) {
                Bundle params = new Bundle();
                params.putString("value", "System");
                params.putString("trigger_location", "Track Screen");
                analytics.logEvent("change_theme", params);

                popupWindow.dismiss();

                // Apply theme and recreate the app
                ThemeUtils.applyThemeChoice(getActivity(), 2);
                getActivity().recreate();
            }
        }

        // if Pro Mode isn't granted
        else {
            // Show a popup dialog box prompting the user to buy Pro Mode
            Bundle params = new Bundle();
            params.putString("trigger_reason","Change to System theme - Track Screen'");
            analytics.logEvent("purchase_screen_shown", params);

            popupWindow.dismiss();

            // Inflate GoPro Dialog
            ((MainActivity) getActivity()).showFragment(new GoProDialog(), "GP");
        }
    }

    /**
     * Applies and stores the traffic layer; the null check still lets the toggle be saved when no
     * map is held.
     */
    private void onTrafficToggled(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked) {

        // Toggle traffic
        if (map != null) {
            map.setTrafficEnabled(isChecked);
        }

        // Save the state of traffic
        editor.putBoolean("showTraffic", isChecked);
        editor.apply();

        // Log to Firebase Analytics
        Bundle params = new Bundle();
        params.putString("toggle_state_set", (isChecked) ? "Traffic Enabled" : "Traffic Disabled");
        params.putString("trigger_location", "Track Screen");
        analytics.logEvent("traffic_checkbox_click", params);
    }

    /**
     * Satellite maps to hybrid, as in onMapReady, so a toggle now and a restore on the next map
     * load give the same map type.
     */
    private void onSatelliteToggled(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked) {

        // Set map type as satellite
        if (map != null) {
            if (isChecked) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }

        // Save the state of satellite
        editor.putBoolean("showSatellite", isChecked);
        editor.apply();

        // Log to Firebase Analytics
        Bundle params = new Bundle();
        params.putString("toggle_state_set", (isChecked) ? "Satellite Enabled" : "Satellite Disabled");
        params.putString("trigger_location", "Track Screen");
        analytics.logEvent("satellite_checkbox_click", params);
    }

    /**
     * Toggles the slide-out create and saved-alarm buttons, with panelExpanded recording which way
     * they currently are.
     */
    private void onAddClicked(View v) {
        if (panelExpanded) {
            collapseButtons();
        }
        else {
            expandButtons();
        }
    }

    private void onExpandClicked(View v) {

        // Only the two settled states toggle; a tap while the sheet is dragging or settling does
        // nothing.
        switch (bottomSheet.getState()) {
            case BottomSheetBehavior.STATE_EXPANDED:
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            default:
        }
    }

    private void onCentreCameraClicked(View v) {

        Bundle params = new Bundle();
        params.putString("trigger_location", "Track Screen");
        analytics.logEvent("centre_camera", params);

        // A tap uses a 1 s animation, shorter than the 2 s used for the automatic fits.
        centreCameraOnAlarms(1000);
    }

    private void onMyAlarmsClicked(View v) {

        Bundle params = new Bundle();
        params.putString("button_clicked", "Saved Alarms");
        analytics.logEvent("track_screen_btn_click", params);

        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_global_nav_mynaplarms);
    }

    private void onCreateAlarmClicked(View v) {

        Bundle params = new Bundle();
        params.putString("button_clicked", "New Alarm");
        analytics.logEvent("track_screen_btn_click", params);

        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_global_nav_create);
    }

    private void onSettingsClicked(View v) {

        // Log to Firebase Analytics
        Bundle params = new Bundle();
        params.putString("button_clicked", "Settings");
        analytics.logEvent("track_screen_btn_click", params);

        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_global_nav_settings);
    }

    private void onStopAllClicked(View v) {

        // Log to Firebase Analytics
        Bundle params= new Bundle();
        params.putString("button_clicked", "Stop All");
        analytics.logEvent("track_screen_btn_click", params);

        // Create an alert dialog box and attach listener to positive button
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.s15_10));
        // The negative button has no listener, so it only closes the dialog.
        builder.setPositiveButton(getString(R.string.s1_5), (dialog, which) -> onStopAllConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.s1_6), null);
        builder.create().show();
    }

    private void onStopAllConfirmed(DialogInterface dialog, int which) {
        ((MainActivity) getActivity()).stopAlarmFromNotification();
        // Stops the alarms through the activity, then moves to the create screen.
        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.action_global_nav_create);
    }



    /*
     * ~~~~~~~~~~~~~~~~  SETUP HELPER METHODS ~~~~~~~~~~~~~~~~
     */
    private void setupButtons() {

        // RING TONE, VOLUME, AND SMART GPS BUTTONS SETUP
        setupRingtoneAndVolume();

        // NAVIGATION BUTTONS SETUP

            // Stop All Alarms
            ImageButton stopBt = getView().findViewById(R.id.as_stop_all);
            // stopBt is the same view as stopAllButton; its listener is bound here in
            // onViewCreated, before and independent of the map callback.
            stopBt.setOnClickListener(v -> onStopAllClicked(v));


            // Create Buttons Layout
            ImageButton createBt = getView().findViewById(R.id.as_create_bt);
            ImageButton mynapBt = getView().findViewById(R.id.as_mynap_bt);

            // Imagebuttons for create and mynaps
            createBt.setOnClickListener(v -> onCreateAlarmClicked(v));
            mynapBt.setOnClickListener(v -> onMyAlarmsClicked(v));

            // Settings button
            ImageButton settings = getView().findViewById(R.id.as_settings_bt);
            settings.setOnClickListener(v -> onSettingsClicked(v));
    }

    // - Set visibility of relevant buttons and adjust the bottom sheet to the number of active alarms
    private void setupActiveAlarmLayout() {

        // Expects alarms to be non-null; both callers check this first.
        LogUtils.logInfo(logTag, "in setupActiveAlarmLayout");
        centreCameraButton.setVisibility(View.VISIBLE);
        popupButton.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        // One alarm (or an empty list) fits in the sheet, so the header controls are hidden and
        // the sheet ends expanded and locked.
        if (alarms.size() <= 1) {
            LogUtils.logInfo(logTag, "Alarm Card Size <= 1");
            LogUtils.logInfo(logTag, "Current state:" + bottomSheet.getState());

            stopAllButton.setVisibility(View.GONE);
            activeCountText.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheet.setLocked(true);
        } else {
            LogUtils.logInfo(logTag, "Alarm Card Size > 1");
            LogUtils.logInfo(logTag, "Current state:" + bottomSheet.getState());
            stopAllButton.setVisibility(View.VISIBLE);
            activeCountText.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.VISIBLE);

            // Update active count text for user to realize they have multiple alarms active
            String activeCount = alarms.size() + " " + getString(R.string.s3_12);
            activeCountText.setText(activeCount);

            // The collapsed sheet peeks 185 dp and the map padding matches it, so the map's centre
            // and bounds fits stay above the sheet.
            int peekHeight = AppUtils.dpToPx(185, getContext());
            bottomSheet.setPeekHeight(peekHeight);
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            map.setPadding(0, 0, 0, peekHeight);

            bottomSheet.setLocked(false);
        }

        // A camera fit is now owed; clearing cameraCentering lets onLastLocationFetched run the
        // fit if the map isn't ready yet.
        cameraCentering = false;
        cameraPending = true;

        // Centre the camera after a 0.5 second delay
        if (mapReady) {
            // Before a first location fix mapReady is false, so the fit waits for
            // onLastLocationFetched instead of being posted here.
            new Handler().postDelayed(() -> centreCameraAfterSetup(), 500);
        }
    }

    /**
     * Fills the ringtone, volume and smart-GPS row from saved preferences.
     */
    private void setupRingtoneAndVolume() {

        Context context = getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);

        // -------------------------------------- RINGTONE -----------------------------------------
        View rootView = getView();
        TextView ringtoneName = rootView.findViewById(R.id.as_ringtone_name);

        // Fetch custom ringtone if present, else default ringtone
        String alarmRingtoneUri = sharedPreferences.getString("alarm_uri", null);
        Uri alarmUri;
        // With no saved choice the system default alarm sound is used.
        if (alarmRingtoneUri == null) {
            alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            FirebaseCrashlytics.getInstance().log("Used default alarm uri variable.");
        }
        else {
            // Reading a saved audio uri needs READ_MEDIA_AUDIO from API 33 onward and
            // READ_EXTERNAL_STORAGE below that.
            int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO)
                    : ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Without that permission the saved choice is dropped: the default alarm tone is
                // used and the key is removed, so later reads take the default branch.
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("alarm_uri", null);
                editor.apply();
            }
            else {
                alarmUri = Uri.parse(alarmRingtoneUri);
            }
        }
        Ringtone alarmRingtone = RingtoneManager.getRingtone(context, alarmUri);
        // getRingtone can return null for an unusable uri, in which case the default alarm tone is
        // tried next.
        if (alarmRingtone == null) {
            alarmRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        }

        // If both lookups fail, the label keeps its layout text and the case is logged as an
        // event.
        if (alarmRingtone != null) {
            ringtoneName.setText(alarmRingtone.getTitle(context));
        }
        else {
            analytics.logEvent("ringtone_is_null", null);
        }
        // The selected state is what lets a TextView ellipsized as a marquee scroll; the click
        // listener below toggles it.
        ringtoneName.setSelected(true);
        ringtoneName.setOnClickListener(v -> onRingtoneClicked(ringtoneName, v));

        // -------------------------------------- VOLUME -------------------------------------------
        TextView volume = rootView.findViewById(R.id.as_volume);
        // The volume defaults to 7 and is shown out of ten, for example "7/10".
        int savedVolume = sharedPreferences.getInt("alarm_vol_sett", 7);
        volume.setText(savedVolume + "/10");

        ImageView smartGpsIcon = getView().findViewById(R.id.as_smartgps_img);

        smartGpsIcon.setOnClickListener(v -> onSmartGpsClicked(v));

        // Change visibility of smart gps icon and divider if disabled
        if (!sharedPreferences.getBoolean("smart_gps", false)) {
            smartGpsIcon.setVisibility(View.GONE);
            rootView.findViewById(R.id.as_smartgps_sep).setVisibility(View.GONE);
        }
    }

    /**
     * Static because it toggles only the given label's selected state, which stops or restarts any
     * marquee.
     */
    private static void onRingtoneClicked(TextView ringtoneLabel, View v) {
        ringtoneLabel.setSelected(!ringtoneLabel.isSelected());
    }

    private void onSmartGpsClicked(View v) {
        ((MainActivity) getActivity()).showFragment(new SmartGpsDialog(), "SGPS");
    }

    /**
     * No-alarm state for the normal layout: pins are cleared, the distance reset to the
     * placeholder string, the alarm controls hidden and the sheet locked.
     */
    private void showNoAlarmsState() {

        // Remove alarm pins from map
        map.clear();

        // Reset the distance text
        distanceText.setText(getString(R.string.s3_11));

        // Hide alarms header
        stopAllButton.setVisibility(View.GONE);
        activeCountText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // Hide expand, centre camera and popup buttons
        expandButton.setVisibility(View.GONE);
        centreCameraButton.setVisibility(View.GONE);
        popupButton.setVisibility(View.GONE);
        bottomSheet.setLocked(true);

        // The 125 dp padding is less than the 185 dp peek used when alarms are active.
        map.setPadding(0, 0, 0, AppUtils.dpToPx(125, getContext()));
    }



    private void fetchLastLocation() {
        // The listener is tied to the activity and is removed when the activity stops, so a fix
        // that arrives after that isn't delivered.
        LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation().addOnCompleteListener(getActivity(), task -> onLastLocationFetched(task));
    }

    private void onLastLocationFetched(Task<Location> task) {
        // A failed task or a null result (no cached fix) leaves mapReady false, so no delayed fit
        // is scheduled from here until a later fetch succeeds.
        if (task.isSuccessful() && task.getResult() != null) {

            // The fetched fix places the camera and serves the centring below until the view
            // model's location observer delivers newer ones.
            lastLocation = task.getResult();
            LatLng userLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // Move camera to the user's current location
            CameraPosition cameraPosition = CameraPosition.builder().target(userLocation).zoom(14).build();
            // moveCamera jumps without animation; zoom 14 frames the user's surroundings before
            // any fit.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // mapReady therefore means the map plus a first fix, not just the map callback.
            mapReady = true;

            // Runs a fit owed by setupActiveAlarmLayout, unless one has already started.
            if (cameraPending && !cameraCentering) {
                // Centre the camera after a 0.5 second delay
                new Handler().postDelayed(() -> centreCameraAfterLocation(), 500);
            }
        }

    }

    private void centreCameraAfterLocation() {
        // Clearing the flag stops a later fix from scheduling the same fit again.
        cameraPending = false;
        centreCameraOnAlarms(2000);
    }

    private void centreCameraAfterSetup() {
        // Clears the owed fit before running it with the slower 2 s animation.
        cameraPending = false;
        centreCameraOnAlarms(2000);
    }

    /**
     * Fits the camera around the user and every active alarm circle, animating over the given
     * milliseconds.
     */
    private void centreCameraOnAlarms(int duration) {
        LogUtils.logVerbose(logTag, "pip:" + inPip);
        // Skipped in PiP, where the camera follows the user instead.
        if(lastLocation != null && map != null && alarms != null && getView() != null && !inPip) {
            cameraCentering = true;
            LogUtils.logInfo(logTag, "Camera being centered.");
            // fetch userLatLng
            LatLng userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder().include(userLatLng);

            // find bounds
            for (Alarm alarm : alarms) {
                // Each circle is boxed by the square around it, whose corners lie radius × √2 from
                // the centre. For a 500 m radius that is about 707 m at bearing 225 (south-west)
                // and 45 (north-east), which is roughly 500 m south and west, and 500 m north and
                // east.
                double distFromCorner = alarm.getRadius() * Math.sqrt(2);
                LatLng thisLatLng = new LatLng(alarm.getLatitude(), alarm.getLongitude());

                // determine actual corners
                LatLng southwestCorner = SphericalUtil.computeOffset(thisLatLng, distFromCorner, 225);
                LatLng northeastCorner = SphericalUtil.computeOffset(thisLatLng, distFromCorner, 45);

                // add to bounds
                boundsBuilder.include(southwestCorner).include(northeastCorner);
            }
            // The user's point is always included, so the builder has at least one point to build
            // from.
            LatLngBounds bounds = boundsBuilder.build();

            // move camera
            try {
                // 70 dp of padding keeps the pins and circle edges off the edges of the map area.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.dpToPx(70, getContext())), duration, null);
            } catch (Exception e) {
                // Errors from the animation, such as one raised before the map has been laid out,
                // are logged rather than allowed to crash the screen.
                LogUtils.logInfo(logTag, "Error animating camera - caught a crash");
                LogUtils.logVerboseException(logTag, "error:", e);
            }

        } else {
            // Only a missing location is reported to the user; the other failed conditions are
            // just logged.
            if (lastLocation == null) {
                Toast.makeText(getContext(), getString(R.string.s14_14), Toast.LENGTH_SHORT).show();
            }
            else {
                LogUtils.logInfo(logTag, "Camera centering failed.");
            }
        }
    }

    /**
     * PiP counterpart of showNoAlarmsState: the pins are cleared and the placeholder is shown in
     * the compact label.
     */
    private void showNoAlarmsLayout() {
        map.clear();
        pipText.setText(getString(R.string.s3_11));
    }

    private void restoreFromPip() {
        // Brings back the panel and buttons and starts the sheet collapsed; the alarm layout
        // chosen afterwards may expand it again.
        pipText.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.VISIBLE);
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void enterPipLayout() {
        // The label gets a fixed 40 dp height, and zero map padding lets the map fill the small
        // window now that the panel is hidden.
        pipText.getLayoutParams().height = AppUtils.dpToPx(40, getContext());
        mainPanel.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        map.setPadding(0,0,0,0);
        pipText.setVisibility(View.VISIBLE);
    }



    /*
     * ~~~~~~~~~~~~~~~~ MAPHELPER METHODS ~~~~~~~~~~~~~~~~
     */
    private void centreCameraOnLocation() {
        // Zoom 15 is one step closer than the initial zoom of 14 used after the first fix.
        if (lastLocation != null && map != null && getView() != null) {
            LogUtils.logVerbose(logTag, "on camera being centered.");
            LatLng userLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // Move camera to the user's current location
            CameraPosition cameraPosition = CameraPosition.builder().target(userLocation).zoom(15).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Draws one alarm: a pin titled with its name and a circle whose radius, in metres, is the
     * alarm's radius.
     */
    private void addAlarmMarker(Alarm thisAlarm) {

        // Assign title which is given by user
        String title = thisAlarm.getName();

        // user hasn't given a name, so use a default name followed by the alarm's id
        if (title.equals("")) {
            // For example, an unnamed alarm with id 12 gets the s3_6 string followed by 12.
            title = getString(R.string.s3_6) + thisAlarm.getId();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        CircleOptions circleOptions = new CircleOptions();
        markerOptions.position(new LatLng(thisAlarm.getLatitude(), thisAlarm.getLongitude()));
        markerOptions.title(title);
        circleOptions.center(new LatLng(thisAlarm.getLatitude(), thisAlarm.getLongitude()));
        circleOptions.radius(thisAlarm.getRadius());
        // Type 1 uses the entry colours and pin; any other type value is drawn as an exit alarm.
        if (thisAlarm.getAlarmType() == 1) {
            circleOptions.strokeColor(getResources().getColor(R.color.circle_color_entry));
            circleOptions.fillColor(getResources().getColor(R.color.circle_color_entry_trans));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_entry));
        } else {
            circleOptions.strokeColor(getResources().getColor(R.color.circle_color_exit));
            circleOptions.fillColor(getResources().getColor(R.color.circle_color_exit_trans));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_exit));
        }
        map.addMarker(markerOptions);
        map.addCircle(circleOptions);
    }



    /*
     * ~~~~~~~~~~~~~~~~ ANIMATION METHODS ~~~~~~~~~~~~~~~~
     */
    private void collapseButtons() {
        // Sliding back to a translation of 0 returns the buttons to their layout position; the
        // labels are hidden at once, not after the slide.
        panelExpanded = false;
        createLayout.animate().translationX(0f);
        myAlarmsLayout.animate().translationX(0f);
        createLabel.setVisibility(View.INVISIBLE);
        savedLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * The labels appear first, then the two button groups slide left by different amounts,
     * standard_55 and standard_105, so they end at separate offsets.
     */
    private void expandButtons() {
        panelExpanded = true;
        createLabel.setVisibility(View.VISIBLE);
        savedLabel.setVisibility(View.VISIBLE);
        createLayout.animate().translationX(-getResources().getDimension(R.dimen.standard_55));
        myAlarmsLayout.animate().translationX(-getResources().getDimension(R.dimen.standard_105));
    }

}
