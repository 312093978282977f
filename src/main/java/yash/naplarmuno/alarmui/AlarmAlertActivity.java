/*
 * Full-screen alert shown while an alarm rings. onCreate loads the alarm by the "alarm_ID" extra
 * and reads the "last_location" extra, then asks for the map. onMapReady uses both to place the
 * destination marker, frame it together with the last position, and fill in the message and note.
 * onStart lets the window show over the lock screen, keeps the screen on and wires the controls:
 * the mute button and the volume keys stop the ringer but leave the screen up, while the slider
 * stops the ringer, cancels the notification and closes the screen. Back is swallowed, so the
 * slider is the only control here that finishes it.
 */
package yash.naplarmuno.alarmui;

import android.app.NotificationManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;

import alarm.db.Alarm;
import alarm.db.AlarmViewModel;

import app.util.AppUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import ng.max.slideview.SlideView;

import yash.naplarmuno.R;
import yash.naplarmuno.alarm.AlarmRinger;

public class AlarmAlertActivity extends AppCompatActivity implements OnMapReadyCallback {

    private final String logTag = AlarmAlertActivity.class.getSimpleName() + "Logs";

    /**
     * Both are set in onCreate and read in onMapReady; if either is null, all marker, camera and
     * text setup there is skipped.
     */
    private Alarm alarm;
    private Location lastLocation;
    FirebaseAnalytics analytics;


    /**
     * Doing nothing here means Back leaves the alert open while it rings.
     */
    @Override
    public void onBackPressed() {
        //Disable back press
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logVerbose(logTag, "Ran in onCreate");
        setContentView(R.layout.alarm_alert_layout);

        //Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        //Hide System Bars.
        hideSystemBars();

        if (getIntent() != null) {
            // A missing extra gives -1, which is passed to the lookup unchanged.
            int id = getIntent().getIntExtra("alarm_ID", -1);
            AlarmViewModel alarmViewModel = new ViewModelProvider(this).get(AlarmViewModel.class);
            alarm = alarmViewModel.getAlarmById(id);
            lastLocation = getIntent().getParcelableExtra("last_location");
        }

        // .. instantiate up the map
        final SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.alert_map);
        // onMapReady runs later, after onCreate has already set alarm and lastLocation.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (analytics != null) {
            Bundle parameters = new Bundle();
            parameters.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AlarmAlert");
            parameters.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AlarmAlertActivity");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, parameters);
        }
    }

    @Override
    protected void onStart() {
        LogUtils.logVerbose(logTag, "ran onStart");
        super.onStart();
        // Passing the same set as value and mask turns all five flags on and leaves other window
        // flags alone. Together they wake the screen, show it above the keyguard and keep the
        // display on while the alert is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // instantiate UI elements
        Button muteButton = findViewById(R.id.alert_snooze);
        SlideView slideToStopView = findViewById(R.id.slide_stop);
        slideToStopView.setOnSlideCompleteListener(this::onSlideStopped);
        muteButton.setOnClickListener(this::onMuteClicked);
    }


    /*****************************
     Begin Screen Action Methods
     ****************************/

    // fires when the map's ready to go, it initializes a destination marker and also
    // adjusts the camera's zoom to fit the destination in view
    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        LogUtils.logVerbose(logTag, "onMapReadyCalled");
        // One of two raw map styles is chosen by ThemeUtils.isSystemDarkMode.
        boolean darkMode = ThemeUtils.isSystemDarkMode(this);
        if (darkMode) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.shadow_style));
        } else {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.khaki_style));
        }

        // The my-location dot needs location permission, so it is turned on only when the check
        // passes.
        if (AppUtils.hasRequiredPermissions(this)) {
            map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        if ((alarm != null) && (lastLocation != null)) {
            MarkerOptions marker = new MarkerOptions()
                    .position(new LatLng(alarm.getLatitude(), alarm.getLongitude()))
                    .title("Destination");
            // Type 1 uses the entry pin, type 2 the exit pin, and any other type the map's default
            // marker.
            if(alarm.getType()==1){
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_entry));
            } else if (alarm.getType()==2){
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_exit));
            }
            map.addMarker(marker);

            LatLng start = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            LatLng destination = new LatLng(alarm.getLatitude(), alarm.getLongitude());

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(destination);
            builder.include(start);

            LatLngBounds bounds = builder.build();

            //Move Camera.
            int width = AppUtils.getScreenWidth();
            int height = (int) (AppUtils.getScreenHeight()*(0.5));
            int padding = AppUtils.dpToPx(50, this);

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));

            //Text view.
            TextView alertNearStop = findViewById(R.id.alert_near_stop);
            // Type 1 uses one pair of strings and every other type another pair. An empty name
            // shows the standalone string; otherwise the text is the prefix, a space, the name and
            // "!".
            if (alarm.getType() == 1){
                alertNearStop.setText(alarm.getName().equals("") ?
                        getString(R.string.s10_1) :
                        getString(R.string.s10_2)+" "+alarm.getName()+"!");
            } else {
                alertNearStop.setText(alarm.getName().equals("") ?
                        getString(R.string.s10_6) :
                        getString(R.string.s10_7)+" "+alarm.getName()+"!");
            }

            //Text view
            TextView note = findViewById(R.id.alert_note);
            // The note view is hidden when the note is empty and otherwise shows it.
            if (alarm.getNote().equals("")) {
                note.setVisibility(View.GONE);
            } else {
                note.setText(alarm.getNote());
            }
        }
    }

    // this method responds to the mute button definition
    @SuppressWarnings("unused")
    private void onMuteClicked(View view) {
        // Mute stops sound and vibration but keeps the alert screen and its notification.
        // AlarmRinger.stop only needs a context for preferences and analytics.
        Toast.makeText(getApplicationContext(),
                getString(R.string.s10_4),
                Toast.LENGTH_SHORT).show();
        AlarmRinger.stop(getApplicationContext());
        analytics.logEvent("alarm_mute", null);
    }

    // this method dismisses the alert screen once the slider is completed
    @SuppressWarnings("unused")
    private void onSlideStopped(SlideView view) {
        Bundle params = new Bundle();
        params.putString("trigger_reason", "Slide to Stop");
        // The dismissal is logged before the screen closes.
        analytics.logEvent("alarm_dismiss", params);
        dismissAlarm();
    }

    /**************************
     Begin Helper Methods
     *************************/

    // stops the ringer, clears the alarm notification and closes the screen
    private void dismissAlarm() {
        // The ringer is stopped before finishing, so the sound does not outlive the screen. The
        // notification manager is null-checked before the cancel.
        AlarmRinger.stop(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(136);
        }
        this.finish();
    }

    //Hide system bars
    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Hidden bars come back briefly on a swipe and then hide again. Only the navigation bar is
        // hidden; the status bar stays.
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());
    }

    //Alarm mode volume buttons fix. Turn off alarm if volume buttons are pressed.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only key-down is consumed, which stops the ring and keeps the stream volume from
                // changing. Key-up and every other key go to the default handling, and the alert
                // stays open, as with the mute button.
                if (action == KeyEvent.ACTION_DOWN) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.s10_4),
                            Toast.LENGTH_SHORT).show();
                    AlarmRinger.stop(this);
                    return true;
                }
                return super.dispatchKeyEvent(event);
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
