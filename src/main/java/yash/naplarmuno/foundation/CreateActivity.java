/*
 * A map screen where the user picks a destination by long-pressing the map, choosing a place from
 * the search box or tapping a saved alarm in the results list, then sizes a circle around it and
 * hands radius, coordinates and name to the host activity for saving. Once the map is ready,
 * onMapReady checks location settings, builds the views in setupView, and on success
 * getLocationAndDoStuff centres the camera, narrows the place-search bias and enables the Continue
 * button. mMarkerLocation, mPlaceName and mRadius are shared state: each picking path and the
 * radius field write them, and drawCircle, animateCameraToMarker and insertRadLocData read them.
 * Toggles and flags persist in the "naplarm_file" preferences. setupView must run before clearMap
 * or NewAlarmInfo, since those use views it assigns.
 */
package yash.naplarmuno.Foundation;

import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.BaseColumns;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import alarm.db.Alarm;
import app.dialogs.AltSearchDialog;
import app.search.SearchResultsAdapter;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;
import yash.naplarmuno.Utils.UnitsUtill;
import yash.naplarmuno.database.AlarmRoomDatabase;

public class CreateActivity extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        SearchResultsAdapter.OnResultClickListener{

    /**
     * Log tag built from the class's simple name plus "Logs", giving "CreateActivityLogs".
     */
    private final String TAG= CreateActivity.class.getSimpleName() + "Logs";


    /**
     * The view references below stay null until setupView runs from onMapReady, which is why
     * onResume and onPause check mSearchCard for null.
     */
    SupportMapFragment mMapFragment;
    RelativeLayout rad_in;
    EditText rad_in_edittext;
    SupportPlaceAutocompleteFragment mAutocompleteFragment;
    CardView mSearchCard;
    Button bContinue;

    /**
     * Circle radius, always held in meters whatever unit is displayed; the radius field's watcher
     * converts typed miles before storing them here.
     */
    private double mRadius;
    private GoogleMap googleMap;

    /**
     * Mirrors of the "showTraffic" and "showSatellite" preferences; onMapReady applies them to the
     * map and the popup menu keeps them in step.
     */
    boolean trafficIsChecked, satelliteIsChecked;

