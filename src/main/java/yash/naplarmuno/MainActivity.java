/*
 * Runs the app's single main screen: it applies the stored language and theme, wires the toolbar,
 * drawer and navigation graph, and sends launch intents (track, routines, shortcut) to a
 * destination, starting an alarm through the foreground service for a fresh shortcut launch. Each
 * creation also reschedules routines, creates notification channels, reports settings to analytics
 * and connects billing, whose callbacks query, acknowledge or consume purchases and switch pro
 * mode. Free users get rotating house messages, a MAX banner and interstitials every few
 * destination changes. AlarmUpdateReceiver turns the service's local broadcasts into LiveData
 * shared through AlarmStatusRepository, registered between onStart() and onStop().
 */
package yash.naplarmuno;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.fb.up;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.safedk.android.utils.Logger;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import startup.hooks.ActivityHook;

import alarm.RoutineAlarms;
import alarm.db.Alarm;
import alarm.db.AlarmViewModel;
import alarm.db.Routine;
import alarm.db.RoutineViewModel;

import app.dialogs.AboutDialog;
import app.dialogs.AltSearchDialog;
import app.dialogs.GoProDialog;
import app.dialogs.SmartGpsDialog;
import app.dialogs.TranslationDialog;

import app.util.AppUtils;
import app.util.DistanceUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import data.AlarmStatusRepository;
import data.FavoritesViewModel;

import yash.naplarmuno.alarm.NaplarmForegroundService;
import yash.naplarmuno.screens.TipsActivity;

/**
 * The activity is itself the listener for billing purchase updates, billing connection state,
 * purchase acknowledgements, drawer item clicks and MAX ad events, so all of those callbacks below
 * run on this one instance and share its fields.
 */
