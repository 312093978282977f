/*
 * Settings screen that loads alarm and app preferences from the private "naplarm_file" store into
 * widgets and writes user changes back. These cover the alarm ringtone, two spinner choices, alarm
 * volume, vibration, notification color, picture-in-picture, smart GPS and the app language.
 * onViewCreated sets each widget from the store and attaches a listener that saves through one
 * shared editor. Choosing a ringtone first checks the media read permission, requests it through a
 * launcher if needed, and then opens the system ringtone picker, whose result is saved and shown.
 * Moving the volume slider plays a five-second preview at the matching music-stream volume, using
 * player, timer, focus and saved-volume fields that onPause also uses to stop a running preview.
 */
package yash.naplarmuno.alarmui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.dialogs.GoProDialog;
import app.dialogs.SmartGpsDialog;
import app.dialogs.TranslationDialog;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

public class SettingsFragment extends Fragment {
    public static final String logTag = SettingsFragment.class.getSimpleName() + "Logs";
    /**
     * Music-stream manager fetched in onViewCreated; the slider listener, the preview timer and
     * onPause all call it.
     */
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Music volume read once in onViewCreated, before any preview changes it; the timer's onFinish
     * and onPause set the stream back to this value.
     */
    private int originalVolume;
    /**
     * Preview player; stays non-null from a slider change until the timer's onFinish nulls it,
     * which is how onPause and the next change know there is something to release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Ends a preview after five seconds; a new one is built with each new player and cancelled
     * when the slider moves again.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set in onCreate only when a context exists; the listeners below call it directly, so they
     * depend on onCreate having run with a context.
     */
    private FirebaseAnalytics analytics;
    private TextView ringtoneNameText;
    /**
     * Kept as a field so onResume can re-sync it; null until onViewCreated assigns it, which
     * onResume checks.
     */
    private Spinner languageSpinner;
    /**
     * Registered during field initialization, because the Activity Result API needs launchers
     * registered before the fragment is started; results go to onRingtonePicked.
     */
    final ActivityResultLauncher ringtonePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onRingtonePicked);

    /**
     * Saves the picked URI as a string under alarm_uri, the key that launchRingtonePicker,
     * onViewCreated and the volume preview all read, then shows the ringtone's title. A cancelled
     * pick leaves the stored value as it was.
     */
    private void onRingtonePicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            Intent data = result.getData();
            SharedPreferences.Editor editor = getContext().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();
            //This URI is dynamic
            Uri alarmUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            editor.putString("alarm_uri", String.valueOf(alarmUri));
            editor.apply();
            // Only the URI is persisted; the title shown is looked up from the ringtone each time.
            Ringtone r = RingtoneManager.getRingtone(getContext(), alarmUri);
            if (r != null) ringtoneNameText.setText(r.getTitle(getContext()
            ));
        }
    }

    /**
     * Requests the one media-read permission that onRingtoneClick picks by SDK level; the grant
     * result arrives in onPermissionResult.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onPermissionResult
    );

    /**
     * On grant the picker opens at once, so the tap that asked for permission still ends in the
     * picker.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            launchRingtonePicker();
        } else {
            Toast.makeText(getContext(), "\u26A0 storage permission is essential to proceed.", Toast.LENGTH_LONG).show();

            // shouldShowRequestPermissionRationale exists only from API 23, where runtime
            // permission prompts begin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean showRationale = shouldShowRequestPermissionRationale(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE
                );
                // A false rationale flag right after a denial means the system will not show the
                // prompt again, so the app's details page in system settings is opened, where the
                // permission can be switched on by hand.
                if (!showRationale) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The details page is addressed by the package name in a package: URI.
                    intent.setData(Uri.fromParts("package", "yash.naplarmuno", null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityFromFragment(this, intent);
                }
            }
        }
    }

    /**
     * Logs why the translation dialog opened and asks MainActivity to show it under the tag TF;
     * nothing happens while the fragment is detached.
     */
    private void onImproveTranslationClick(View view) {
        if (getActivity() != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("trigger_reason", "Click 'improve translation' in settings");
            analytics.logEvent("translate_dialog_shown", bundle);
            ((MainActivity) getActivity()).showFragment(new TranslationDialog(), "TF");
        }
    }

    /**
     * Picks the permission the same way as hasStoragePermission: READ_MEDIA_AUDIO on Android 13
     * and later, READ_EXTERNAL_STORAGE before it.
     */
    private void onRingtoneClick(View view) {
        if (hasStoragePermission()) {
            launchRingtonePicker();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(Manifest.permission.READ_MEDIA_AUDIO);
            } else {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Stores the switch state under alarm_vibrate, which onViewCreated reads with a default of
     * true.
     */
    private static void saveVibrateSetting(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked) {
        editor.putBoolean("alarm_vibrate", isChecked);
        editor.apply();
    }

    /**
     * Maps the checked button to the stored noti_color value: first 0, second 1, third 2 only in
     * pro mode. Without pro the purchase dialog is shown and the first button is checked, which
     * re-enters this method and stores 0; the outer call then stores its own theme, still 0.
     * Example: tapping the third button without pro writes 0 twice.
     */
    private void onNotiColorChanged(SharedPreferences.Editor editor, RadioGroup group, int checkedId) {
        int theme = 0;
        switch (checkedId) {
            case R.id.settings_radio1:
                theme = 0;
                break;
            case R.id.settings_radio2:
                theme = 1;
                break;
            case R.id.settings_radio3:
                if (ThemeUtils.isProModeEnabled(getContext())) {
                    theme = 2;
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putString("trigger_reason", "Shadow theme notification radio button");
                    analytics.logEvent("purchase_screen_shown", bundle);
                    ((MainActivity) getActivity()).showFragment(new GoProDialog(), "GP");
                    group.check(R.id.settings_radio1);
                }
                break;
        }
        editor.putInt("noti_color", theme);
        editor.apply();
    }

    /**
     * In pro mode either state is saved under pip_enabled. Without pro, unchecking is ignored and
     * checking shows the purchase dialog.
     */
    private void onPipToggled(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked) {
        if (ThemeUtils.isProModeEnabled(getContext())) {
            editor.putBoolean("pip_enabled", isChecked);
            editor.apply();
        } else if (isChecked) {
            final Bundle bundle = new Bundle();
            bundle.putString("trigger_reason", "Enable PIP");
            analytics.logEvent("purchase_screen_shown", bundle);
            ((MainActivity) getActivity()).showFragment(new GoProDialog(), "GP");
            // Unchecking re-enters this listener with false, which does nothing. Nothing is saved
            // for users without pro.
            buttonView.setChecked(false);
        }
    }

    /**
     * Every toggle is logged as select_content with item smartGPS and saved under smart_gps;
     * unlike PIP, no pro check applies.
     */
    private void onSmartGpsToggled(SharedPreferences.Editor editor, CompoundButton buttonView, boolean isChecked) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "smartGPS");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, isChecked ? "enabled" : "disabled");
        analytics.logEvent("select_content", bundle);

        LogUtils.logVerbose(logTag, isChecked ? "enabled" : "disabled");
        editor.putBoolean("smart_gps", isChecked);
        editor.apply();
    }

    /**
     * Opens the system list of battery optimization exemptions; the row that calls this is shown
     * only on API 23 and later, where that settings action exists.
     */
    private void onBatteryOptimizationClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivityFromContext(getActivity(), intent);
    }

    /**
     * Checks the same permission that onRingtoneClick requests, so once the launcher reports a
     * grant this returns true on later taps.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(
                getContext(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Preselects the current alarm in the picker: the stored URI if there is one, else the
     * device's default alarm tone, else the generic default-alarm setting URI, with a Crashlytics
     * breadcrumb when that last fallback is used. Silent is hidden, Default is offered, and the
     * result returns to onRingtonePicked.
     */
    private void launchRingtonePicker() {
        String previousAlarm = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).getString("alarm_uri", null);
        Uri usedAlarmUri = null;

        if (previousAlarm == null) {
            //this means no preference has been set yet
            usedAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
            if (usedAlarmUri == null) {
                usedAlarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                FirebaseCrashlytics.getInstance().log("Had to set using default variable location.");
            }
        } else {
            usedAlarmUri = Uri.parse(previousAlarm);
        }
        Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select alarm ringtone");
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, usedAlarmUri);
        ringtonePickerLauncher.launch(ringtonePickerIntent);
    }


    /**
     * Creates the analytics instance before the view exists, so the listeners attached in
     * onViewCreated can log.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_layout, container, false);
    }

    /**
     * A preview may still be playing when the screen is left. Its player is released here, focus
     * is released and the user's music volume comes back.
     */
    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Abandons focus through the same API the slider used to request it: the stored
            // request object on API 26 and later, the null-listener form before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
        super.onPause();

    }

    /**
     * Logs a screen view each time the screen becomes visible. On Android 13 and later it also
     * reselects the spinner entry for the app locale, because there the per-app language can also
     * be changed from system settings while this screen is paused. Position 0 stands for following
     * the system.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (analytics != null) {
            //Analytics: screen name
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Settings");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");

            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && getView() != null && languageSpinner != null) {
            if (!AppCompatDelegate.getApplicationLocales().isEmpty()) {
                for (int i = 0; i < AppUtils.LANGUAGE_CODES.length; i++) {
                    // Only the first app locale's language code is compared, so region parts are
                    // ignored; the loop stops at the first match and leaves the selection
                    // unchanged if none matches.
                    if (AppUtils.LANGUAGE_CODES[i].equals(AppCompatDelegate.getApplicationLocales().get(0).getLanguage())) {
                        languageSpinner.setSelection(i);
                        break;
                    }
                }
            } else {
                //it could also be default
                languageSpinner.setSelection(0);
            }
        }
    }

    /**
     * Each widget is set from sp before its listener is attached, except the notification radio
     * group; all listeners share one editor and apply after each write.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every setting on this screen lives in this private store under its own key.
        SharedPreferences sp = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        ringtoneNameText = (TextView) view.findViewById(R.id.tv_ringtone_name);
        Uri alarmUri;
        String prevRingtone = sp.getString("alarm_uri", null);

        if (prevRingtone == null) {
            //this means no preferences has been set yet
            alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
            if (alarmUri == null) {
                FirebaseCrashlytics.getInstance().log("Had to set using default variable location.");
                alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            }

        } else {
            //preference exists
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO) : ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                // Reached when a URI is stored but the media read permission is missing: the label
                // falls back to the default alarm, and the key is cleared because putString with
                // null removes it, so later reads take the no-preference path.
                LogUtils.logInfo(logTag, "Permission Not Granted for Ringtone");
                alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
                if (alarmUri == null) {
                    FirebaseCrashlytics.getInstance().log("Had to set using default variable location.");
                    alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }
                SharedPreferences.Editor editorAlarmUri = sp.edit();
                editorAlarmUri.putString("alarm_uri", null);
                editorAlarmUri.apply();

            } else {
                //permission granted
                alarmUri = Uri.parse(prevRingtone);

            }
        }


        Ringtone r = RingtoneManager.getRingtone(getContext(), alarmUri);
        // getRingtone returns null for a URI it can't resolve; the label then keeps its text.
        if (r != null) ringtoneNameText.setText(r.getTitle(getContext()));
        LinearLayout ringtoneLayout = view.findViewById(R.id.alarmtone_select);
        // Tapping the row runs the permission check before the picker can open.
        ringtoneLayout.setOnClickListener(v -> onRingtoneClick(v));

//        -----------------------AUDIO SPINNER HANDLING-------------------------------
        Spinner spinner_audio = (Spinner) view.findViewById(R.id.settings_audio_spinner);
        // Two entries, so alarm_ring_sett_pos holds 0 or 1, and this list order fixes what each
        // stored position means.
        List<String> spinnerArray_audio = new ArrayList<String>();
        spinnerArray_audio.add(getString(R.string.s5_14));
        spinnerArray_audio.add(getString(R.string.s5_15));
        ArrayAdapter<String> adapter_audio = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_layout, spinnerArray_audio);
        adapter_audio.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_audio.setAdapter(adapter_audio);

        //Setting what the default should be
        int previousSelection = sp.getInt("alarm_ring_sett_pos", 0);
        // The selection is set before the listener is attached; a Spinner still reports its
        // current selection once laid out, which only rewrites the same position.
        spinner_audio.setSelection(previousSelection);
        spinner_audio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putInt("alarm_ring_sett_pos", position);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
//        --------------------UI UNITS HANDLING----------------------------------
        Spinner spinner_units = (Spinner) view.findViewById(R.id.settings_units_spinner);
        List<String> spinnerArray_units = new ArrayList<String>();
        spinnerArray_units.add(getString(R.string.s5_3));
        spinnerArray_units.add(getString(R.string.s5_4));
        ArrayAdapter<String> adapter_units = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_layout, spinnerArray_units);
        adapter_units.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_units.setAdapter(adapter_units);

        //setting default
        spinner_units.setSelection(sp.getInt("alarm_units", 0));
        // Position 0 is logged as metric and any other as imperial; alarm_units stores the raw
        // position.
        spinner_units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Bundle bundle = new Bundle();
                bundle.putString("option_chosen", position == 0 ? "Metric System (m/km)" : "Imperial System (ft/mi)");
                bundle.putString("trigger_location", "Settings");
                analytics.logEvent("units_change", bundle);
                editor.putInt("alarm_units", position);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

//       --------------------VOLUME HANDLING CAPABILITY-----------
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.settings_volume_seekbar);
        // alarm_vol_sett defaults to 7 here and for the label below, so with nothing saved the
        // slider sits at 7 and shows 7/10. setProgress runs before the listener is attached, so
        // opening the screen plays no preview.
        seekBar.setProgress(sp.getInt("alarm_vol_sett", 7));
        TextView volNumText = (TextView) view.findViewById(R.id.tv_current_vol);

        int prevVol = sp.getInt("alarm_vol_sett", 7);
        // Zero shows the s5_20 string in the logo red color; any other value is shown as n/10 in
        // the title color.
        if (prevVol == 0) {
            volNumText.setText(getString(R.string.s5_20));
            volNumText.setTextColor(ContextCompat.getColor(getContext(), R.color.app_logo_red));
        } else {
            volNumText.setText(prevVol + "/10");
            volNumText.setTextColor(ContextCompat.getColor(getContext(), R.color.title_text_color));
        }

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Read once per view creation; the preview timer and onPause restore the music stream to
        // this value.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Each change saves the level and starts a new five-second preview at it, so dragging
        // restarts the preview at every step.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Releases the last player, which stops a running preview, before a new one
                // starts; release is valid in every state, unprepared too. Both fields are
                // assigned together further down, so the timer is set whenever the player is.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    countDownTimer.cancel();
                }

                // Scales progress to the device's music-stream range with integer division:
                // progress 7 with a stream maximum of 15 gives 7*15/10 = 105/10 = 10.
                int volume_level = progress * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
                // The activity's hardware volume keys then adjust the music stream the preview
                // uses.
                getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                int result;

                // On API 26 and later focus is requested through a builder-made request, kept in
                // audioFocusRequest so onPause and the timer can abandon that same request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build();
                    result = audioManager.requestAudioFocus(audioFocusRequest);

                } else {
                    result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                mediaPlayer = new MediaPlayer();
                // Media usage with the legacy music stream type routes playback to STREAM_MUSIC,
                // the stream whose volume was just set.
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                AudioAttributes attr = attrBuilder.build();
                mediaPlayer.setAudioAttributes(attr);

                Uri playUri;
                // The stored URI is read again on each change, so a ringtone picked after the view
                // opened is the one previewed; the fallback order matches launchRingtonePicker.
                String prevRingtone = sp.getString("alarm_uri", null);

                if (prevRingtone == null) {
                    //this means no preferences has been set yet
                    playUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
                    if (playUri == null) {
                        FirebaseCrashlytics.getInstance().log("Had to set using default variable location.");
                        playUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                    }

                    //that preference exists
                } else {
                    playUri = Uri.parse(prevRingtone);
                }

                // Runs five seconds in total; onTick is empty, so the one-second interval has no
                // visible effect.
                countDownTimer = new CountDownTimer(5000, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    // Restores the volume captured when the view was created and gives up audio
                    // focus. The player is nulled so onPause and the next change skip the release.
                    public void onFinish() {
                        mediaPlayer.release();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                            audioManager.abandonAudioFocusRequest(audioFocusRequest);
                        } else {
                            audioManager.abandonAudioFocus(null);
                        }

                        mediaPlayer = null;
                    }
                };

                // If focus is refused the player is never started and the timer never runs, so the
                // stream stays at the slider level until the next change or onPause releases the
                // player.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    try {
                        mediaPlayer.setDataSource(getContext(), playUri);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        countDownTimer.start();
                    } catch (IOException e) {
                        // A source that cannot be set or prepared plays nothing, and the timer is
                        // not started because its start comes after prepare.
                        e.printStackTrace();
                    }
                }

                // The label follows the same rule as at load time: zero gets the s5_20 string in
                // red, anything else n/10.
                if (progress == 0) {
                    volNumText.setText(getString(R.string.s5_20));
                    volNumText.setTextColor(ContextCompat.getColor(getContext(), R.color.app_logo_red));
                } else {
                    volNumText.setText(progress + "/10");
                    volNumText.setTextColor(ContextCompat.getColor(getContext(), R.color.title_text_color));
                }
                // Saved on every change, including each step of a drag.
                editor.putInt("alarm_vol_sett", progress);
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

//------------VIBRATE SWITCH HANDLING-------------------------
        SwitchMaterial vibrateRingtone = (SwitchMaterial) view.findViewById(R.id.settings_vibrate_switch);
        // Vibration counts as on when nothing has been saved.
        vibrateRingtone.setChecked(sp.getBoolean("alarm_vibrate", true));
        vibrateRingtone.setOnCheckedChangeListener((buttonView, isChecked) -> saveVibrateSetting(editor, buttonView, isChecked));

//---------NOTIFICATION COLOR HANDLING-------------------
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.settings_radio_group);
        // The listener is attached before the stored value is checked below, so restoring it runs
        // onNotiColorChanged and saves the value again; a stored 2 without pro mode shows the
        // purchase dialog and falls back to the first button.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onNotiColorChanged(editor, group, checkedId));

        // A stored value outside 0 to 2 leaves no button checked.
        switch (sp.getInt("noti_color", 0)) {
            case 0:
                radioGroup.check(R.id.settings_radio1);
                break;
            case 1:
                radioGroup.check(R.id.settings_radio2);
                break;
            case 2:
                radioGroup.check(R.id.settings_radio3);
                break;
        }

//----------PIP-----------------------------------------------

        ConstraintLayout pip_layout = view.findViewById(R.id.settings_pip_layout);
        // Picture-in-picture needs API 26, so below it the whole row is hidden and its switch gets
        // no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pip_layout.setVisibility(View.GONE);
        } else {
            pip_layout.setVisibility(View.VISIBLE);
            SwitchMaterial pipSwitch = (SwitchMaterial) view.findViewById(R.id.settings_pip_switch);
            pipSwitch.setChecked(sp.getBoolean("pip_enabled", false));
            pipSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPipToggled(editor, buttonView, isChecked));

        }

//----------SMART GPS--------------------------------------
        ImageView gpsInfoImg = view.findViewById(R.id.settings_smartgps_img);
        // The info icon only opens the smart GPS explanation dialog; the switch beside it is
        // handled separately.
        gpsInfoImg.setOnClickListener(v -> onSmartGpsImageClick(v));

        SwitchMaterial smartGpsSwitch = view.findViewById(R.id.settings_smartgps_switch);
        smartGpsSwitch.setChecked(sp.getBoolean("smart_gps", false));
        smartGpsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSmartGpsToggled(editor, buttonView, isChecked));

//----------BATTERY OPTIMISATIONS--------------------------
        LinearLayout battery_layout = view.findViewById(R.id.settings_battery_optimizations);
        // The battery optimization settings screen exists from API 23, so the row is hidden below
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            battery_layout.setVisibility(View.GONE);
        } else {
            battery_layout.setVisibility(View.VISIBLE);
            battery_layout.setOnClickListener(v -> onBatteryOptimizationClick(v));
        }

//-----------LANGUAGE SELECTION-------------------------------
        languageSpinner = (Spinner) view.findViewById(R.id.settings_language_spinner);
        // Taken from the system configuration rather than the app's, so it gives the phone's
        // language even when an app language is set.
        Locale currentLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        // The adapter shows names from getLanguageNames while positions index LANGUAGE_CODES, so
        // both must list languages in the same order.
        ArrayAdapter<String> adapter_lang = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_layout, AppUtils.getLanguageNames(getContext()));
        adapter_lang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter_lang);

        // Becomes true when the device language is one of LANGUAGE_CODES; otherwise the
        // translation prompt below is shown.
        boolean localeSupported = false;
        if (!AppCompatDelegate.getApplicationLocales().isEmpty()) {
            //language has been found
            //setting what language is currently in use
            for (int i = 0; i < AppUtils.LANGUAGE_CODES.length; i++) {
                // Compares only the first app locale's language code; unlike onResume the loop
                // does not break, because the same pass also looks for the device language.
                if (AppUtils.LANGUAGE_CODES[i].equals(AppCompatDelegate.getApplicationLocales().get(0).getLanguage())) {
                    languageSpinner.setSelection(i);
                }

                //checking if any language is matching the device for translate button
                if (AppUtils.LANGUAGE_CODES[i].equals(currentLocale.getLanguage())) {
                    localeSupported = true;
                }
            }
        } else {
            //no language has been found. make default the current language.
            languageSpinner.setSelection(0);
            for (String language : AppUtils.LANGUAGE_CODES) {
                //checking if any language is matching the device for translate button
                if (language.equals(currentLocale.getLanguage())) {
                    localeSupported = true;
                }
            }
        }

        // App language when the view was created, or null while following the system; choosing
        // that same language later changes nothing.
        final String initialLanguage;
        if (AppCompatDelegate.getApplicationLocales().isEmpty()) {
            initialLanguage = null;
        } else {
            initialLanguage = AppCompatDelegate.getApplicationLocales().get(0).getLanguage();
        }

        LogUtils.logInfo(logTag, "DeviceLocale:" + currentLocale.getLanguage() + " " + localeSupported);
        if (!localeSupported) {
            TextView translateUi = (TextView) view.findViewById(R.id.settings_translate_prompt);
            // The device language is named through getDisplayLanguage, which renders it in the
            // default locale.
            translateUi.setText("We're working on making Naplarm available in " + currentLocale.getDisplayLanguage() + ". Speed up the process by helping us translate!");
            translateUi.setVisibility(View.VISIBLE);
        }


        final boolean[] touched = {false}; //it has to be a pointer like this because a java-lambda function can not modify a local variable but can edit its value.
        languageSpinner.setOnTouchListener((v, event) -> onLanguageSpinnerTouch(touched, v, event));

        // Acts only after a touch, which filters out the initial and programmatic selections;
        // clearing the flag makes the next selection without a touch count as programmatic again.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (touched[0]) {
                    //user changed the language
                    touched[0] = false;
                    //also setting the ui language accordingly
                    if (!AppUtils.LANGUAGE_CODES[position].equals(initialLanguage)) {
                        //a new language is picked
                        final Bundle bundle = new Bundle();
                        // With initialLanguage null and position 0 chosen,
                        // LANGUAGE_CODES[0].equals(null) is false, so this choice is also logged
                        // and applied.
                        bundle.putString("option_chosen", AppUtils.LANGUAGE_CODES[position]);
                        bundle.putString("trigger_location", "Settings");
                        analytics.logEvent("language_change", bundle);
                        // Position 0 sets an empty locale list so the system language applies; any
                        // other position sets that single language code as the app locale.
                        if (position == 0) {
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
                        } else {
                            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(AppUtils.LANGUAGE_CODES[position]));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        TextView improveTranslation = view.findViewById(R.id.settings_improve_translation);
        // The improve-translation link is wired whether or not the translation prompt is shown.
        improveTranslation.setOnClickListener(v -> onImproveTranslationClick(v));

    }

    /**
     * Casts the host to MainActivity, as the other dialog openers in this fragment do.
     */
    private void onSmartGpsImageClick(View v) {
        ((MainActivity) getActivity()).showFragment(new SmartGpsDialog(), "SGPS");
    }

    /**
     * Marks the next spinner selection as coming from the user; returning false leaves the touch
     * to the spinner, so its dropdown still opens.
     */
    private static boolean onLanguageSpinnerTouch(boolean[] touched, View v, MotionEvent event) {
        touched[0] = true;
        return false;
    }

    /**
     * Logs a fixed debug line through Logger, returns on a null intent, then starts the activity
     * from the given context; used here for the battery settings screen with the host activity.
     */
    public static void startActivityFromContext(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same as startActivityFromContext but starts through the fragment; used here to open the app
     * details settings page.
     */
    public static void startActivityFromFragment(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