    /**
     * Current destination; null means nothing is picked, and clearMap puts it back to null.
     */
    LatLng mMarkerLocation= null;
    /**
     * Name saved with the alarm; it stays null for long-pressed points, which carry no name.
     */
    String mPlaceName= null;
    // Bias box of the place search; the whole world until a location is known.
    LatLngBounds mSearchBias = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180));

    /**
     * Anchor view for every snackbar made by showSnackbar.
     */
    RelativeLayout mCreativeContent;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Replaced by a new request each time createLocationRequest runs.
     */
    private LocationRequest mLocationRequest;
    protected LocationCallback mLocationCallback;
    /**
     * Request code that onActivityResult matches to recognise the result of the location-settings
     * dialog.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Kept so the previous location snackbar can be dismissed before a new one is shown, leaving
     * at most one on screen.
     */
    Snackbar mNoLocationSnackbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate ran");
        super.onCreate(savedInstanceState);
        // The activity is cast to MainActivity below, so this fragment only works hosted by that
        // activity.
        setHasOptionsMenu(false);
        ((MainActivity)getActivity()).makeStatusBarTransparent(true);
        ((MainActivity)getActivity()).changeNavDrawerCheckedItem(R.id.nav_create);

        if (ProUtil.isDarkThemeEnabled(getContext()))
            ((MainActivity)getActivity()).makeHamburgerWhite(true);
        else
            ((MainActivity)getActivity()).makeHamburgerWhite(false);

        // The default radius is set before any view exists: 750 m for metric, or 804.672 m (half a
        // statute mile) for imperial. NewAlarmInfo later shows this value in the radius field.
        if (UnitsUtill.isMetric(getContext()))
            mRadius = 750;
        else
            mRadius = 804.672;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map comes from the child fragment manager; getMapAsync calls onMapReady later on the
        // main thread, and the rest of the setup starts there.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFrag);
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume ran");
        // The toggles are read again on every resume; onMapReady applies them, and setupView reads
        // them once more for the menu checkmarks.
        SharedPreferences sp = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);

        trafficIsChecked = sp.getBoolean("showTraffic", false);
        satelliteIsChecked = sp.getBoolean("showSatellite", false);

        // onPause hides the search card, so it is shown again here once the view exists.
        if (mSearchCard != null)
            mSearchCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause ran");
        if (mSearchCard != null)
            mSearchCard.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A fetch still waiting for its fixes stops with the view; the next onMapReady starts one.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clearing the map reference makes a getLastLocation completion that arrives after this
        // point return early, because those listeners are bound to the activity rather than to the
        // fragment.
        googleMap = null;
        mMarkerLocation = null;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before anything else, because the settings callbacks and the listeners
        // built in setupView both use it.
        this.googleMap= googleMap;
        // The settings check is asynchronous and its listeners run on the main thread, so
        // setupView finishes first and bContinue exists before enableButtons can be called.
        locationSettingsValid(true);
        setupView();
        // 185 dp of top padding, converted to pixels for this screen (370 px at density 2.0),
        // keeps the map controls and camera targets out of the top strip.
        int padding= (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 185, getResources().getDisplayMetrics()
        );

        if (ProUtil.isDarkThemeEnabled(getContext()))
            try {
                // Looks up the view treated as the location button through the map fragment's view
                // hierarchy and swaps in the dark-theme icon; any failure, such as a missing view
                // or one of the wrong type, is printed and ignored.
                View locationButton = ((View) mMapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                ((ImageView)locationButton).setImageDrawable(getResources().getDrawable(R.drawable.mylocation));
            } catch (Exception e) {
                System.out.println(e);
            }

        this.googleMap.setOnMapLongClickListener(this);
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);

        this.googleMap.setOnMyLocationButtonClickListener(this);

        // Traffic and map type follow the flags read in onResume; hybrid is used for satellite so
        // labels stay visible.
        this.googleMap.setTrafficEnabled(trafficIsChecked);
        if (satelliteIsChecked)
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
        this.googleMap.setPadding(0, padding, 0, 0);

        if (ProUtil.isDarkThemeEnabled(getContext()))
            this.googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.night_custom));
        else
            this.googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));
    }

    @Override
    public void onMapClick(LatLng point) {
        // A single tap drops the whole selection and hides the radius panel.
        clearMap();
    }

    @Override
    public void onMapLongClick(LatLng point) {
        // clearMap runs first because it nulls mMarkerLocation; the new point is set afterwards,
        // then drawn, framed, and the radius panel opened.
        clearMap();

        mMarkerLocation= point;

        drawCircle();
        animateCameraToMarker();
        NewAlarmInfo();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // The button is hidden until a user gesture moves the camera. The settings are checked
        // again without refetching (changeUI is false), and returning false lets the map carry out
        // its own move to the user's location.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        locationSettingsValid(false);

        return false;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures bring the location button back; the code's own camera moves do not.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Adds a marker and a circle without removing the old ones, so every caller clears the map
     * first; it does nothing while no point is picked.
     */
    public void drawCircle() {
        if (mMarkerLocation != null) {
            if (ProUtil.isDarkThemeEnabled(getContext())) {

                // Dark theme uses marker hue 15 and the dark circle colours; the light theme uses
                // orange and the accent colours.
                googleMap.addMarker(new MarkerOptions()
                        .position(mMarkerLocation)
                        .title("Destination")
                        .alpha(0.95f)
                        .icon(BitmapDescriptorFactory.defaultMarker(15)));

                googleMap.addCircle(new CircleOptions()
                        .center(mMarkerLocation)
                        .radius(mRadius)
                        .strokeColor(getResources().getColor(R.color.dark_theme_circle_color))
                        .fillColor(getResources().getColor(R.color.dark_theme_circle_color_trans)));
            } else {

                googleMap.addMarker(new MarkerOptions()
                        .position(mMarkerLocation)
                        .title("Destination")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

                googleMap.addCircle(new CircleOptions()
                        .center(mMarkerLocation)
                        .radius(mRadius)
                        .strokeColor(getResources().getColor(R.color.colorAccent))
                        .fillColor(getResources().getColor(R.color.colorAccentTrans)));
            }
        }
    }

    public void animateCameraToMarker() {
        // Frames the square from toBounds around the circle with a 50 dp margin over 650 ms; it
        // expects mMarkerLocation to be set.
        int padding= (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()
        );

        googleMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                        toBounds(mMarkerLocation, mRadius), padding),
                650,
                null
        );
    }

    /**
     * Removes every marker and circle, empties the search text, hides the radius panel and forgets
     * the point and name. mRadius is kept, so the next pick starts with the last radius.
     */
    public void clearMap() {
        googleMap.clear();
        if (mAutocompleteFragment != null)
            mAutocompleteFragment.setText("");
        if (rad_in.getVisibility() == View.VISIBLE)
            rad_in.setVisibility(View.INVISIBLE);
        mMarkerLocation= null;
        mPlaceName= null;
    }

    private void createLocationRequest() {
        // A 500 ms interval at high accuracy; the settings check and the update stream both use
        // this request.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Checks the device's location settings against the request. On success with changeUI true it
     * fetches the location. A resolvable failure opens the system dialog, whose outcome
     * onActivityResult handles under REQUEST_CHECK_SETTINGS. An unchangeable setting shows a long
     * toast, and any other status code is ignored.
     */
    public void locationSettingsValid( final boolean changeUI) {
        SettingsClient settingsClient = LocationServices.getSettingsClient(getContext());
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        final Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i(TAG, "All location settings are satisfied.");

                if (changeUI)
                    getLocationAndDoStuff();
            }
        }).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The failure is cast to ApiException to read its status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                "location settings ");
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings.";
                        Log.e(TAG, errorMessage);

                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void getLocationAndDoStuff() {
        // Each call makes a callback with its own count, which removes itself after its second
        // fix, so a later call again receives two fixes. A fetch still waiting for its fixes is
        // removed first, since only the newest callback is kept for onDestroyView.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        // The updates only log each fix; the UI is driven by the one-shot getLastLocation request
        // further down.
        mLocationCallback = new LocationCallback() {
            int mPingCount= 0;

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.d(TAG, "Got location:" + locationResult.getLastLocation());
                mPingCount++;
                if (mPingCount >= 2) {
                    mFusedLocationClient.removeLocationUpdates(this);
                    mPingCount = 0;
                }
            }
        };

        createLocationRequest();

        // The client is fetched again and stored so that onDestroyView and the next call can
        // remove this callback.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Looper.myLooper() returns the calling thread's looper; every caller here runs on the
        // main thread, so fixes arrive there.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback
                , Looper.myLooper());

        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // The fragment may be gone while the activity stays; onDestroy nulls the map.
                        if (googleMap == null)
                            return;
                        Log.i(TAG, "Got last known location.");
                        // A null result means no location was cached; it takes the else branch,
                        // which disables Continue and offers a retry.
                        if (task.isSuccessful() && task.getResult() != null) {

                            // On a shortcut launch the check itself opens the shortcut's alarm and
                            // Continue is left as it was; it also clears the intent action, so
                            // later checks count as a normal start.
                            if (checkIfNotStartedFromShortcut())
                                enableButtons();

                            Location loc = task.getResult();
                            LatLng myLocation= new LatLng(loc.getLatitude(), loc.getLongitude());

                            // Zoom 11 centres on the user at roughly city scale, without
                            // animation.
                            CameraPosition cameraPosition= CameraPosition.builder()
                                    .target(myLocation)
                                    .zoom(11)
                                    .build();

                            googleMap.moveCamera(
                                    CameraUpdateFactory.newCameraPosition(cameraPosition));

                            // setMyLocationEnabled throws SecurityException unless location
                            // permission has been granted.
                            if (!googleMap.isMyLocationEnabled())
                                googleMap.setMyLocationEnabled(true);

                            if (mAutocompleteFragment != null) {
                                Log.i(TAG, "Setting Bias.");
                                // Corners 50 km away at bearings 45° and 225° make a square with a
                                // 100 km diagonal, about 70.7 km on each side (100 / √2), centred
                                // on the user.
                                LatLng northeastPoint = getLatLngPoint(loc, 45, 50);

                                LatLng southwestPoint = getLatLngPoint(loc, 225, 50);
                                Log.d(TAG, String.valueOf(northeastPoint));
                                Log.d(TAG, String.valueOf(southwestPoint));

                                mSearchBias = new LatLngBounds(southwestPoint, northeastPoint);
                                mAutocompleteFragment.setBoundsBias(mSearchBias);

                            } else Log.i(TAG, "Location not found yet");

                            // The button is hidden because the camera is already on the user; a
                            // gesture shows it again.
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                        } else {

                            // Continue stays disabled until a retry succeeds; the retry runs the
                            // full settings check again.
                            disableButtons();
                            Log.w(TAG, "getLastLocation:exception" + task.getException(),
                                    task.getException());
                            showSnackbar("Couldn't find your location...",
                                    "Try again", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            locationSettingsValid(true);
                                        }
                                    }).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult called.");
        // Only the settings dialog's result is handled here; other request codes fall through.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        // On agreement a "Refresh" snackbar fetches the location directly, since
                        // the settings now pass. Continue is not enabled until that fetch
                        // succeeds. A shortcut launch skips the snackbar and opens its alarm
                        // instead.
                        if (checkIfNotStartedFromShortcut()) {
                            if (mNoLocationSnackbar != null)
                                mNoLocationSnackbar.dismiss();

                            mNoLocationSnackbar = showSnackbar("Location Enabled.", "Refresh",
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    getLocationAndDoStuff();
                                                }
                                            });
                            mNoLocationSnackbar.show();
                        }
                        break;

                    // On refusal an "Enable" snackbar runs the whole settings check again and
                    // Continue is disabled.
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        if (mNoLocationSnackbar != null)
                            mNoLocationSnackbar.dismiss();

                        mNoLocationSnackbar = showSnackbar("Location services need to be enabled.",
                                        "Enable", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                locationSettingsValid(true);
                                            }
                                        });
                        mNoLocationSnackbar.show();

                        disableButtons();
                        break;
                }
                break;
        }
    }

    private void showcasePro(ImageButton popUp) {
        // A one-time guide bubble on the popup button, dismissed by touching outside it; setupView
        // decides when it is shown.
        new GuideView.Builder(getContext())

                .setTitle("Woohoo! Shadow Time! \uD83D\uDC7B")
                .setContentText("You're all set to experience the new shadow theme! But just in " +
                        "case you miss the original khaki scheme, you can always switch here. " +
                        "\nThanks for your buying & supporting Naplarm!")
                .setTargetView(popUp)
                .setDismissType(GuideView.DismissType.outside)
                .build()
                .show();
    }

    /**
     * Wires every view of the screen and needs getView() to be non-null; onMapReady calls it once
     * the map is ready.
     */
    private void setupView() {

        mCreativeContent = (RelativeLayout) getView().findViewById(R.id.creative_content);


        rad_in = (RelativeLayout) getView().findViewById(R.id.rad_in);
        rad_in_edittext = (EditText) getView().findViewById(R.id.editText);
        TextView value_unit_symbol = (TextView) getView().findViewById(R.id.value_unit_symbol);

        // Only the unit label changes here; the radius watcher reads typed values in the same
        // unit.
        if (UnitsUtill.isMetric(getContext()))
            value_unit_symbol.setText(" meters");
        else
            value_unit_symbol.setText(" mi");

        bContinue = (Button) getView().findViewById(R.id.cont);
        // The alarm dialog is requested first, then the radius, location and name are handed to
        // the activity for insertion.
        bContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showAlarmDialog();
                insertRadLocData();
            }
        });

        mSearchCard = (CardView) getView().findViewById(R.id.search_card_view);
        mAutocompleteFragment = (SupportPlaceAutocompleteFragment) getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        mAutocompleteFragment.setHint("Where to?");

        final ImageButton popupButton = (ImageButton) getView().findViewById(R.id.create_popup);
        final PopupMenu popup = new PopupMenu(getContext(), popupButton);
        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());

        final MenuItem trafficItem = popup.getMenu().findItem(R.id.action_traffic);
        final MenuItem satelliteItem = popup.getMenu().findItem(R.id.action_satellite);
        final MenuItem proItem= popup.getMenu().findItem(R.id.action_pro);

        // The theme toggle appears only when pro is enabled.
        if (ProUtil.isProEnabled(getContext()))
            proItem.setVisible(true);
        else
            proItem.setVisible(false);

        SharedPreferences sp = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        trafficIsChecked = sp.getBoolean("showTraffic", false);
        satelliteIsChecked = sp.getBoolean("showSatellite", false);

        trafficItem.setChecked(trafficIsChecked);
        satelliteItem.setChecked(satelliteIsChecked);
        proItem.setChecked(ProUtil.isDarkThemeEnabled(getContext()));

        // PopupMenu does not toggle checkable items itself, so each case flips its item and saves
        // the new state with apply. The theme case flips dark mode and recreates the activity,
        // which rebuilds this fragment. Every click returns false.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();

                switch (item.getItemId()){
                    case R.id.action_traffic:
                        // For example, clicking traffic while unchecked turns the layer on and
                        // saves "showTraffic" as true.
                        trafficIsChecked = !(item.isChecked());
                        item.setChecked(trafficIsChecked);

                        if (googleMap != null)
                            googleMap.setTrafficEnabled(trafficIsChecked);

                        editor.putBoolean("showTraffic", trafficIsChecked);
                        editor.apply();
                        break;

                    case R.id.action_satellite:
                        satelliteIsChecked = !(item.isChecked());
                        item.setChecked(satelliteIsChecked);

                        if (googleMap != null) {
                            if (satelliteIsChecked)
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            else
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }

                        editor.putBoolean("showSatellite", satelliteIsChecked);
                        editor.apply();
                        break;

                    case R.id.action_pro:

                        if (ProUtil.isDarkThemeEnabled(getContext()))
                            ProUtil.changeToDarkTheme(getContext(), false);
                        else
                            ProUtil.changeToDarkTheme(getContext(), true);

                        getActivity().recreate();
                }
                return false;
            }
        });

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });

        // A view holds one click listener, so this replaces the clear button's previous one;
        // clearMap empties the search text as well as the map selection.
        ImageButton placeClearButton = (ImageButton) getView().findViewById(R.id.place_autocomplete_clear_button);
        placeClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMap();
            }
        });

        // The search field inside the autocomplete fragment gets a text colour that reads well on
        // the current theme.
        EditText autocompleteText = (EditText) (mAutocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input));

        if (ProUtil.isDarkThemeEnabled(getContext()))
            autocompleteText.setTextColor(ContextCompat.getColor(getContext(), R.color.almost_white));
        else
            autocompleteText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

        mAutocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Same flow as a long press, except that the place's name is kept for saving.
                clearMap();

                mMarkerLocation= place.getLatLng();
                mPlaceName= (String) place.getName();

                drawCircle();
                animateCameraToMarker();
                NewAlarmInfo();

                Log.i(TAG, "Place: " + place.getName());
            }

            @Override
            public void onError(Status status) {
                Log.i(TAG, "An error occurred: " + status);
                // The alternative search hands its place back through onResultSelected.
                ((MainActivity) getActivity()).showFragment(new AltSearchDialog(CreateActivity.this, mSearchBias.northeast, mSearchBias.southwest), "ALTS");
            }
        });

        // Saved alarms whose name holds the typed text are listed under the search box.
        final SearchResultsAdapter searchResultsAdapter = new SearchResultsAdapter(this, getActivity());
        // Each keystroke queries saved alarms by name; empty text passes null so the list is
        // cleared rather than filled with every alarm.
        RecyclerView searchResults = (RecyclerView) getView().findViewById(R.id.create_search_results);
        searchResults.setLayoutManager(new LinearLayoutManager(getContext()));
        searchResults.setAdapter(searchResultsAdapter);
        autocompleteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchResultsAdapter.setResults(s.length() == 0 ? null :
                        AlarmRoomDatabase.getInstance(getContext()).alarmDao().findByName(s.toString()), "Saved Alarms");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rad_in_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "." becomes "0." so it parses as 0. For example, metric "1500" gives 1500
                // m and imperial "2" gives MilestoMeters(2). An empty field gives 0.
                if (!(s.toString().equals(""))) {
                    if (s.toString().equals(".")) s = "0.";

                    if (UnitsUtill.isMetric(getContext())) {
                        mRadius = Double.parseDouble(s.toString());
                    } else {
                        mRadius = UnitsUtill.MilestoMeters(Double.parseDouble(s.toString()));
                        Log.d(TAG, String.valueOf(mRadius));
                    }
                }
                else
                    mRadius = 0;

                // Accepts radii from 0 up to just under 10,000,000 m and only redraws once the map
                // exists. Otherwise mRadius falls back to 750 m (805 m in imperial) and a toast is
                // shown; the field text is left as typed.
                if (googleMap != null && (mRadius < 10000000 && mRadius >= 0)) {
                    // The whole map is cleared because drawCircle only adds shapes. Unlike
                    // clearMap, this keeps mMarkerLocation, so the circle is redrawn at the same
                    // point with the new radius.
                    googleMap.clear();
                    drawCircle();
                    animateCameraToMarker();
                }
                else {
                    if (UnitsUtill.isMetric(getContext()))
                        mRadius= 750;
                    else
                        mRadius= 805;
                    Toast.makeText(getContext(), "Whoa, ain't that radius too big already?", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shows the guide bubble only while "showPopup" is true, then writes false with commit, so
        // it appears once.
        SharedPreferences popupPrefs= getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= popupPrefs.edit();

        if (popupPrefs.getBoolean("showPopup", false)) {
            showcasePro(popupButton);
            editor.putBoolean("showPopup",false);
            editor.commit();
        }
    }

    /**
     * Records in "location_enabled" that a fix was found and styles Continue as active; commit
     * writes synchronously.
     */
    public void enableButtons() {
        SharedPreferences sp= getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sp.edit();

        editor.putBoolean("location_enabled", true);
        editor.commit();

        bContinue.setTextColor(getResources().getColor(R.color.white));
        bContinue.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        bContinue.setEnabled(true);

        Log.d(TAG, "Buttons enabled");
    }

    /**
     * The counterpart of enableButtons: records false, greys out Continue and disables it.
     */
    public void disableButtons() {
        SharedPreferences sp= getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sp.edit();

        editor.putBoolean("location_enabled", false);
        editor.commit();

        bContinue.setTextColor(getResources().getColor(R.color.white));
        bContinue.setBackgroundColor(getResources().getColor(R.color.disabled_button));
        bContinue.setEnabled(false);
    }

    public LatLngBounds toBounds(LatLng center, double radius) {
        // Corners at r·√2 along the 45° and 225° bearings give a square that just encloses the
        // circle. For r = 750 m each corner lies 1060.7 m away, making a box 1500 m wide, the
        // circle's diameter.
        double distanceFromCenterToCorner = radius * Math.sqrt(2.0);
        LatLng southwestCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 225.0);
        LatLng northeastCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner, 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

    // Destination point from a start point, bearing (degrees) and distance (km) on a spherical Earth
    public LatLng getLatLngPoint(Location currentLocation, float degree, float distanceKM) {
        Location newLocationObj = new Location("newLocation");
        double lat = Math.toRadians(currentLocation.getLatitude());
        double lon = Math.toRadians(currentLocation.getLongitude());
        double bearing = Math.toRadians(degree);
        double d = distanceKM;
        // Converts kilometres to an angle in radians using the mean Earth radius of 6371 km; 50 km
        // gives about 0.00785 rad.
        d = d / 6371.0;

        double newLat = Math.asin(Math.sin(lat) * Math.cos(d)
                + Math.cos(lat) * Math.sin(d) * Math.cos(bearing));
        // Adding π, taking the remainder modulo 2π and subtracting π wraps the longitude back near
        // the range [-π, π).
        double newLon = (lon + Math.atan2(Math.sin(bearing) * Math.sin(d)
                        * Math.cos(lat), Math.cos(d) - Math.sin(lat) * Math.sin(newLat))
                + Math.PI) % (2 * Math.PI) - Math.PI;

        if(newLat == 0.0 || newLon == 0.0) {
            newLocationObj.setLatitude(0.0);
            newLocationObj.setLongitude(0.0);
        } else {
            newLocationObj.setLatitude(Math.toDegrees(newLat));
            newLocationObj.setLongitude(Math.toDegrees(newLon));
        }
        return new LatLng(newLocationObj.getLatitude(), newLocationObj.getLongitude());
    }

    /**
     * A search result sets the point the way a picked place does.
     */
    @Override
    public void onResultSelected(Alarm alarm) {
        clearMap();

        mMarkerLocation= new LatLng(alarm.getLatitude(), alarm.getLongitude());
        // The alarm's saved name becomes mPlaceName, so saving from here reuses it.
        mPlaceName= alarm.getName();

        drawCircle();
        animateCameraToMarker();
        NewAlarmInfo();
    }

    public void NewAlarmInfo()
    {
        // The reveal grows from the panel's centre to its corner. For a 600×200 px panel, cx = 300
        // and cy = 100, so finalRadius = hypot(300, 100) ≈ 316.2 px.
        int cx = rad_in.getWidth() / 2;
        int cy = rad_in.getHeight() / 2;
        float finalRadius = (float) Math.hypot(cx, cy);

        Animator anim = null;
        // Circular reveal needs Lollipop; on older versions the panel simply appears.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim= ViewAnimationUtils.createCircularReveal(rad_in, cx, cy, 0, finalRadius);
        }

        rad_in.setVisibility(View.VISIBLE);

        if (anim != null)
            anim.start();

        rad_in_edittext.requestFocus();

        // Whole values print without a decimal point, so 750.0 shows as "750" and 750.5 as
        // "750.5". setText fires the radius watcher, which parses the text again and redraws the
        // circle and camera.
        if (UnitsUtill.isMetric(getContext()))
        {
            String radiusText;
            if (mRadius == (int) mRadius)
                radiusText= Integer.toString((int) mRadius);
            else
                radiusText= Double.toString(mRadius);

            rad_in_edittext.setText(radiusText);
            rad_in_edittext.setSelection(rad_in_edittext.getText().length());
        }
        else
        {
            // Imperial shows mRadius converted to miles; the watcher converts it back to meters
            // when setText fires.
            double miles = UnitsUtill.MetersToMiles(mRadius);
            String num;
            if (miles == (int) miles)
                num= Integer.toString((int) miles);
            else
                num= Double.toString(miles);

            rad_in_edittext.setText(num);
            rad_in_edittext.setSelection(rad_in_edittext.getText().length());
        }
    }

    /**
     * Saves mRadius, the meters the radius field's watcher accepted: a blank field or a lone point
     * is 0, and a refused radius is 750 m (805 m in imperial). mMarkerLocation must be non-null.
     * mPlaceName stays null for long-pressed points.
     */
    private void insertRadLocData() {
        ContentValues cv = new ContentValues();
        cv.put("radius", mRadius);
        cv.put("latitude", mMarkerLocation.latitude);
        cv.put("longitude", mMarkerLocation.longitude);
        cv.put("naplarm_name", mPlaceName);

        ((MainActivity) getActivity()).InsetDataInTable(cv);
    }

    protected Snackbar showSnackbar(final String text, final String actionText, View.OnClickListener listener)
    {
        // An indefinite snackbar on mCreativeContent; the caller must call show() and can keep the
        // result to dismiss it later.
        return Snackbar.make(mCreativeContent, text, Snackbar.LENGTH_INDEFINITE).setAction(actionText, listener);
    }

    /**
     * Runs when the launch intent's action is "fromShortcut": it opens the alarm whose row ID the
     * shortcut carries, or tells the user it is gone.
     */
    private void doWhenStartedFromShortcut()
    {
        Log.i(TAG, "Started from Shortcut.");
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();
        Intent intent = getActivity().getIntent();
        // A missing extra yields -100, which then goes through the same database lookup.
        long rowID = intent.getLongExtra("shortcutID", -100);

        if (isAlarmInDatabase(rowID)) {
            // The row ID is stored in preferences and on the activity before the alarm screen is
            // shown.
            editor.putLong("rowID", rowID);
            editor.apply();

            Log.d(TAG, "Row ID:" + String.valueOf(rowID));
            ((MainActivity) getActivity()).setmRowID(rowID);
            ((MainActivity) getActivity()).showASFrag();

            // Clearing the action makes later checkIfNotStartedFromShortcut calls treat this as a
            // normal start, so the alarm opens only once.
            intent.setAction(null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle("This alarm no longer exists.");
            builder.setMessage("You can remove the shortcut for this alarm.");
            builder.setPositiveButton("Dismiss", null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            intent.setAction(null);
        }
    }

    /**
     * Returns true for a normal start. For a shortcut start it opens the shortcut's alarm as a
     * side effect and returns false.
     */
    private boolean checkIfNotStartedFromShortcut()
    {
        Intent intent= getActivity().getIntent();

        if (intent.getAction() != null && intent.getAction().equals("fromShortcut"))
        {
            doWhenStartedFromShortcut();
            return false;
        }
        return true;
    }

    private boolean isAlarmInDatabase(long rowToHandle) {
        // Selects by _ID in the "naplarms" table with a bound argument, so the ID is never spliced
        // into the SQL.
        String selection = BaseColumns._ID + " = ?";
        String selectionArgs[] = {String.valueOf(rowToHandle)};

        Cursor data = ((MainActivity) getActivity()).getDatabase()
                .query("naplarms", null, selection, selectionArgs, null, null, null);

        // Any matching row counts as present; the cursor is closed on both paths before returning.
        if (data.getCount() <= 0) {
            data.close();
            return false;
        } else {
            data.close();
            return true;
        }
    }

}
