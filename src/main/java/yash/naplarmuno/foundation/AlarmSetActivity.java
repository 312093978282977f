/*
 * Shows an alarm that is already running: a map with the destination circle, the distance left and
 * the status, all driven by a bound foreground location service. In onStart the destination centre
 * and radius are read from the database row whose id the host activity holds, and only then is the
 * service bound; on connection the service gets that target and starts location updates. The
 * service sends location, distance and status in local broadcasts, and a receiver applies them to
 * the views while the fragment is resumed. Views that need the map are wired in onMapReady, and
 * the rest in onViewCreated. The "naplarm_file" preferences hold the row id, favorites, one-time
 * tips and the map layer choices.
 */
package yash.naplarmuno.Foundation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;
import yash.naplarmuno.alarm.NaplarmForegroundService;

/**
 * Fragment screen for an alarm in progress. It is also the map-ready callback that sets up the
 * map, and the camera-move listener that shows the recentre button after the user drags or zooms.
 */
public class AlarmSetActivity extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    protected final String TAG = AlarmSetActivity.class.getSimpleName();

    //Map
    protected GoogleMap googleMap;
    /**
     * Child map fragment from the layout; its getMapAsync result arrives later in onMapReady.
     */
    protected SupportMapFragment mMapFragment;
    /**
     * Destination set by getAlarmInfoFromDatabase and used for the circle, the camera bounds and
     * the service target; the radius goes straight into CircleOptions.radius, which is in metres.
     */
    protected LatLng mCircleCentre;
    protected double mCircleRadius;
    /**
     * Cleared after the first broadcast that carries a location, so the automatic camera fit runs
     * once for each fragment instance.
     */
    protected boolean mFirstReceived = true;
    /**
     * Latest location from the service; it stays null until a broadcast carries one, and while
     * null centreCamera only shows a waiting toast.
     */
    protected Location mCurrentLocation;
    TextView mDistancevalue;
    TextView mStatus;
    /**
     * Map layer toggles: read from preferences in onStart, applied in onMapReady, then flipped and
     * saved by the popup menu.
     */
    boolean trafficIsChecked;
    boolean satelliteIsChecked;

    // The BroadcastReceiver used to listen from broadcasts from the service.
    private MyReceiver myReceiver;

    // A service for updating location
    private NaplarmForegroundService mService = null;
    // Trackers the binding state with the service.
    private boolean mBound = false;

    /**
     * Writes the host's current row id under "rowID" with commit, which writes at once, before the
     * shortcut check, keyboard hiding and hamburger colouring run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Ran in onCreate");
        myReceiver = new MyReceiver();

        //Setup the shared pref with the current _ID for all activities
        SharedPreferences.Editor naplarmPreferenceEditor = this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();
        // Casting getActivity() to MainActivity means this fragment only works inside that
        // activity; any other host throws ClassCastException here.
        naplarmPreferenceEditor.putLong("rowID", ((MainActivity) this.getActivity()).getmRowID());
        Log.i(TAG, "Row ID:" + String.valueOf(((MainActivity) this.getActivity()).getmRowID()));
        naplarmPreferenceEditor.commit();

        // When the launching intent's action is "fromShortcut", a toast says an alarm is already
        // running.
        checkIfStartedFromShortcut();
        hideSoftKeyboard();
        if (ProUtil.isDarkThemeEnabled(getContext())) {
            ((MainActivity) getActivity()).makeHamburgerWhite(true);
        } else {
            ((MainActivity) getActivity()).makeHamburgerWhite(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Ran in onCreateview");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.alarmset_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "Ran in onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // The map arrives asynchronously, so only map-independent views are wired here and the
        // rest wait for onMapReady.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_frag_alarmset);
        mMapFragment.getMapAsync(this);
        setupViewIndependent();
    }

    /**
     * Shows a one-time guide bubble on the popup button that closes when the user taps outside it;
     * setupViewMapDependent calls it only while the "showPopup" flag is true.
     */
    private void showcasePro(final ImageButton proImageButton) {
        new GuideView.Builder(getContext())
                .setTitle("Woohoo! Shadow Time! \uD83D\uDC7B")
                .setContentText("You're all set to experience the all new shadow theme! But just incase you miss the original khaki scheme, you can always switch here. \nThanks for your buying & supporting Naplarm!")
                .setTargetView(proImageButton)
                .setDismissType(GuideView.DismissType.outside)
                .build()
                .show();
    }

    /**
     * Reads the alarm row before bindService so that mCircleCentre and mCircleRadius are filled
     * when onServiceConnected hands them to the service. BIND_AUTO_CREATE creates the service if
     * it isn't running, and onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Ran in onStart");

        SharedPreferences naplarmPreferences = this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);

        //Updating the Alarm info fields
        getAlarmInfoFromDatabase();

        // Bind to the service
        Intent intent = new Intent(getActivity(), NaplarmForegroundService.class);
        // Binds the service with mServiceConnection, the same object that onStop passes to
        // unbindService.
        getActivity().bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);

        ((MainActivity) getActivity()).makeStatusBarTransparent(true);
        ((MainActivity) getActivity()).disableNavMenuButtons();

        //Getting preferences for the buttons
        trafficIsChecked = naplarmPreferences.getBoolean("showTraffic", false);
        // Both layer preferences default to false, so a fresh install shows a normal map with no
        // traffic layer.
        satelliteIsChecked = naplarmPreferences.getBoolean("showSatellite", false);


        // The close button asks for confirmation before stopping the alarm.
        Button closeButton = (Button) getView().findViewById(R.id.close_but);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Stopping alarm & alerting the user
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Stop this alarm?");
                // "Yes" stops location updates through the bound service and then switches the
                // host to another fragment with showCAFrag; mService is set only once the
                // connection callback has run.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Removing location updates
                        mService.removeLocationUpdates();
                        ((MainActivity) getActivity()).showCAFrag();
                    }
                });
                // "No" has an empty handler, and the dialog closes itself when the button is
                // pressed.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so distance and status change only while the fragment is
        // in the foreground; broadcasts sent while it is paused never reach this receiver.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(myReceiver,
                new IntentFilter(NaplarmForegroundService.ACTION_BROADCAST));
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Ran in onPause");
        // onStart bound the service, so it is unbound here even if the connection never completed.
        // Unbind from the service.
        getActivity().unbindService(mServiceConnection);
        // Cleared here as well as on disconnect, because onServiceDisconnected does not run on a
        // normal unbind.
        mBound = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).enableNavMenuButtons();
        super.onDestroyView();
    }

    /**
     * Wires every view that doesn't need the map: the distance and status fields, ringtone and
     * volume, settings, the favorite toggle, the ad area, the exit tip and the smart GPS icon.
     */
    private void setupViewIndependent() {

        mDistancevalue = (TextView) getView().findViewById(R.id.distance_value_tv);
        mStatus = (TextView) getView().findViewById(R.id.status_tv);

        updateAlarmDetails();

        Button changeSettingsButton = (Button) getView().findViewById(R.id.as_settings);
        changeSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showSDFrag();
            }
        });

        ToggleButton favButton = (ToggleButton) getView().findViewById(R.id.as_button_fav);
        SharedPreferences naplarmPreferences = this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // Makes a fresh copy of the stored set, so the instance returned by the preferences is
        // never changed in place.
        Set<String> favoritesSet = new HashSet<>(naplarmPreferences.getStringSet("favorite_list", new HashSet<String>()));
        // Favorites are stored as row-id strings. The toggle is pre-checked before its listener is
        // attached, so this setChecked triggers no toast, shortcut change or write.
        if (favoritesSet.contains(String.valueOf(((MainActivity) getActivity()).getmRowID()))) {
            favButton.setChecked(true);
        }
        // The new state comes from stored membership, not from isChecked. For example, if "5" is
        // in the set for row 5, it is removed and its shortcut deleted; otherwise it is added and
        // a shortcut created.
        favButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences naplarmPreferences = AlarmSetActivity.this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor naplarmPreferenceEditor = naplarmPreferences.edit();
                Set<String> favoritesSet = new HashSet<>(naplarmPreferences.getStringSet("favorite_list", new HashSet<String>()));
                long currentRowID = ((MainActivity) AlarmSetActivity.this.getActivity()).getmRowID();
                if (favoritesSet.contains(String.valueOf(currentRowID))) {
                    favoritesSet.remove(String.valueOf(currentRowID));
                    // The toast and the shortcut change only happen on API 25 (N_MR1) and above,
                    // where app shortcuts exist; the favorites set is updated on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(getContext(), "Removed from favorites. \uD83D\uDC94", Toast.LENGTH_SHORT).show();
                        ((MainActivity) AlarmSetActivity.this.getActivity()).removeShortcut((int) currentRowID);
                    }
                } else {
                    favoritesSet.add(String.valueOf(currentRowID));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        Toast.makeText(getContext(), "Added to favorites. \u2764", Toast.LENGTH_SHORT).show();
                        ((MainActivity) AlarmSetActivity.this.getActivity()).addShortcut(currentRowID);
                    }
                }
                // Writes the edited copy back and commits it synchronously.
                naplarmPreferenceEditor.putStringSet("favorite_list", favoritesSet);
                naplarmPreferenceEditor.commit();
            }
        });

        //Displaying the snackbar for exit tip
        final SharedPreferences sharePrefs = this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // Defaults to true, so the tip appears until the user presses Dismiss.
        boolean showExitTip = sharePrefs.getBoolean("showExitTip", true);

        final LinearLayout adLayout = (LinearLayout) getView().findViewById(R.id.adLayout);
        final AdView adView = (AdView) getView().findViewById(R.id.adView);
        final RelativeLayout nap_pro_ad = (RelativeLayout) getView().findViewById(R.id.nap_pro_layout);

        nap_pro_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showGPFrag();
            }
        });

        // Pro users never see the ad area. Others get an ad request, and the listener then shows
        // either the ad or the in-app pro banner, depending on whether the ad loaded.
        if (ProUtil.isProEnabled(getContext())) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);
            MobileAds.initialize(getContext(), getString(R.string.ad_app_id));
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    nap_pro_ad.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    adView.setVisibility(View.GONE);
                    nap_pro_ad.setVisibility(View.VISIBLE);
                }
            });

            Log.i("Ads", "Device is configured:" + String.valueOf(adRequest.isTestDevice(getContext())));
        }

        // The ad area is hidden while the indefinite snackbar is up. Dismiss shows the ad area
        // again and stores false, so the tip never appears again.
        if (showExitTip) {
            adLayout.setVisibility(View.GONE);
            final Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.myCoordinatorLayout), "Tip:\nFeel free to exit the app (using the back/home button).\nThe alarm will continue running in the background.", Snackbar.LENGTH_INDEFINITE);
            // Raises the snackbar's line limit to 10 so the multi-line tip is not cut short.
            TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setMaxLines(10);
            snackbar.setAction("Dismiss", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();

                    adLayout.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor sharedPrefEditor = sharePrefs.edit();
                    sharedPrefEditor.putBoolean("showExitTip", false);
                    sharedPrefEditor.commit();
                }
            });
            snackbar.show();
        }

        ImageView img = (ImageView) getView().findViewById(R.id.as_smartgps_img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSmartGPSFrag();
            }
        });

        // The smart GPS icon and its separator are hidden unless the "smart_gps" preference is
        // true.
        if (!sharePrefs.getBoolean("smart_gps", false)) {
            img.setVisibility(View.GONE);
            getView().findViewById(R.id.as_smartgps_sep).setVisibility(View.GONE);
        }

    }

    /**
     * Runs from onMapReady. It builds the popup menu from trafficIsChecked and satelliteIsChecked,
     * which onStart has already read, and assigns mCentreCameraButton.
     */
    private void setupViewMapDependent() {


        final ImageButton popupButton = (ImageButton) getView().findViewById(R.id.alarmset_popup);
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // The "showPopup" flag is used up: once the guide has shown, it is set to false and
        // committed.
        if (sharedPreferences.getBoolean("showPopup", false)) {
            //Making make showcase work for current activity
            showcasePro(popupButton);
            editor.putBoolean("showPopup", false);
            editor.commit();
        }

        final PopupMenu popup = new PopupMenu(getContext(), popupButton);
        popup.getMenuInflater().inflate(R.menu.alarm_set_menu, popup.getMenu());

        final MenuItem toggleTrafficMenuItem = popup.getMenu().findItem(R.id.action_as_traffic);
        final MenuItem toggleSatelliteMenuItem = popup.getMenu().findItem(R.id.action_as_satellite);
        final MenuItem proMenuItem = popup.getMenu().findItem(R.id.action_as_pro);

        //Setting preferences for menu buttons
        toggleTrafficMenuItem.setChecked(trafficIsChecked);
        toggleSatelliteMenuItem.setChecked(satelliteIsChecked);

        // The theme item appears only for pro users, and its check mark shows whether the dark
        // theme is on.
        if (ProUtil.isProEnabled(getContext())) {
            proMenuItem.setVisible(true);
            proMenuItem.setChecked(ProUtil.isDarkThemeEnabled(getContext()));
        } else {
            proMenuItem.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SharedPreferences naplarmPreferences = AlarmSetActivity.this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor naplarmPreferenceEditor = naplarmPreferences.edit();

                switch (item.getItemId()) {
                    case R.id.action_as_pro:
                        // Flips the dark-theme setting and recreates the activity, so every view
                        // is rebuilt in the new theme.
                        if (ProUtil.isDarkThemeEnabled(getContext())) {
                            ProUtil.changeToDarkTheme(getContext(), false);
                        } else {
                            ProUtil.changeToDarkTheme(getContext(), true);
                        }
                        getActivity().recreate();
                        break;
                    case R.id.action_as_traffic:
                        // The new state is the opposite of the item's current check. For example,
                        // unchecked gives true, so traffic turns on and true is saved. The map is
                        // touched only if it exists, and apply saves in the background.
                        trafficIsChecked = !item.isChecked();
                        item.setChecked(trafficIsChecked);
                        if (null != googleMap) {
                            googleMap.setTrafficEnabled(trafficIsChecked);
                        }
                        //Save pref
                        naplarmPreferenceEditor.putBoolean("showTraffic", trafficIsChecked);
                        naplarmPreferenceEditor.apply();
                        break;
                    case R.id.action_as_satellite:
                        // Satellite uses the hybrid map type, which shows imagery with labels;
                        // unchecking goes back to the normal type.
                        satelliteIsChecked = !item.isChecked();
                        item.setChecked(satelliteIsChecked);
                        if (null != googleMap) {
                            if (satelliteIsChecked)
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            else
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        }
                        //Save pref
                        naplarmPreferenceEditor.putBoolean("showSatellite", satelliteIsChecked);
                        naplarmPreferenceEditor.apply();
                        break;
                }
                // Returns false for every item, including ids that no case matches.
                return false;
            }
        });

        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });

        // The recentre button field is assigned only here, after the map is ready. Tapping it fits
        // the camera with a 1000 ms animation.
        mCentreCameraButton = (ImageButton) getView().findViewById(R.id.alarmset_centre_camera);
        mCentreCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centreCamera(1000);
            }
        });
    }

    /**
     * Shows the alarm ringtone title and volume. If no "alarm_uri" is saved, the system default
     * alarm sound's title is used, and the volume defaults to 7, shown as "7/10".
     */
    public void updateAlarmDetails() {
        SharedPreferences naplarmPreferences = this.getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        View parentView_alarmRings = getView();

        final TextView as_ringtone_name = (TextView) parentView_alarmRings.findViewById(R.id.as_ringtone_name);
        String uriString = naplarmPreferences.getString("alarm_uri", null);
        Uri uri;
        if (uriString == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            uri = Uri.parse(uriString);
        }
        Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
        String name = r.getTitle(getContext());
        as_ringtone_name.setText(name);

        //Scrolling text by default
        as_ringtone_name.setSelected(true);

        // Each tap flips the selected state, so the user can stop or restart the scrolling title.
        as_ringtone_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (as_ringtone_name.isSelected()) {
                    as_ringtone_name.setSelected(false);
                } else {
                    as_ringtone_name.setSelected(true);
                }
            }
        });

        //Getting and setting the volume
        TextView as_volumeTextView = (TextView) parentView_alarmRings.findViewById(R.id.as_volume);
        int volume = naplarmPreferences.getInt("alarm_vol_sett", 7);
        as_volumeTextView.setText(String.valueOf(volume) + "/10");

    }

    /**
     * Keeps the map, moves the camera to the last known location, builds the map-dependent
     * controls, then applies the saved layers and a style that matches the theme. After that it
     * hides the built-in my-location button in favour of the custom recentre button, draws the
     * destination and starts listening for camera moves.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setInitialLocation();
        setupViewMapDependent();

        // Converts 100 dp to pixels for the current screen; at density 3.0 that is 300 px.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        this.googleMap.setTrafficEnabled(trafficIsChecked);
        if (satelliteIsChecked)
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
        if (ProUtil.isDarkThemeEnabled(getContext())) {
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getContext(), R.raw.night_custom));
        } else {
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getContext(), R.raw.style_json));
        }
        // setMyLocationEnabled needs location permission already granted, otherwise the maps
        // library throws SecurityException.
        this.googleMap.setMyLocationEnabled(true); //Display your current location on the map
        // Top padding moves the map's effective centre and its controls down by the 100 dp
        // computed above.
        this.googleMap.setPadding(0, pixels, 0, 0);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        drawCircle();
        googleMap.setOnCameraMoveStartedListener(this);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        //Showing the centre camera button
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mCentreCameraButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Jumps the camera without animation to the device's cached location at zoom 14. If there is
     * no cached location or the task fails, the camera keeps its default position until the first
     * service broadcast.
     */
    protected void setInitialLocation() {
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
        mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this.getActivity(), new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // getLastLocation can succeed with a null result when no location is cached, so
                // both checks are needed.
                if (task.isSuccessful() && task.getResult() != null) {
                    Location lastLocation = task.getResult();
                    LatLng currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    CameraPosition cameraPosition = CameraPosition.builder()
                            .target(currentLocation)
                            .zoom(14)
                            .build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }

    /**
     * Fits the destination and the current location into one view with 125 dp padding and hides
     * the recentre button. The move is animated over transitionDuration milliseconds: 3000 for the
     * first broadcast and 1000 for a button tap.
     */
    public void centreCamera(int transitionDuration) {
        if (mCurrentLocation != null) {
            LatLng currentLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(mCircleCentre);
            builder.include(currentLocation);
            LatLngBounds bounds = builder.build();
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
            mCentreCameraButton.setVisibility(View.GONE);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), transitionDuration, null);
        } else {
            Toast.makeText(getContext(), "Waiting for your location..", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds a destination marker and a radius circle in colours for the active theme: marker hue 15
     * at 0.8 alpha in dark mode, an orange marker otherwise. Each call adds new overlays, and
     * onMapReady is the only caller.
     */
    public void drawCircle() {
        if (ProUtil.isDarkThemeEnabled(getContext())) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(mCircleCentre)
                    .radius(mCircleRadius)
                    .strokeColor(getResources().getColor(R.color.dark_theme_circle_color))
                    .fillColor(getResources().getColor(R.color.dark_theme_circle_color_trans));
            googleMap.addMarker(new MarkerOptions()
                    .position(mCircleCentre)
                    .title("Destination")
                    .alpha(0.8f)
                    .icon(BitmapDescriptorFactory.defaultMarker(15.0f)));
            googleMap.addCircle(circleOptions);
        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(mCircleCentre)
                    .radius(mCircleRadius)
                    .strokeColor(getResources().getColor(R.color.colorAccent))
                    .fillColor(getResources().getColor(R.color.colorAccentTrans));
            googleMap.addMarker(new MarkerOptions()
                    .position(mCircleCentre)
                    .title("Destination")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            googleMap.addCircle(circleOptions);
        }
    }

    /**
     * Reacts only to the "fromShortcut" action. It sets the intent's action to null afterwards, so
     * running this check again with the same intent shows no second toast.
     */
    private void checkIfStartedFromShortcut() {
        final Intent intent = getActivity().getIntent();
        final String action = intent.getAction();
        if (action != null) {
            if (action.equals("fromShortcut")) {
                Log.d(TAG, "Started from shortcut");
                Toast.makeText(getContext(), "There's already an alarm running.", Toast.LENGTH_SHORT).show();
                //Reset the action
                intent.setAction(null);
            }
        }
    }

    /* Setting the alarm params (fetched from DB) */
    private void getAlarmInfoFromDatabase() {
        // Queries the "naplarms" table for the row whose _id is the host's current row id. If the
        // cursor holds several rows, the last one wins; if it holds none, the centre and radius
        // stay as they were.
        String[] columns = new String[]{"radius", "latitude", "longitude"};
        String whereClause = "_id = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(((MainActivity) this.getActivity()).getmRowID());

        //Getting the radius from the database
        Cursor cursor = ((MainActivity) getActivity()).getDatabase().query(
                "naplarms",
                columns,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );

        // Column indexes are looked up once, before the loop, and reused for every row.
        int radiusColumnIndex = cursor.getColumnIndex("radius");
        int latitudeColumnIndex = cursor.getColumnIndex("latitude");
        int longitudeColumnIndex = cursor.getColumnIndex("longitude");

        while (cursor.moveToNext()) {
            mCircleCentre = new LatLng(cursor.getDouble(latitudeColumnIndex), cursor.getDouble(longitudeColumnIndex));
            mCircleRadius = cursor.getDouble(radiusColumnIndex);
        }
        // The cursor is closed once the values are copied into the fields.
        cursor.close();
    }

    /* Receiver for broadcasts sent by NaplarmForegroundService. */
    private class MyReceiver extends BroadcastReceiver {
        /**
         * Handles each service broadcast. The location extra may be missing, but distance and
         * status are always applied, and a missing string shows as empty text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Storing the current last-location for later use
            Location currentLocation = intent.getParcelableExtra(NaplarmForegroundService.EXTRA_LOCATION);
            if (currentLocation != null) {
                mCurrentLocation = currentLocation;
                // Zooming in on first location update since service start
                if (mFirstReceived) {
                    // The first location triggers a slower 3000 ms fit, after which mFirstReceived
                    // is cleared so later updates leave the camera alone.
                    centreCamera(3000);
                    mFirstReceived = false;
                }
            }

            // Get the new distance-left and updating the view
            String newDistance = intent.getStringExtra("formatted_distance");
            String newStatus = intent.getStringExtra("status");
            mDistancevalue.setText(newDistance);
            mStatus.setText(newStatus);
        }
    }

    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casting to LocalBinder works only because the service runs in this process. The
            // destination is handed over before requestLocationUpdates, so the service has it when
            // updates begin.
            NaplarmForegroundService.LocalBinder binder = (NaplarmForegroundService.LocalBinder) service;
            mService = binder.getService();
            mService.setAlarmInfo(mCircleCentre, mCircleRadius);
            mService.requestLocationUpdates();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    //HIde keyboard at the start
    private void hideSoftKeyboard() {
        // Does nothing when no view has focus, since there is no window token to hide the keyboard
        // from.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Recentre button: shown by onCameraMoveStarted after a user gesture and hidden by
     * centreCamera.
     */
    private ImageButton mCentreCameraButton;
}