public class MainActivity extends AppCompatActivity
        implements PurchasesUpdatedListener ,
        BillingClientStateListener,
        AcknowledgePurchaseResponseListener,
        NavigationView.OnNavigationItemSelectedListener, MaxAdViewAdListener {
    /*************
     * VARIABLES
     *************/
    private final static String logTag = MainActivity.class.getSimpleName() + "Logs"; // for app's Logcat Log
    /**
     * Set true in onStart() and set false only when the tips screen is opened from the drawer;
     * onUserLeaveHint() needs it true before it enters picture-in-picture.
     */
    public boolean isForeground;
    // billing variables
    public BillingClient billingClient;
    // Layout & Structural variables
    Toolbar toolbar;
    NavController navController;
    /**
     * Rebuilt by showMissedAlarmsSnackbar() each time the missed-alarm list is non-empty; it stays
     * null until then, which is what hideSnackbar() and updateSnackbarVisibility() test before
     * touching it.
     */
    Snackbar snackbar;
    /**
     * True while the missed-alarm list is non-empty; updateSnackbarVisibility() shows the snackbar
     * only when this is set, and onUserLeaveHint() also requires it before entering
     * picture-in-picture.
     */
    boolean snackbarShown;
    // Analytics
    boolean isFirebaseTestLab;
    FirebaseAnalytics analytics;
    // Remote Config
    private FirebaseRemoteConfig remoteConfig;
    // Other variables that are lowkey important for app structure
    AppBarConfiguration appBarConfiguration;
    /**
     * Rebuilt by configureLocationRequest() on each settings check, so its values are always the
     * fixed ones set there.
     */
    LocationRequest locationRequest;
    // Variables that might get updated
    private boolean intentConsumed;
    /**
     * Reconnect attempts made by onBillingServiceDisconnected(); reset to 0 in onCreate(), in
     * onResume() and on a successful setup, so at most three retries follow each reset.
     */
    private int billingRetryCount;
    /**
     * Created once in onCreate(); its LiveData objects are handed to AlarmStatusRepository there,
     * so this same instance must be the one registered in onStart() and unregistered in onStop().
     */
    private AlarmUpdateReceiver alarmReceiver;
    private boolean isDebuggable;
    // Variables for AppLovin ads
    private FrameLayout adContainer;
    private ConstraintLayout proAdLayout;
    /**
     * Stays null for pro users, because it is only created after the ad SDK finishes initializing
     * in the non-pro branch of onCreate().
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * Counts consecutive interstitial load failures; it drives the backoff delay in
     * onAdLoadFailed() and returns to 0 when an interstitial loads.
     */
    private int interstitialRetryCount;
    /**
     * Log tag for the receiver's messages, derived from the receiver's class name rather than the
     * activity's.
     */
    final String instanceLogTag = AlarmUpdateReceiver.class.getSimpleName() + "Logs";
    /**
     * Bundle key under which intentConsumed survives recreation, so a shortcut launch is not
     * handled a second time after rotation or a restored process.
     */
    private final String consumedIntentKey = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";

    /*************
     * LIFE CYCLE METHODS
     *************/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        up.process(this);
        ActivityHook.attach(this);
        // show log
        LogUtils.logInfo(logTag, "ran in onCreate");
        // checks if the app is a debuggable build
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        //set preferences
        SharedPreferences savedPreferences = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        // switch language if needed
        if (savedPreferences.getInt("language_sr_no", 0) > 0) {
            // A stored language index above 0 is applied once as the app locale and the key is
            // then removed, so later launches keep whatever locale AppCompat now holds; an index
            // of 0 or a missing key changes nothing.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(AppUtils.LANGUAGE_CODES[savedPreferences.getInt("language_sr_no", 0)]));
            SharedPreferences.Editor editor = savedPreferences.edit();
            editor.remove("language_sr_no");
            editor.apply();
        }
        // Night Mode product upgrade code
        ThemeUtils.migrateDarkThemePreference(this);
        // Night Mode
        switch (ThemeUtils.getThemeChoice(this)) {
            // The theme is applied before super.onCreate() so the activity is created in the
            // chosen night mode; a stored choice outside 0 to 2 matches no case and leaves the
            // current default mode as it is.
            case 0: // Khaki theme first choice for users
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1: // Shadow theme second choice for users
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2: // Follow System choice for users
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
        // activity initialisation and switching to content view
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // booleans to keep track of volatile variables
        if (savedInstanceState != null) {
            // Restores the flag saved in onSaveInstanceState(); a fresh launch has no bundle and
            // starts with false.
            intentConsumed = savedInstanceState.getBoolean(consumedIntentKey);
        }

        // Firebase setup
        analytics = FirebaseAnalytics.getInstance(this);
        // Checking if the activity is used by a firebase test lab robot
        isFirebaseTestLab = "true".equals(
                Settings.System.getString(getContentResolver(), "firebase.test.lab"));
        // Firebase remote config setup
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // A 60 second minimum fetch interval. Until fetched values are activated, getLong()
        // answers from the XML defaults set next, which onDestinationChanged() relies on when it
        // reads ad_transition_count.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // setup Applovin ads
        LinearLayout adLayout = findViewById(R.id.adLayout);
        // Holds the MAX banner view; onAdDisplayed() and onAdLoadFailed() swap its visibility with
        // the house pro banner.
        adContainer = findViewById(R.id.ad_view_container);

        // handling pro version user vs AppLovin ad integration
        if (!ThemeUtils.isProModeEnabled(this)) {
            if(!ThemeUtils.isProModeEnabled(this)){
                // The MAX mediation provider is set before initialization; the init callback
                // onAppLovinInitialized() then loads both the banner and the interstitial.
                AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
                AppLovinSdk.initializeSdk( this, this::onAppLovinInitialized );
            }

            // The house banner stays shown until a MAX banner is displayed and comes back whenever
            // one fails to load; tapping it opens the pro dialog through onProBannerClicked().
            proAdLayout = findViewById(R.id.nap_pro_ad_layout);
            proAdLayout.setOnClickListener(this::onProBannerClicked);

            // Handling the naplarm messages in text view of the ad
            TextView napAdMsgTextView = findViewById(R.id.nap_ad_msg);
            // The five strings the house banner cycles through, in this order.
            int[] adMsgArray = {R.string.s15_11, R.string.s15_12, R.string.s22_13, R.string.s15_13, R.string.s15_14};

            // Self-reposting runnable: each run shows adMsgArray[i], advances i and wraps it to 0
            // at the array length, then posts itself again 7 seconds later. With five messages the
            // full cycle repeats every 35 seconds, and the first message appears as soon as the
            // view's queue runs.
            napAdMsgTextView.post(new Runnable() {
                int i = 0;

                @Override
                public void run() {
                    napAdMsgTextView.setText(adMsgArray[i]);

                    i++;
                    if (i >= adMsgArray.length) {
                        i = 0;
                    }
                    napAdMsgTextView.postDelayed(this, 7000);
                }
            });
        } else {
            // Pro users get neither the SDK initialization nor any banner; the whole ad strip is
            // removed from the layout.
            adLayout.setVisibility(View.GONE);
        }

        // Activity
        toolbar = findViewById(R.id.toolbar);
        billingRetryCount = 0;
        // fixing toolbar overlap on notched displays
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, this::applyToolbarInsets);
        setSupportActionBar(toolbar);
        // bindings for the views
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The cast expects nav_host_fragment in the layout to be a NavHostFragment; every
        // navigation call in this class goes through the controller taken from it.
        navController = navHostFragment.getNavController();

        // setup navigation components for upper left hamburger
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_create, R.id.nav_mynaplarms, R.id.nav_pr, R.id.nav_settings, R.id.nav_track, R.id.nav_routines)
                .setOpenableLayout(drawer).build();

        // The six destinations given to AppBarConfiguration are top level: they show the drawer
        // icon instead of an up arrow, and onSupportNavigateUp() opens the drawer from them.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Also keeps the checked drawer item in step with the current destination; the click
        // listener this call installs is replaced further down by this activity.
        NavigationUI.setupWithNavController(navigationView, navController);

        // To pan the window when the keyboard covers an edit text field
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // make screen contents appear under status bar
        // On day mode, status bar shows black icons
        View decorView = getWindow().getDecorView();
        // From API 23 the layout extends under the status bar; in light mode the light-status-bar
        // flag turns the status icons dark so they stay visible on a light background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ThemeUtils.isSystemDarkMode(this)) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // Captured once for the destination listener, which restores it as the status bar colour
        // on screens other than create and track.
        int m2colorPrimary = ContextCompat.getColor(this, R.color.m2_colorPrimary);

        navController.addOnDestinationChangedListener((controller, destination, arguments) ->
                this.onDestinationChanged(drawer, m2colorPrimary, controller, destination, arguments));

        Menu menu = navigationView.getMenu();
        // The go-pro entry is hidden once pro mode is on; since pro changes go through recreate(),
        // this line runs again after each change.
        menu.findItem(R.id.nav_gopro).setVisible(!ThemeUtils.isProModeEnabled(this));
        // Handling Nav Drawer theme updates
        navigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.m2_colorPrimary));

        // Replaces the listener NavigationUI installed, so every drawer click, plain destinations
        // included, is routed through onNavigationItemSelected().
        navigationView.setNavigationItemSelectedListener(this);

        // Changing nav drawer name
        ImageView nav_name = navigationView.getHeaderView(0).findViewById(R.id.header_name);
        // Header artwork: pro users get a dark or light variant matching the system mode, free
        // users a single image for both modes.
        if (ThemeUtils.isProModeEnabled(this)) {
            if (ThemeUtils.isSystemDarkMode(this)) {
                nav_name.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.name_dark_pro, null));
            } else {
                nav_name.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.name_light_pro, null));
            }
        } else {
            nav_name.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.name_main, null));
        }

        // Making home nav bar visible for gesture bar
        getWindow().setNavigationBarColor(Color.BLACK);

        // Creating broadcast receiver for alarm update intents - will be needed - dont delete
        alarmReceiver = new AlarmUpdateReceiver();
        // Publishes the receiver's four LiveData objects to the shared repository once; as the
        // fields are final, later broadcasts reach screens that observe the repository without any
        // re-registration.
        AlarmStatusRepository.getInstance().setSources(alarmReceiver.getAlarmIds(), alarmReceiver.getLocation(),
                alarmReceiver.getFormattedDistance(), alarmReceiver.getDistances());

        // if required permission not available - go to the permissions screen
        if (!AppUtils.hasRequiredPermissions(this)) {
            // Without permissions the permissions screen is shown and none of the launch-intent
            // handling below runs; the shortcut action is still cleared afterwards, so such a
            // launch starts no alarm.
            navController.navigate(R.id.action_global_nav_pr);
        } else {
            // permission granted - App is ready to be used!
            boolean appOpenedWithHistory;

            // did the user get to the activity using history?
            appOpenedWithHistory = getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

            // First branch: an explicit track request, or a shortcut launch while the service
            // already runs; it always ends on the track screen. Second branch: the routines
            // action. Otherwise only a fresh shortcut launch does anything, starting its alarm and
            // opening track; any other launch stays on the graph's start destination.
            if (getIntent() != null && getIntent().getAction() != null && (getIntent().getAction().equals("action_show_track") || (getIntent().getAction().equals("fromShortcut") && isAlarmServiceRunning()))) {
                LogUtils.logInfo(logTag, "There is already an alarm running. Switching to AS.");
                // The alarm is started only on a fresh launch: not one replayed from recents,
                // which redelivers the old intent, and not one already consumed before a
                // recreation.
                if (!appOpenedWithHistory && !intentConsumed && getIntent().getAction() != null && getIntent().getAction().equals("fromShortcut")) {
                    analytics.logEvent("launch_from_shortcut", null);
                    intentConsumed = true;

                    // A result of -1 means the extra is absent; the extra is removed afterwards so
                    // a later read of the same intent cannot start the alarm again.
                    int alarmID = getIntent().getIntExtra("shortcutID", -1);

                    // the ID may have been stored as a long
                    if (alarmID == -1)
                        alarmID = (int) getIntent().getLongExtra("shortcutID", -1);

                    getIntent().removeExtra("shortcutID");
                    if (alarmID != -1) {
                        startAlarmService(alarmID);
                        Toast.makeText(this, "Alarm activated successfully.", Toast.LENGTH_LONG).show();
                    }

                }
                navController.navigate(R.id.action_global_nav_track);
            } else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("action_show_routines")) {
                navController.navigate(R.id.action_global_nav_routines);
            } else {
                LogUtils.logInfo(logTag, "Go to home screen");
                // Same guards as the first branch; here no service is running, so the shortcut's
                // alarm starts the service, and the track screen opens only when the shortcut was
                // actually handled.
                if (!appOpenedWithHistory && !intentConsumed && getIntent().getAction() != null && getIntent().getAction().equals("fromShortcut")) {
                    intentConsumed = true;
                    LogUtils.logInfo(logTag, "Started using shortcut");

                    int alarmID = getIntent().getIntExtra("shortcutID", -1);

                    // the ID may have been stored as a long
                    if (alarmID == -1)
                        alarmID = (int) getIntent().getLongExtra("shortcutID", -1);

                    LogUtils.logInfo(logTag, "Alarm id is " + alarmID);
                    getIntent().removeExtra("shortcutID");

                    if (alarmID != -1) {
                        Toast.makeText(this, "Starting alarm..", Toast.LENGTH_LONG).show();
                        startAlarmService(alarmID);
                    }

                    LogUtils.logInfo(logTag, "Switching to AS");
                    navController.navigate(R.id.action_global_nav_track);
                }
            }
        }
        // The shortcut is handled here only. Clearing the action keeps the create screen from
        // taking the same intent for its own.
        if (getIntent() != null && "fromShortcut".equals(getIntent().getAction()))
            getIntent().setAction(null);

        // prompt for a review if user's first alarm is complete
        promptForReview();

        // create the required alarm channels for sdk 26 onwards
        createNotificationChannels();

        // Active alarms checker & system updates handler!
        // Checking if any alarms exist
        RoutineViewModel routineViewModel = new ViewModelProvider(this).get(RoutineViewModel.class);
        // Read synchronously from the view model, so the loop sees every stored routine at once.
        List<Routine> routines = routineViewModel.getRoutinesList();
        // Starts at the total routine count and drops by one for each missed routine without
        // repeat days; example: three routines, one of them a past one-time routine, leave 2.
        int activeRoutines = routines.size();

        for (Routine routine : routines) {
            // checking if this is a missed routine alarm
            if (System.currentTimeMillis() > routine.getTriggerTime()) {
                // Handling normal case
                if (routine.getRepeatDays().equals("0000000")) {
                    // An all-zero repeat pattern means the routine fires once, so a passed trigger
                    // time just deactivates it without rescheduling.
                    activeRoutines--;
                    routine.setActive(false);
                } else {
                    // repeat alarm case
                    routine.setActive(true);
                    // A repeating routine is moved to its next occurrence and scheduled again, so
                    // a passed trigger time is replaced rather than left in the past.
                    long incrementedInitialTime = RoutineAlarms.nextOccurrence(routine);
                    routine.setTriggerTime(incrementedInitialTime);
                    RoutineAlarms.scheduleRoutine(routine, this, false);
                }

                // updating routine in database
                LogUtils.logInfo(logTag, "Missed a routine! - now time to re-enable it!");
                // The database update is a Kotlin suspend call; this Continuation only supplies an
                // empty context and ignores the result, so nothing here reacts to its outcome.
                routineViewModel.updateRoutine(routine, new Continuation() {
                    @Override
                    public CoroutineContext getContext() {
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(@NonNull Object o) {
                        // do nothing
                    }
                });
            } else {
                // Routines still in the future are scheduled again on every creation of this
                // activity.
                RoutineAlarms.scheduleRoutine(routine, this, false);
            }
        }

        LogUtils.logInfo(logTag, "Active Routines:" + activeRoutines);
        // The stop-passive action is sent only when the service is running and the count above
        // fell to 0 or below; with any active routine nothing is sent.
        if (activeRoutines <= 0) {
            // check if passive foreground service is running and stop it
            if (isAlarmServiceRunning()) {
                // stopping the passive service because there are no active routines
                LogUtils.logInfo(logTag, "Stopping passive foreground service");
                Intent passiveServiceIntent = new Intent(this, NaplarmForegroundService.class);
                passiveServiceIntent.setAction("action_stop_passive_service");
                startService(passiveServiceIntent);
            }
        }

        // Setup missed alarms snackbar
        FavoritesViewModel favoritesViewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);
        // The observer is bound to this activity's lifecycle, so the snackbar is rebuilt whenever
        // the missed-alarm list changes while the activity is started.
        favoritesViewModel.getMissedAlarms().observe(this, this::showMissedAlarmsSnackbar);

        // first time user dialog prompt setting
        SharedPreferences.Editor editor = savedPreferences.edit();
        // commit() writes synchronously, unlike the apply() calls elsewhere; the flag flips to
        // false on the first launch and stays that way.
        if (savedPreferences.getBoolean("new_firstTimeUser", true)) {
            editor.putBoolean("new_firstTimeUser", false);
            editor.commit();
        }

        // crashlytics set up
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!isDebuggable);

        // send app configuration details to firebase analytics
        sendUserPropertiesToAnalytics();

        // report debuggable builds to analytics
        if (isDebuggable) {
            LogUtils.logError(logTag, "Debug Values mismatch!");
            analytics.logEvent("debug_values_mismatch", null);
        }


        // initializing the billing client
        PurchasesUpdatedListener purchasesUpdatedListener = this;
        // This activity is the purchases-updated listener, so purchase updates arrive in onPurchasesUpdated().
        billingClient = BillingClient.newBuilder(MainActivity.this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // The connection result arrives in onBillingSetupFinished(); a dropped connection arrives
        // in onBillingServiceDisconnected().
        billingClient.startConnection(this); // setup the listener

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // The toolbar is hidden while in picture-in-picture and shown again on exit, leaving only
        // the fragment content in the small window.
        if (isInPictureInPictureMode) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // query purchases once the billing client is ready
        billingRetryCount = 0;
        // Purchases are queried here only once the client reports ready. Otherwise the setup
        // callback onBillingSetupFinished() queries when it succeeds.
        if (billingClient != null && billingClient.isReady()) {
            LogUtils.logInfo(logTag, "Billing client is ready!");
            queryPurchases(false);
        } else {
            LogUtils.logInfo(logTag, "Billing client is not ready!");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        LogUtils.logInfo(logTag, "ran in onSaveInstanceState");
        // Stores whether the launch intent's shortcut was already handled, read back in
        // onCreate().
        savedInstanceState.putBoolean(consumedIntentKey, intentConsumed);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        LogUtils.logInfo(logTag, "Ran in onStart");
        super.onStart();
        // Set before the location check and before any picture-in-picture decision in
        // onUserLeaveHint().
        isForeground = true;

        // registering broadcast receiver for the alarm update intents
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver,
                new IntentFilter("action_broadcast"));
        // setting the values for the live data variables in alarm update receiver if alarm is not running
        if (!isAlarmServiceRunning()) {
            // With no service running, values left from an earlier alarm are cleared so observers
            // start empty; while it runs, the last values stay until the next broadcast.
            alarmReceiver.alarmIds.setValue(null);
            alarmReceiver.formattedDistance.setValue(null);
            alarmReceiver.location.setValue(null);
            alarmReceiver.distances.setValue(null);
        }

        // Checking location and starting location updates with UI change
        checkLocationSettings();
    }

    @Override
    public void onStop() {
        // Broadcasts sent while the activity is stopped never reach the receiver; on the next
        // onStart() the values are either cleared or wait for the next broadcast.
        LogUtils.logInfo(logTag, "Ran in onStop");
        // Unregister BroadcastReceiver when Activity is not visible/paused
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        LogUtils.logInfo(logTag, "Home button pressed with intent" + getIntent());
        // Picture-in-picture needs all five conditions: a running alarm service, the pip_enabled
        // setting, pro mode, the activity in the foreground and snackbarShown.
        SharedPreferences sharedPreferences = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        // switch to picture in picture mode for pro users with pip enabled
        if (isAlarmServiceRunning() && sharedPreferences.getBoolean("pip_enabled", false)
                && ThemeUtils.isProModeEnabled(this) && isForeground && snackbarShown) {
            // The fragment container is pinned to the parent's top, dropping the toolbar gap,
            // before navigating with doPip, so the destination listener leaves this layout alone.
            ConstraintLayout constraintLayout = findViewById(R.id.container_main);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.fragment_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.applyTo(constraintLayout);

            LogUtils.logInfo(logTag, "Making PIP");
            Bundle bundle = new Bundle();
            bundle.putBoolean("doPip", true);
            navController.navigate(R.id.action_global_pip_nav_track, bundle);
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        // Handling Drawer Layout
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Each press closes only the first open item in this order: the drawer, then the dialogs
        // tagged GP, SGPS, TF, AF and ALTS. These tags must match the ones passed to
        // showFragment(), since those fragments are added without a back stack entry.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            //handling go pro pop up visibility
            GoProDialog goProDialog = (GoProDialog)
                    getSupportFragmentManager().findFragmentByTag("GP");
            if (goProDialog != null && goProDialog.isVisible()) {
                goProDialog.dismiss();
            } else {
                //handling Smart gps pop up
                SmartGpsDialog smartGpsDialog = (SmartGpsDialog)
                        getSupportFragmentManager().findFragmentByTag("SGPS");
                if (smartGpsDialog != null && smartGpsDialog.isVisible()) {
                    smartGpsDialog.dismiss();
                } else {
                    //handling translation dialog
                    TranslationDialog translationDialog = (TranslationDialog)
                            getSupportFragmentManager().findFragmentByTag("TF");
                    if (translationDialog != null && translationDialog.isVisible()) {
                        translationDialog.dismiss();
                    } else {
                        //handling about page dialog
                        AboutDialog aboutDialog = (AboutDialog)
                                getSupportFragmentManager().findFragmentByTag("AF");
                        if (aboutDialog != null && aboutDialog.isVisible()) {
                            aboutDialog.dismiss();
                        } else {
                            //handling search dialog
                            AltSearchDialog searchDialog = (AltSearchDialog)
                                    getSupportFragmentManager().findFragmentByTag("ALTS");
                            if (searchDialog != null && searchDialog.isVisible()) {
                                searchDialog.dismiss();
                            } else {
                                //remove activity on back press
                                super.onBackPressed();
                            }
                        }
                    }
                }
            }
        }
    }

    /*************
     * CALLBACK METHODS
     *************/

    @Override
    public boolean onSupportNavigateUp() {
        // From a top-level destination navigateUp() opens the drawer; elsewhere it pops the back
        // stack, and the superclass handles the case where nothing was popped.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // get permission status
        SharedPreferences sharedPreferences = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        // Defaults to true when the location_enabled setting was never written.
        boolean permitted = sharedPreferences.getBoolean("location_enabled", true);

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_rate) {
            openPlayStoreReview("Navigation Drawer Item");
        } else if (id == R.id.nav_send) {
            sendFeedbackEmail("Navigation Drawer Item");
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_tips) {
            // Returning false leaves the tips item unselected and the drawer open, since
            // closeDrawers() below is skipped.
            if (permitted) {
                // Cleared before leaving for the tips screen; onStart() sets it back when this
                // activity becomes visible again.
                isForeground = false;
                Intent tipsIntent = new Intent(this, TipsActivity.class);
                startActivitySafely(this, tipsIntent);
            } else {
                Toast.makeText(this, getString(R.string.s14_1), Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (id == R.id.nav_about) {
            showFragment(new AboutDialog(), "AF");
        } else if (id == R.id.nav_gopro) {
            Bundle bundle = new Bundle();
            bundle.putString("trigger_reason", "Nav drawer item");
            analytics.logEvent("purchase_screen_shown", bundle);
            showFragment(new GoProDialog(), "GP");
        } else {
            // Any other item is a graph destination: it is opened through NavigationUI, then
            // popBackStack(id, false) pops entries above the newest entry with that ID, if there
            // are any.
            NavigationUI.onNavDestinationSelected(item, navController);
            navController.popBackStack(id, false);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawers();

        return true;
    }

    // billing: purchases were updated
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Only results whose response code is 0 or 7 are processed. Any other value drops the list.
        if (billingResult.getResponseCode() == 0
                || billingResult.getResponseCode() == 7) {
            if (purchases != null) {
                for (Purchase purchase : (List<Purchase>) purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    // billing: response to a purchase acknowledgement
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        Bundle bundle = new Bundle();
        bundle.putString("trigger_location", "MainActivity");

        // The purchase_ack event records 1 when the response code is 0 and 0 otherwise.
        if (billingResult.getResponseCode() == 0) {
            LogUtils.logInfo(logTag, "Purchase successful acknowledged.");
            bundle.putLong("success", 1);
        } else {
            LogUtils.logInfo(logTag, "Some error acknowledging purchase.");
            bundle.putLong("success", 0);
        }

        if (analytics != null)
            analytics.logEvent("purchase_ack", bundle);
    }

    // Android billing: setup finished
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            LogUtils.logInfo(logTag, "Billing successfully initialized!");
            billingRetryCount = 0;

            // A successful setup queries purchases without consuming them; onResume() does the
            // same when the client is already connected.
            queryPurchases(false);
        }
    }

    // Android billing: service disconnected
    @Override
    public void onBillingServiceDisconnected() {
        LogUtils.logInfo(logTag, "Retrying billing connection!");

        // Example: three disconnects in a row give attempts 1, 2 and 3; a fourth disconnect only
        // logs, until onResume() or a successful setup resets the count.
        if (billingRetryCount < 3) {
            billingClient.startConnection(this);
            billingRetryCount++;
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A failed display of the interstitial triggers a fresh load so one can be ready for a
        // later destination change.
        if (ad.getAdUnitId().equals(getString(R.string.app_lovin_interstitial_id))) {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        // Once a MAX banner is displayed, the house pro banner is hidden in its place.
        if (ad.getAdUnitId().equals(getString(R.string.app_lovin_banner_ad_id))) {
            proAdLayout.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (ad.getAdUnitId().equals(getString(R.string.app_lovin_interstitial_id))) {
            // After the interstitial closes a new one is loaded, so the next counted destination
            // change can show another.
            interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        LogUtils.logInfo(logTag, "max ad load failed id: " + adUnitId + " and " + error.getMessage());
        // A banner failure brings the house pro banner back in place of the empty container.
        if (adUnitId.equals(getString(R.string.app_lovin_banner_ad_id))) {
            proAdLayout.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        } else if (adUnitId.equals(getString(R.string.app_lovin_interstitial_id))) {
            LogUtils.logInfo(logTag, "max ad load failed because: " + error.getMessage());
            // delay grows exponentially with the retry count
            interstitialRetryCount++;
            // The delay is 2 to the power min(6, n) seconds: the first failure waits 2 s, the
            // second 4 s, the third 8 s, and from the sixth on it stays at 64 s.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryCount)));
            // new Handler() binds to the current thread's looper; the retry reloads the same
            // interstitialAd instance.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd();
                }
            }, delayMillis);
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (ad.getAdUnitId().equals(getString(R.string.app_lovin_interstitial_id))) {
            interstitialRetryCount = 0;
        }
    }

    /*************
     * USER METHODS
     *************/

    private void promptForReview() {
        // completedFirstAlarm acts as a one-way state: only the value completed shows the dialog,
        // and it is changed to over first so the prompt appears at most once.
        SharedPreferences sharedPrefs = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        if (sharedPrefs.getString("completedFirstAlarm", "default").equals("completed")) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("completedFirstAlarm", "over");
            editor.apply();

            // Provide a prompt for review on Play Store
            Bundle bundle = new Bundle();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("How was your experience using Naplarm?");
            builder.setMessage(getString(R.string.s12_2));
            // Each button writes option_chosen into the bundle created here: the positive one
            // opens the store page, the negative one the feedback email, and the neutral one only
            // records the choice.
            builder.setPositiveButton(getString(R.string.s12_5), (dialog, which) -> onReviewPositive(bundle, dialog, which));
            builder.setNegativeButton(getString(R.string.s12_4), (dialog, which) -> onReviewNegative(bundle, dialog, which));
            builder.setNeutralButton(getString(R.string.s12_3), (dialog, which) -> onReviewNeutral(bundle, dialog, which));

            builder.create().show();

            analytics.logEvent("ask_review_dialog_shown", bundle);
        }
    }

    private void consumePurchase(@NonNull Purchase purchase) {
        // Consumption is keyed by the purchase token; the outcome lands in onConsumeResponse(),
        // which turns pro mode off on success.
        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener onConsumeResponse = (billingResult, s) -> onConsumeResponse(billingResult, s);
        billingClient.consumeAsync(consumeParams, onConsumeResponse);
    }

    /**
     * Creates and sets up a location request
     */
    private void configureLocationRequest() {
        // One second interval, half a second fastest, high accuracy; used here only to ask whether
        // the device's location settings can satisfy such a request.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; recreating an existing ID on later launches updates its
        // name and description but keeps the user's importance and sound choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // No sound channel
            NotificationChannel alarmRingingNotificationChannel = new NotificationChannel("channel_destination_reached",
                    "Destination Reached",
                    NotificationManager.IMPORTANCE_HIGH);
            // The sound is set to null, so posting to this channel plays none.
            alarmRingingNotificationChannel.setSound(null, null);
            alarmRingingNotificationChannel.setShowBadge(false);
            alarmRingingNotificationChannel.setDescription("Notification shown when alarm rings - do not hide!");
            notificationManager.createNotificationChannel(alarmRingingNotificationChannel);

            // silent notification channel
            NotificationChannel serviceNotChannel = new NotificationChannel("channel_alarm_active",
                    "Active Alarms",
                    NotificationManager.IMPORTANCE_LOW);
            serviceNotChannel.setDescription("Notification shows all the active alarms - notification is persistent (cannot be dismissed) & is essential for the app to run in background.");
            notificationManager.createNotificationChannel(serviceNotChannel);

            // Critical alert channel
            NotificationChannel criticalAlertChannel = new NotificationChannel("channel_critical_alert",
                    "Critical Alerts",
                    NotificationManager.IMPORTANCE_HIGH);
            criticalAlertChannel.setDescription("Give critical alerts to ensure alarms ring properly.");
            notificationManager.createNotificationChannel(criticalAlertChannel);
            // delete older running channel if it exists
            notificationManager.deleteNotificationChannel("id_naplarm_running");

            // Scheduling alarms channel
            NotificationChannel schedulingNotificationChannel = new NotificationChannel("channel_schedule_active",
                    "Scheduled Alarms",
                    NotificationManager.IMPORTANCE_LOW);
            schedulingNotificationChannel.setDescription("Notification shown when alarms are scheduled - feel free to turn off notifications for this channel to avoid seeing this notification all the time.");
            notificationManager.createNotificationChannel(schedulingNotificationChannel);
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is; any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size, with any side of 0 or less, such as -1 for no
     * intrinsic size, replaced by 96 pixels, so a size-less drawable gives 96 by 96.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        int bitmapSize = 96;
        int intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth <= 0) intrinsicWidth = bitmapSize;

        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight <= 0) intrinsicHeight = bitmapSize;

        bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to the full bitmap before drawing, so its own bounds do not
        // matter.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Acknowledging purchases & granting entitlement on the client side
     *
     * @param purchase specifies the purchase that must be handled
     */
    private void handlePurchase(Purchase purchase) {
        LogUtils.logInfo(logTag, purchase.toString());
        // Branches on the purchase state: 1 is logged as a successful purchase, 2 as pending, and
        // anything else as an unidentified state.
        if (purchase.getPurchaseState() == 1) {
            LogUtils.logInfo(logTag, "Successful purchase found.");
            // When it isn't acknowledged yet, an acknowledgement is sent with this activity as
            // callback, and onAcknowledgePurchaseResponse() reports the result.
            if (!purchase.isAcknowledged()) {
                LogUtils.logInfo(logTag, "Purchase successful but not yet acknowledged.");
                if (analytics != null)
                    analytics.setUserProperty("purchase_state", "Purchased but not acknowledged");

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledgement result arrives later in onAcknowledgePurchaseResponse(). Pro mode is not changed here.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            } else {
                if (analytics != null)
                    analytics.setUserProperty("purchase_state", "Purchased & acknowledged");
            }

            // A visible pro dialog counts as already prompting, so the confirmation is not stacked
            // on top of it.
            boolean dialogOpen = false;

            Fragment goProDialog = (GoProDialog) getSupportFragmentManager().findFragmentByTag("GP");
            if (goProDialog != null && goProDialog.isVisible()) {
                dialogOpen = true;
            }

            // The confirmation appears only while pro mode is off and the activity is not
            // finishing; runOnUiThread() posts it to the main thread whatever thread the billing
            // callback used.
            if (!ThemeUtils.isProModeEnabled(this) && !dialogOpen) {
                if (!isFinishing()) {
                    LogUtils.logInfo(logTag, "showing new material dialog");
                    runOnUiThread(this::showProDialog);
                } else {
                    LogUtils.logInfo(logTag, "finishing activity instead");
                }
            }
        } else if ((purchase.getPurchaseState() == 2)) {
            LogUtils.logInfo(logTag, "There is a pending purchase..");
            if (analytics != null)
                analytics.setUserProperty("purchase_state", "Pending");
        } else {
            if (analytics != null)
                analytics.setUserProperty("purchase_state", "Purchase in unidentified state");
        }
    }

    /**
     * Hides the top snackbar from the screen (used when user is on the track screen)
     */
    private void hideSnackbar() {
        // The layout is hidden as well as the snackbar dismissed; the reference is kept, so
        // updateSnackbarVisibility() can show it again once the user leaves the track screen.
        if (snackbar != null) {
            CoordinatorLayout layout = findViewById(R.id.snackbar_layout);
            layout.setVisibility(View.GONE);

            snackbar.dismiss();
        }
    }

    private void onReviewPositive(Bundle bundle, DialogInterface dialog, int which) {
        bundle.putString("option_chosen", "Rate & Review");
        openPlayStoreReview("Review Prompt");
    }

    private void onReviewNegative(Bundle bundle, DialogInterface dialog, int which) {
        bundle.putString("option_chosen", "Feedback");
        sendFeedbackEmail("Review Prompt");
    }

    /**
     * Only records the choice in the bundle; the dialog closes by itself.
     */
    private static void onReviewNeutral(Bundle bundle, DialogInterface dialog, int which) {
        bundle.putString("option_chosen", "Not Now");
    }

    /**
     * On success pro mode is switched off and the activity recreated on the main thread, so the
     * free layout with ads is built again; any other response leaves pro mode as it was.
     */
    private void onConsumeResponse(BillingResult billingResult, String s) {
        // Check BillingResult
        if (billingResult.getResponseCode() == 0) {
            LogUtils.logInfo(logTag, "Purchase consumed!");

            ThemeUtils.setProMode(this, false);
            runOnUiThread(this::onPurchaseConsumed);
        }
    }

    private void onPurchaseConsumed() {
        Toast.makeText(getApplicationContext(), "Purchase Consumed", Toast.LENGTH_LONG).show();
        recreate();
    }

    /**
     * Pro mode is stored first, then recreate() runs onCreate() again, which skips the ads and
     * shows the pro header artwork.
     */
    private void onProDialogConfirm(DialogInterface dialogInterface, int i) {
        ThemeUtils.setProMode(this, true);
        recreate();
    }

    /**
     * Not cancelable, so the confirm button is the only way to close it.
     */
    private void showProDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.s23_1))
                .setMessage(getString(R.string.s23_2))
                .setPositiveButton(R.string.s23_3, this::onProDialogConfirm)
                .show();
    }

    private boolean isAlarmServiceRunning() {
        return NaplarmForegroundService.isServiceRunning(this, NaplarmForegroundService.class);
    }

    /**
     * Runs when the settings check fails and moves to the create screen unless that is already the
     * current one; navigate() can throw when the controller's state does not allow the action, so
     * the exception is caught and logged.
     */
    private void navigateToCreateOnFailure(Exception e) {
        try {
            if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() != R.id.nav_create) {
                navController.navigate(R.id.action_global_nav_create);
            }
        } catch (Exception exception) {
            LogUtils.logError(logTag, "Was gonna crash - navigating to ca when no location fix setting dialog open");
        }
    }

    private static void onLocationSettingsOk(LocationSettingsResponse locationSettingsResponse) {
        LogUtils.logInfo(logTag, "All location settings are satisfied - Do nothing");
    }

    /**
     * Runs once the ad SDK has initialized; both ad types are loaded only after that point.
     */
    private void onAppLovinInitialized(AppLovinSdkConfiguration configuration) {
        // AppLovin SDK is initialized, set up the ad views
        loadBannerAd();
        loadInterstitialAd();
    }

    /**
     * Logs the same purchase_screen_shown event as the drawer item, told apart by its
     * trigger_reason.
     */
    private void onProBannerClicked(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("trigger_reason", "'Get Pro' banner ad");
        analytics.logEvent("purchase_screen_shown", bundle);

        Fragment dialog = new GoProDialog();
        showFragment(dialog, "GP");
    }

    /**
     * The system-bar top inset becomes the toolbar's top margin, pushing it below the status bar
     * or a notch; returning CONSUMED keeps the toolbar's children from applying the same inset
     * again.
     */
    private WindowInsetsCompat applyToolbarInsets(View v, WindowInsetsCompat windowInsets) {
        int top = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        mlp.topMargin = top;
        v.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Runs after every destination change: it refreshes the snackbar, sets toolbar and drawer
     * state, lays out the fragment container and counts transitions for interstitials.
     */
    private void onDestinationChanged(DrawerLayout drawer, int m2colorPrimary, NavController controller, NavDestination destination, Bundle args) {
        updateSnackbarVisibility();
        LogUtils.logVerbose(logTag, "top level " + appBarConfiguration.getTopLevelDestinations() + "destination" + destination.getId());
        // lock the drawer and hide the toolbar on the permissions screen
        if (destination.getId() == R.id.nav_pr) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (toolbar != null)
                toolbar.setVisibility(View.GONE);
        } else {
            // The drawer is unlocked only when the toolbar was hidden, which ties the unlock to
            // leaving the permissions screen or any screen that hid the toolbar.
            if (toolbar != null) {
                if (toolbar.getVisibility() != View.VISIBLE) {
                    toolbar.setVisibility(View.VISIBLE);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
        }

        // Create and track draw under a transparent status bar with the fragment container pinned
        // to the parent's top; every other screen gets the primary colour and sits below the
        // toolbar.
        if (destination.getId() == R.id.nav_create || destination.getId() == R.id.nav_track) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            // hiding snackbar if on track screen
            if (destination.getId() == R.id.nav_track) {
                hideSnackbar();
            }

            // doPip arrives only from onUserLeaveHint(), which already applied the same top
            // constraint, so the layout step is skipped then.
            boolean doPip = false;
            if (args != null) {
                doPip = args.getBoolean("doPip", false);
            }

            if (!doPip) {
                ConstraintLayout constraintLayout = findViewById(R.id.container_main);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.connect(R.id.fragment_container, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                constraintSet.applyTo(constraintLayout);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(m2colorPrimary);
            }

            ConstraintLayout constraintLayout = findViewById(R.id.container_main);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.fragment_container, ConstraintSet.TOP, R.id.toolbar, ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(constraintLayout);
        }

        if (!ThemeUtils.isProModeEnabled(getApplicationContext())) {

            SharedPreferences sp = getSharedPreferences("naplarm_file", MODE_PRIVATE);
            // ad_count counts destination changes since the last interstitial attempt, starting at
            // 1. Example with ad_transition_count 3: changes reading 1 and 2 write 2 and 3; the
            // third reads 3, tries the ad and writes 1 again. The counter resets even when no ad
            // was ready.
            int adStreakCount = sp.getInt("ad_count", 1);
            LogUtils.logInfo(logTag, "ad_transition_count: " + remoteConfig.getLong("ad_transition_count"));
            if (adStreakCount >= remoteConfig.getLong("ad_transition_count")) {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    // The interstitial ad is ready – show it
                    interstitialAd.showAd();
                } else {
                    LogUtils.logInfo(logTag, "The interstitial wasn't ready yet.");
                }
                LogUtils.logVerbose(logTag, "Hit interstitial ad count");
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ad_count", 1);
                editor.apply();
            } else {
                // increment it
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("ad_count", adStreakCount + 1);
                editor.apply();
            }
        }
    }

    /**
     * Null or empty hides the snackbar and clears snackbarShown. Example: three missed alarms give
     * s14_18, a space, 3, a space and s14_19; exactly one uses s14_17 alone.
     */
    private void showMissedAlarmsSnackbar(ArrayList missedAlarms) {
        if (missedAlarms == null || missedAlarms.size() < 1) {
            hideSnackbar();
            snackbarShown = false;
            return;
        }

        CoordinatorLayout coordinatorLayout = findViewById(R.id.snackbar_layout);
        String missedAlarmsTxt;
        if (missedAlarms.size() > 1) {
            missedAlarmsTxt = getString(R.string.s14_18) + " " + missedAlarms.size() + " " + getString(R.string.s14_19);
        } else {
            missedAlarmsTxt = getString(R.string.s14_17);
        }
        snackbarShown = true;
        // Indefinite length together with the no-swipe behavior keeps it up until the list
        // empties; its action opens the track screen, where updateSnackbarVisibility() keeps it
        // hidden.
        snackbar = Snackbar.make(coordinatorLayout, missedAlarmsTxt, BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.s4_12), this::onTrackActionClick);
        // Customizing snackbar
        snackbar.getView().setElevation(0); // removing the shadow effect
        snackbar.setBackgroundTint(ContextCompat.getColor(getApplicationContext(), R.color.dark_og_bg));
        snackbar.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.almost_white));
        snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        snackbar.setBehavior(new SnackbarSwipeBehavior());
        // A new snackbar is not shown directly; this call shows it only when the current
        // destination is not the track screen.
        updateSnackbarVisibility();
    }

    private void onTrackActionClick(View v) {
        navController.navigate(R.id.action_global_nav_track);
    }

    /**
     * A list with more than one in-app purchase is logged as an anomaly, yet each purchase is
     * still handled; with hasConsumed true each one is also consumed right after handling, which
     * ends with pro mode turned off.
     */
    private void handlePurchasesResult(boolean hasConsumed, BillingResult billingResult, List<Purchase> purchases) {
        if (purchases.size() > 0) {

            if (purchases.size() > 1) {
                LogUtils.logInfo(logTag, "Purchase list size >1 : " + purchases.size());

                Bundle bundle = new Bundle();
                bundle.putString("anomaly_desc", "Purchase list size: " + purchases);
                analytics.logEvent("anomaly", bundle);
            }

            for (Purchase purchase : purchases) {
                handlePurchase(purchase);

                if (hasConsumed) { // consume the purchase when requested
                    LogUtils.logInfo(logTag, "Attempting to consume purchase...");
                    consumePurchase(purchase);
                }
            }
        } else {
            // An empty list means no in-app purchase on record; if pro mode is on locally anyway,
            // a pirated_pro event is logged while pro mode itself is left on.
            analytics.setUserProperty("purchase_state", "Not purchased");

            if (ThemeUtils.isProModeEnabled(this)) {
                LogUtils.logError(logTag, "Could not verify pro version!");
                analytics.logEvent("pirated_pro", null);
            }
        }
    }

    /**
     * Queries in-app products only and hands the result, with the hasConsumed flag, to
     * handlePurchasesResult(); passing true consumes every purchase found.
     */
    public void queryPurchases(boolean hasConsumed) {
        // Queries for purchases.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (billingResult, purchases) -> handlePurchasesResult(hasConsumed, billingResult, purchases)
        );
    }

    /*************
     * HELPER METHODS
     *************/

    /**
     * Checks the location settings; navigates to the create screen if they are not satisfied
     */
    private void checkLocationSettings() {
        LogUtils.logVerbose(logTag, "Checking location with UI change");
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);

        configureLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        // Listeners take this activity, so they are dropped when it stops; success only logs,
        // failure moves to the create screen.
        settingsClient.checkLocationSettings(builder.build())
                .addOnSuccessListener(this, MainActivity::onLocationSettingsOk)
                .addOnFailureListener(this, this::navigateToCreateOnFailure);
    }

    /**
     * Share intent initiated
     */
    private void shareApp() {
        // The share text is s14_7 followed by the store link for this package; the whole send sits
        // inside try, so a failure only logs.
        try {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Naplarm");
            String sharemessage = getString(R.string.s14_7) + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharemessage);
            startActivitySafely(this, Intent.createChooser(shareIntent, getString(R.string.s14_8)));
            analytics.logEvent("share", null);
        } catch (Exception e) {
            LogUtils.logInfo(logTag, "Share error." + e);
        }
    }

    /**
     * Opens the Play Store page of the app
     */
    private void openPlayStoreReview(String triggerReason) {

        final String appPackageName = getApplication().getPackageName();
        // market: links open the store app; without one, startActivitySafely() throws
        // ActivityNotFoundException and the web page of the same listing opens instead.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent playStoreReviewIntent = new Intent(Intent.ACTION_VIEW, uri);

        // NO_HISTORY with NEW_DOCUMENT and MULTIPLE_TASK opens the store in its own task and keeps
        // it out of this app's back stack.
        playStoreReviewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        Bundle bundle = new Bundle();
        bundle.putString("trigger_reason", triggerReason);
        // The event is logged before the launch, so it counts attempts rather than successful
        // opens.
        analytics.logEvent("rate_and_review", bundle);

        try {
            startActivitySafely(this, playStoreReviewIntent);
        } catch (ActivityNotFoundException anfe) {
            startActivitySafely(this, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Turns stored settings into readable user property strings; keys never written fall back to
     * the defaults given here, e.g. volume 7, vibration on and metric units.
     */
    private void sendUserPropertiesToAnalytics() {
        if (analytics == null)
            return;

        SharedPreferences savedPreferences = getSharedPreferences("naplarm_file", MODE_PRIVATE);
        AlarmViewModel alarmViewModel = new ViewModelProvider(this).get(AlarmViewModel.class);
        RoutineViewModel routineViewModel = new ViewModelProvider(this).get(RoutineViewModel.class);

        analytics.setUserProperty("alarm_ring_channel", (savedPreferences.getInt("alarm_ring_sett_pos", 0) == 0) ? "Headphones Only" : "Headphones + Speaker");
        // Counts are read synchronously from the view models on this thread.
        analytics.setUserProperty("num_of_saved_alarms", String.valueOf(alarmViewModel.getAlarmCount()));

        // Theme choices outside 0 to 2 leave app_theme unset.
        switch (ThemeUtils.getThemeChoice(this)) {
            case 0: // Khaki theme first choice for users
                analytics.setUserProperty("app_theme", "Khaki Theme");
                break;
            case 1: // Shadow theme second choice for users
                analytics.setUserProperty("app_theme", "Shadow Theme");
                break;
            case 2: // Follow System choice for users
                analytics.setUserProperty("app_theme", "Follow System");
                break;
        }

        analytics.setUserProperty("battery_opti_state", (AppUtils.isBatteryOptimizationIgnored(this)) ? "Optimization Disabled" : "Optimization Enabled");
        analytics.setUserProperty("favorites_count", String.valueOf(alarmViewModel.getFavoritesCount()));

        // notification color
        String notiColor;
        // Only noti_color 1 and 2 have names; 0 and any other value report Default.
        switch (savedPreferences.getInt("noti_color", 0)) {
            case 1:
                notiColor = "Orange";
                break;
            case 2:
                notiColor = "Dark";
                break;
            default:
                notiColor = "Default";
                break;
        }
        analytics.setUserProperty("notification_color", notiColor);

        analytics.setUserProperty("pip_state", (savedPreferences.getBoolean("pip_enabled", false)) ? "PIP Enabled" : "PIP Disabled");
        analytics.setUserProperty("routines_saved_count", String.valueOf(routineViewModel.getRoutineCount()));
        analytics.setUserProperty("smartgps_state", (savedPreferences.getBoolean("smart_gps", false)) ? "SmartGPS Enabled" : "SmartGPS Disabled");
        analytics.setUserProperty("app_units_set", (savedPreferences.getInt("alarm_units", 0) == 0) ? "Metric System (m/km)" : "Imperial System (ft/mi)");
        analytics.setUserProperty("user_type", (ThemeUtils.isProModeEnabled(this)) ? "Pro User" : "Free User");
        analytics.setUserProperty("vibration_state", (savedPreferences.getBoolean("alarm_vibrate", true)) ? "Vibration Enabled" : "Vibration Disabled");

        analytics.setUserProperty("app_set_volume", String.valueOf(savedPreferences.getInt("alarm_vol_sett", 7)));
        // Only whether a ringtone URI is stored is reported, never the URI itself.
        analytics.setUserProperty("ringtone", (savedPreferences.getString("alarm_uri", null) == null) ? "Default Ringtone" : "Custom Ringtone");
    }

    /**
     * Shows the existing snackbar and its layout only when one exists, snackbarShown is true and
     * the current destination is not track; otherwise it does nothing and leaves hiding to
     * hideSnackbar().
     */
    private void updateSnackbarVisibility() {
        if (snackbar != null) {
            if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() != R.id.nav_track) {
                // show snackbar only if not on the track screen and it should be shown
                if (snackbarShown) {
                    CoordinatorLayout layout = findViewById(R.id.snackbar_layout);
                    layout.setVisibility(View.VISIBLE);
                    snackbar.show();
                }
            }
        }
    }

    /**
     * Null intents are ignored; any exception from startActivity(), such as
     * ActivityNotFoundException, reaches the caller, which is how openPlayStoreReview() and
     * sendFeedbackEmail() detect a missing handler.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Shows a new fragment
     *
     * @param fragment the fragment which will be displayed
     * @param tag      the tag of the fragment
     */
    public void showFragment(Fragment fragment, String tag) {
        // The fragment is added over container_main with a fade and a tag but no back stack entry,
        // so back presses reach it only through the tag checks in onBackPressed(). Adding again
        // with the same tag stacks a second copy, and commit() throws if called after the state
        // was saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.add(R.id.container_main, fragment, tag);
        transaction.commit();
    }

    /**
     * Opens an email app with a feedback template containing app and device information
     */
    public void sendFeedbackEmail(String triggerReason) {
        //obtaining locale and relevant information
        Configuration config = Resources.getSystem().getConfiguration();
        // The system configuration's first locale is the device language, not the app locale
        // applied in onCreate(); the default Locale's language code follows it in the body.
        Locale appLocale = ConfigurationCompat.getLocales(config).get(0);

        // Getting feedback email
        String emailBody = ("\n\n");
        emailBody += "\n*************************";
        emailBody += "\nWrite your feedback above this line.\n";
        emailBody += "\nApp and Device Info:\n";
        emailBody += "\n App Version: 6.5.1 (115)";
        emailBody += "\n Android Version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        emailBody += "\n Device: " + Build.MANUFACTURER + " " + Build.DEVICE + " (" + Build.MODEL + ")";
        emailBody += "\n Device Language: " + appLocale.getDisplayName() + " - " + Locale.getDefault().getLanguage();

        if (ThemeUtils.isProModeEnabled(this))
            emailBody += "\n\nPro User: Yes!";

        // Battery optimization status exists only from API 23, so older devices omit that line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            emailBody += "\nIgnoring Battery Optimization: " + (powerManager.isIgnoringBatteryOptimizations(getPackageName()) ? "Yes" : "No");
        }

        emailBody += "\nShortcut Pinning Supported: " + (ShortcutManagerCompat.isRequestPinShortcutSupported(this) ? "Yes" : "No");

        // Sending the email
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // SENDTO with a bare mailto: URI limits the chooser to email apps; address, subject and
        // body travel as extras.
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_id)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Naplarm");
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        Bundle bundle = new Bundle();
        bundle.putString("trigger_reason", triggerReason);
        bundle.putString("email_type", "feedback");

        try {
            // success is set to 1 up front and overwritten with 0 when launching throws, for
            // example with no email app, in which case a dialog shows the address instead.
            bundle.putLong("success", 1);
            startActivitySafely(this, emailIntent);
        } catch (Exception e) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Feedback")
                    .setMessage("Please email us at support@sleepalarm.example")
                    .setPositiveButton("Okay", null)
                    .show();

            bundle.putLong("success", 0);
            LogUtils.logInfo(logTag, "No email client available glitch");
        }
        analytics.logEvent("send_email", bundle);
    }

    /**
     * Asks the foreground service to stop the alarm, as if stopped from the notification
     */
    public void stopAlarmFromNotification() {
        //sending intent to stop service
        Intent stopService = new Intent(this, NaplarmForegroundService.class);
        stopService.setAction("action_started_from_noti_to_stop");
        startService(stopService);
    }

    /**
     * The distance text is reset to the s3_9 placeholder first, so the track screen shows it until
     * the service broadcasts a real distance; the alarm ID travels as the alarm_id extra.
     */
    public void startAlarmService(int alarmID) {
        // resetting the formatted distance
        alarmReceiver.formattedDistance.setValue(getString(R.string.s3_9));

        //building intent to start service
        Intent startService = new Intent(this, NaplarmForegroundService.class);
        startService.setAction("action_start_service");
        startService.putExtra("alarm_id", alarmID);
        // From API 26 the service has to be started with startForegroundService(), and it must
        // then call startForeground() promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startService);
        } else {
            startService(startService);
        }
    }

    /**
     * Sends action_stop_alarm with the alarm ID through startService(); the distance text is reset
     * to the same placeholder as on start.
     */
    public void stopAlarmService(int alarmID) {
        // resetting the formatted distance
        alarmReceiver.formattedDistance.setValue(getString(R.string.s3_9));

        //building intent to stop service
        Intent stopService = new Intent(this, NaplarmForegroundService.class);
        stopService.setAction("action_stop_alarm");
        stopService.putExtra("alarm_id", alarmID);
        startService(stopService);
    }

    /**
     * Plays a circular reveal over the main container and switches to the track screen
     *
     * @param color   color of the reveal
     * @param centerX x coordinate of the reveal center
     * @param centerY y coordinate of the reveal center
     */
    public void revealAndShowTrackScreen(int color, int centerX, int centerY) {
        // A plain view the size of the container is added to its overlay, so it draws on top of
        // everything without joining the layout.
        ConstraintLayout containerMain = findViewById(R.id.container_main);
        ViewGroupOverlay overlay = containerMain.getOverlay();
        View revealView = new View(this);
        revealView.setId(View.generateViewId());
        revealView.setBottom(containerMain.getHeight());
        revealView.setRight(containerMain.getWidth());
        revealView.setBackgroundColor(color);
        overlay.add(revealView);

        // The end radius is the container's diagonal, e.g. 1080 by 1920 px gives about 2203,
        // enough to cover the whole container from any centre inside it.
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, 0f,
                (float) Math.sqrt(Math.pow(containerMain.getHeight(), 2) + Math.pow(containerMain.getWidth(), 2)));
        revealAnimator.setDuration(1000);
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });

        Animator fadeAnimator = ObjectAnimator.ofFloat(revealView, View.ALPHA, 0f);
        fadeAnimator.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        // The 1000 ms reveal runs first, then a 500 ms fade to transparent; the overlay view is
        // removed only when the whole set ends. Navigation starts at once, so the track screen
        // loads beneath the animation.
        animatorSet.play(revealAnimator).before(fadeAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.remove(revealView);
            }
        });
        animatorSet.start();

        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.action_global_nav_track);
    }

    /**
     * @param alarm alarm for which a dynamic shortcut is created
     */
    public void createShortcut(Alarm alarm) {
        // Builds a dynamic launcher shortcut whose ID is the alarm ID as a string; adding one with
        // an ID that already exists updates it instead of adding a second.
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        analytics.logEvent("create_shortcut", null);

        String shortLabel = alarm.getName();
        // Unnamed alarms are labelled with s3_6 followed by the ID, e.g. ID 12 gives the s3_6 text
        // with 12 appended.
        if (shortLabel.equals(""))
            shortLabel = getString(R.string.s3_6) + alarm.getId();

        // generate colors
        int distance = (int) alarm.getRadius();
        // Initialize a new Random instance
        Random rnd = new Random();
        int[] colors = getResources().getIntArray(R.array.shortcut_colors);
        // A random colour from shortcut_colors on each call, so the icon colour can change between
        // creating and updating.
        int colour = colors[rnd.nextInt(colors.length)];

        String formattedDistance;
        if (!DistanceUtils.usesImperialUnits(this)) {
            formattedDistance = DistanceUtils.formatDistanceMetric(distance, this);
        } else {
            formattedDistance = DistanceUtils.formatDistanceImperial(distance);
        }


        // A round icon showing the formatted radius, converted to a bitmap below because the
        // shortcut takes an Icon built from one.
        TextDrawable shortcutIcon = TextDrawable.builder()
                .beginConfig()
                .fontSize(27)
                .bold()
                .endConfig()
                .buildRound(formattedDistance, colour);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts a fresh task with this activity as its root, so
        // onCreate() handles the fromShortcut action.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("fromShortcut");
        intent.putExtra("shortcutID", alarm.getId());
        Bitmap bitmap = drawableToBitmap(shortcutIcon);

        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, String.valueOf(alarm.getId()))
                .setIntent(intent)
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setDisabledMessage("Invalid")
                .setIcon(Icon.createWithBitmap(bitmap))
                .build();

        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }

    /**
     * Rebuilds the same shortcut as createShortcut() and passes it to updateShortcuts(), which
     * changes only shortcuts that already exist with that ID.
     */
    public void updateShortcut(Alarm alarm) {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        String shortLabel = alarm.getName();
        if (shortLabel.equals(""))
            shortLabel = getString(R.string.s3_6) + alarm.getId();

        // generate colors
        int distance = (int) alarm.getRadius();
        // Initialize a new Random instance
        Random rnd = new Random();
        int[] colors = getResources().getIntArray(R.array.shortcut_colors);
        int colour = colors[rnd.nextInt(colors.length)];

        String formattedDistance;
        if (!DistanceUtils.usesImperialUnits(this)) {
            formattedDistance = DistanceUtils.formatDistanceMetric(distance, this);
        } else {
            formattedDistance = DistanceUtils.formatDistanceImperial(distance);
        }

        TextDrawable shortcutIcon = TextDrawable.builder()
                .beginConfig()
                .fontSize(27)
                .bold()
                .endConfig()
                .buildRound(formattedDistance, colour);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("fromShortcut");
        intent.putExtra("shortcutID", alarm.getId());
        Bitmap bitmap = drawableToBitmap(shortcutIcon);

        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, String.valueOf(alarm.getId()))
                .setIntent(intent)
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setDisabledMessage("Invalid")
                .setIcon(Icon.createWithBitmap(bitmap))
                .build();

        shortcutManager.updateShortcuts(Collections.singletonList(shortcut));
    }

    /**
     * @param alarm alarm which will be pinned as shortcut
     */
    public void pinShortcut(Alarm alarm) {
        // Asks the launcher to pin the shortcut when it supports pinning; otherwise a toast with
        // s14_13 is shown.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            LogUtils.logInfo(logTag, "Pinning is supported - and happening now.");
            String shortLabel = alarm.getName();
            if (shortLabel.equals(""))
                shortLabel = getString(R.string.s3_6) + alarm.getId();

            // generate colors
            int distance = (int) alarm.getRadius();
            int[] colors = getResources().getIntArray(R.array.shortcut_colors);
            // The colour comes from the ID modulo the palette size, so a pinned icon gets the same
            // colour each time; e.g. ID 7 with 5 colours picks index 2.
            int colour = colors[alarm.getId() % colors.length];

            String formattedDistance;
            if (!DistanceUtils.usesImperialUnits(this)) {
                formattedDistance = DistanceUtils.formatDistanceMetric(distance, this);
            } else {
                formattedDistance = DistanceUtils.formatDistanceImperial(distance);
            }

            TextDrawable shortcutIcon = TextDrawable.builder()
                    .beginConfig()
                    .fontSize(27)
                    .bold()
                    .endConfig()
                    .buildRound(formattedDistance, colour);

            // Pinned shortcuts launch SplashActivity instead of this activity, carrying the same
            // action and shortcutID extra.
            Intent pinnedShortcutCallbackIntent =
                    new Intent(getApplicationContext(), SplashActivity.class);
            pinnedShortcutCallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pinnedShortcutCallbackIntent.setAction("fromShortcut");
            pinnedShortcutCallbackIntent.putExtra("shortcutID", alarm.getId());

            Bitmap bitmap = drawableToBitmap(shortcutIcon);

            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, String.valueOf(alarm.getId()))
                    .setIntent(pinnedShortcutCallbackIntent)
                    .setIcon(IconCompat.createWithBitmap(bitmap))
                    .setShortLabel(shortLabel)
                    .setLongLabel(shortLabel)
                    .setDisabledMessage(getString(R.string.s14_12))
                    .setAlwaysBadged()
                    .build();

            // No callback is passed, so nothing here learns whether the user accepted the pin.
            ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);

            // on Android 7.1 and below show a snackbar whose action closes the activity
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                // Shown for 8 seconds; its action finishes this activity.
                Snackbar.make(
                        findViewById(android.R.id.content),
                        getString(R.string.s15_8),
                        8000).setAction(getString(R.string.s15_9), this::onDismissClick).show();
            }

        } else {
            LogUtils.logInfo(logTag, "Pinning is not supported.");
            Toast.makeText(this, getString(R.string.s14_13), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param id ID of the shortcut to be removed
     */
    public void removeShortcut(int id) {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // IDs match those from createShortcut(), the alarm ID as a string; removing a dynamic
        // shortcut leaves any pinned copy in place.
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(String.valueOf(id)));
    }

    /**
     * @param id ID of the shortcut to be disabled
     */
    public void disableShortcut(int id) {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        // Disabled shortcuts stay visible but show s14_12 when tapped.
        shortcutManager.disableShortcuts(Collections.singletonList(String.valueOf(id)),
                getString(R.string.s14_12));
    }

    private void onDismissClick(final View view) {
        finish();
    }

    void loadBannerAd() {
        // Each call makes a new banner view that replaces any previous one in the container; this
        // activity listens for its display and load failure to swap it with the house banner.
        MaxAdView adView = new MaxAdView(getString(R.string.app_lovin_banner_ad_id), this);
        adView.setId(View.generateViewId());
        adView.setListener(this);

        // The adaptive banner height is given in dp and converted to pixels for the layout params;
        // the width matches the parent.
        int heightPx = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        adView.setLayoutParams(layoutParams);

        adView.setExtraParameter("adaptive_banner", "true");
        adView.setLocalExtraParameter("adaptive_banner_width", 400);
        adView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

        // Remove any old ads
        adContainer.removeAllViews();

        // Add banner ad
        adContainer.addView(adView);
        adView.loadAd();
    }

    void loadInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(getString(R.string.app_lovin_interstitial_id), this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    /*************
     * INTERNAL CLASSES
     *************/

    /**
     * Handling broadcasted information received from the foreground service
     */
    private class AlarmUpdateReceiver extends BroadcastReceiver {
        /**
         * The four values are raw MutableLiveData, so observers must cast what they read;
         * setValue() is called on the main thread, where LocalBroadcastManager delivers
         * broadcasts.
         */
        private final MutableLiveData alarmIds = new MutableLiveData<>();
        private final MutableLiveData distances = new MutableLiveData<>();
        private final MutableLiveData location = new MutableLiveData<>();
        private final MutableLiveData formattedDistance = new MutableLiveData<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logVerbose(instanceLogTag, "in onReceive");
            if (intent.getAction() != null) {
                LogUtils.logVerbose(instanceLogTag, "action not null");
                // Only action_broadcast is handled; location, distances and formatted distance are
                // replaced on every broadcast, null values included.
                if (intent.getAction().equals("action_broadcast")) {
                    LogUtils.logInfo(instanceLogTag, "\naction broadcast");
                    Location receivedLocation = intent.getParcelableExtra("extra_location");
                    ArrayList receivedAlarmIds = intent.getIntegerArrayListExtra("extra_alarm_id");
                    ArrayList receivedDistances = intent.getIntegerArrayListExtra("extra_distances");
                    String receivedFormattedDistance = intent.getStringExtra("extra_formatted_distance");

                    LogUtils.logInfo(instanceLogTag, "location-> old:" + location.getValue() + " new: " + receivedLocation);
                    LogUtils.logInfo(instanceLogTag, "formatted distance-> old:" + formattedDistance.getValue() + " new: " + receivedFormattedDistance);
                    LogUtils.logInfo(instanceLogTag, "received IDs-> old:" + alarmIds.getValue() + " new: " + receivedAlarmIds);
                    LogUtils.logInfo(instanceLogTag, "distances -> old:" + distances.getValue() + " new: " + receivedDistances);

                    location.setValue(receivedLocation);
                    formattedDistance.setValue(receivedFormattedDistance);
                    distances.setValue(receivedDistances);

                    LogUtils.logVerbose(instanceLogTag, "in onReceive with all intents proper");
                    if (receivedAlarmIds != null) {
                        LogUtils.logVerbose(instanceLogTag, "receivedIds not null");
                        LogUtils.logVerbose(instanceLogTag, "Received IDs" + receivedAlarmIds + " CurrentIDs" + alarmIds.getValue());

                        // The ID list is set only when it differs by equals(), so ID observers are
                        // not woken for every location update; a null list always clears it.
                        if (!receivedAlarmIds.equals(alarmIds.getValue())) {
                            alarmIds.setValue(receivedAlarmIds);
                            LogUtils.logVerbose(instanceLogTag, "new values set");
                        }
                    } else {
                        LogUtils.logVerbose(instanceLogTag, "received Ids is null - setting value null");
                        alarmIds.setValue(null);
                    }
                }
            }
        }

        public LiveData getAlarmIds() {
            return alarmIds;
        }

        public LiveData getDistances() {
            return distances;
        }

        public LiveData getFormattedDistance() {
            return formattedDistance;
        }

        public LiveData getLocation() {
            return location;
        }
    }

    /**
     * Refusing swipe dismissal keeps the missed-alarm snackbar on screen until the list empties.
     */
    class SnackbarSwipeBehavior extends BaseTransientBottomBar.Behavior {

        @Override
        public boolean canSwipeDismissView(View child) {
            return false;
        }
    }

    // Members the older screens call
    private long mRowID;
    /**
     * Opened on first use by getDatabase() and reused afterwards.
     */
    private android.database.sqlite.SQLiteDatabase naplarmDatabase;

    public android.database.sqlite.SQLiteDatabase getDatabase() {
        if (naplarmDatabase == null)
            naplarmDatabase = new yash.naplarmuno.Storage.NaplarmDbHelper(this).getWritableDatabase();
        return naplarmDatabase;
    }

    public long getmRowID() {
        return mRowID;
    }

    public void setmRowID(long rowID) {
        mRowID = rowID;
    }

    /**
     * Inserts a row into the legacy table; the new row becomes the current one.
     */
    public void InsetDataInTable(android.content.ContentValues values) {
        // insert() returns the new row ID, or -1 on failure, and either value becomes the current
        // row.
        mRowID = getDatabase().insert("naplarms", null, values);
    }

    public void UpdateDataInTable(android.content.ContentValues values, String whereClause, String[] whereArgs) {
        getDatabase().update("naplarms", values, whereClause, whereArgs);
    }

    /**
     * Stores the current legacy row as an alarm, starts it and opens the track screen.
     */
    public void showASFrag() {
        // Reads the current row by ID, copies name, position, radius and description into a new
        // Alarm, stores it through the Room DAO and starts the service with the returned ID cast
        // to int. getColumnIndexOrThrow() throws if a column is missing, and the track screen
        // opens even when no row matched.
        android.database.Cursor cursor = getDatabase().query("naplarms", null, "_id = ?",
                new String[]{String.valueOf(mRowID)}, null, null, null);
        if (cursor.moveToFirst()) {
            Alarm alarm = new Alarm();
            alarm.setName(cursor.getString(cursor.getColumnIndexOrThrow("naplarm_name")));
            alarm.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            alarm.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            alarm.setRadius(cursor.getDouble(cursor.getColumnIndexOrThrow("radius")));
            alarm.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            startAlarmService((int) yash.naplarmuno.database.AlarmRoomDatabase.getInstance(this).alarmDao().insert(alarm));
        }
        cursor.close();
        navController.navigate(R.id.action_global_nav_track);
    }

    public void showCAFrag() {
        navController.navigate(R.id.action_global_nav_create);
    }

    public void showSDFrag() {
        navController.navigate(R.id.action_global_nav_settings);
    }

    public void showNAFrag() {
        navController.navigate(R.id.action_global_nav_mynaplarms);
    }

    public void showEAFrag() {
        Bundle bundle = new Bundle();
        // Loads the alarm whose ID is the current row ID cast to int and passes it to the edit
        // screen under the key alarm.
        bundle.putSerializable("alarm", yash.naplarmuno.database.AlarmRoomDatabase.getInstance(this).alarmDao().getById((int) mRowID));
        navController.navigate(R.id.nav_edit, bundle);
    }

    public void showGPFrag() {
        showFragment(new GoProDialog(), "GP");
    }

    public void showSmartGPSFrag() {
        showFragment(new SmartGpsDialog(), "SGPS");
    }

    public void showAlarmDialog() {
        showFragment(new yash.naplarmuno.Foundation.AlarmDialog(), "AD");
    }

    public void addShortcut(long id) {
        // The ID is cast to int before the lookup; createShortcut() then reads the alarm's name,
        // ID and radius.
        createShortcut(yash.naplarmuno.database.AlarmRoomDatabase.getInstance(this).alarmDao().getById((int) id));
    }

    public void makeStatusBarTransparent(boolean transparent) {
        getWindow().setStatusBarColor(transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, R.color.m2_colorPrimary));
    }

    public void hideActionBar() {
        // Hides the toolbar without touching the drawer lock; the next destination change shows it
        // again and unlocks the drawer.
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Makes the main toolbar the action bar again after a screen installed its own.
     */
    public void showActionBar() {
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
    }

    public void setMainToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackNavigationVisible(boolean visible) {
        // Relies on setSupportActionBar() having run, so getSupportActionBar() returns the bar
        // backed by the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }

    public void setDrawerLocked(boolean shouldLock) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(
                shouldLock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void changeNavDrawerCheckedItem(int id) {
        // NavigationUI checks the drawer item of the current destination.
    }

    public void makeHamburgerWhite(boolean white) {
        // The drawer icon takes its colour from the theme.
    }

    public void disableNavMenuButtons() {
        // Several alarms can run at once, so the drawer stays usable while one is tracked.
    }

    /**
     * Has no body, matching disableNavMenuButtons(), which leaves the drawer usable.
     */
    public void enableNavMenuButtons() {
    }
}
