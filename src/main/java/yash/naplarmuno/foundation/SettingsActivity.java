/*
 * Alarm settings screen, shown as a fragment inside MainActivity, that reads and writes its
 * options in the "naplarm_file" shared preferences. onViewCreated fills each control from the
 * stored values and attaches listeners that write every change back through one shared editor,
 * calling apply() after each put. Choosing a tone first checks write-storage permission and
 * requests it when missing; the answer comes back through onRequestPermissionsResult. Once
 * permission is held, openRingtonePicker starts the system picker, and onActivityResult saves the
 * picked tone as "alarm_uri" and shows its title. The volume bar changes device audio streams as
 * well as the stored level, and the battery row opens the system battery-optimisation screens.
 */
package yash.naplarmuno.foundation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import app.util.ThemeUtils;

/**
 * A Fragment despite its name; onCreate casts getActivity() to MainActivity, so any other host
 * activity makes it throw ClassCastException.
 */
public class SettingsActivity extends Fragment {

    public static final String TAG = "SettingsActivity";

    CountDownTimer countDownTimer;
    MediaPlayer mediaPlayer;
    /**
     * Label with the chosen tone's title. onViewCreated assigns it, and onActivityResult writes to
     * it again, so a picker result is expected only while the view exists.
     */
    TextView ringtoneNameView;

    /**
     * Ties the picker started in openRingtonePicker to the result branch in onActivityResult; any
     * other request code skips that branch.
     */
    final int ringtoneRequestCode = 999;
    /**
     * Request code for the write-storage request; onRequestPermissionsResult acts only on this
     * value.
     */
    final int storageRequestCode = 728;

    FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.settings_layout, container, false);


    }

    @Override
    public void onDestroyView() {

        if(mediaPlayer != null){
            mediaPlayer.stop();
        }
        super.onDestroyView();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ringtoneRequestCode) {
            if (resultCode == Activity.RESULT_OK) {

                // Same file and key that onViewCreated and openRingtonePicker read, so the next
                // picker launch preselects this tone.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE).edit();

                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // String concatenation stores the URI's text form; a null URI would be stored as
                // the text "null" rather than removing the key.
                editor.putString("alarm_uri", uri + "");

                editor.apply();

                Ringtone ringtone = RingtoneManager.getRingtone(requireContext(), uri);
                // getRingtone returns null for a URI it can't resolve; the label then keeps its text.
                if (ringtone != null) ringtoneNameView.setText(ringtone.getTitle(requireContext()));


            }
        }


        // Every result, the ringtone one included, is also passed to super unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Handles only the storage request, and ignores a result with no entries, which is what an
        // interrupted request returns.
        if (requestCode == storageRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granted, so the picker the user originally tapped for opens straight away.
                openRingtonePicker();

            } else {

                // After a denial, a false rationale answer means the user chose not to be asked
                // again, so the toast points to system settings. Below API 23 the check is skipped
                // and the second message is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0]))
                    Toast.makeText(requireContext(), "Grant storage permission from settings.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(requireContext(), "\u26A0 storage permission is essential to proceed.", Toast.LENGTH_LONG).show();


            }

        }

    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // One editor is shared by every listener below; each listener puts a single value and
        // applies it at once, so changes persist one control at a time.
        SharedPreferences.Editor editor = sharedPrefs.edit();

        ringtoneNameView = view.findViewById(R.id.tv_ringtone_name);
        String prefUriStr = sharedPrefs.getString("alarm_uri", null);
        Uri uri;
        // With no stored tone, fall back to the system's default alarm URI; openRingtonePicker
        // repeats the same choice.
        if (prefUriStr == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            uri = Uri.parse(prefUriStr);
        }

        Ringtone tempRingtone = RingtoneManager.getRingtone(requireContext(), uri);
        // With no Ringtone for the URI, the label keeps the text from the layout.
        if (tempRingtone != null) ringtoneNameView.setText(tempRingtone.getTitle(requireContext()));


        Toolbar toolbar = (Toolbar) view.findViewById(R.id.settings_toolbar);
        // Title text and colour are set only from API 21; on earlier versions the toolbar keeps
        // its layout title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setTitle("          " + getString(R.string.s4_3) + "         ");
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }
        LinearLayout selectTone = view.findViewById(R.id.alarmtone_select);

        // Select alarm tone on click
        selectTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Storage permission is a precondition for the picker here. Below API 23 the else
                // branch requests nothing, so the tap then has no effect.
                if (hasStoragePermission()) {
                    //have permission open naplarm picker directly
                    openRingtonePicker();

                } else {

                    //ask permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Asked from this fragment, so the result comes to its onRequestPermissionsResult.
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                storageRequestCode);

                    }
                }
            }
        });


        // Alarm Ringer Settings Start ************************************************************************************************************************
        final Spinner alarmRingerSettingSpiner = view.findViewById(R.id.settings_audio_spinner);


        // The stored value is the list position, so the order of these adds defines what saved
        // values 0 and 1 mean; reordering them changes existing users' settings.
        List<String> alarmRingerSettingOptions = new ArrayList<String>();

        alarmRingerSettingOptions.add(getString(R.string.s5_14));
        alarmRingerSettingOptions.add(getString(R.string.s5_15));


        ArrayAdapter<String> ringerSettingArrayAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, alarmRingerSettingOptions);
        ringerSettingArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        alarmRingerSettingSpiner.setAdapter(ringerSettingArrayAdapter);

        // Default 0 selects the first option on first run. The spinner may still report this
        // initial selection to the listener once laid out, which only rewrites the same index.
        alarmRingerSettingSpiner.setSelection(sharedPrefs.getInt("alarm_ring_sett_pos", 0));

        alarmRingerSettingSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Stores the index rather than the label, so a saved value stays valid when the
                // app's language changes.
                editor.putInt("alarm_ring_sett_pos", position);
                editor.apply();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Alarm Ringer Settings End ************************************************************************************************************************


        // Alarm Units Start ************************************************************************************************************************
        final Spinner alarmUnitsSpinner = view.findViewById(R.id.settings_units_spinner);


        List<String> alarmUnitsOpts = new ArrayList<String>();

        alarmUnitsOpts.add(getString(R.string.s5_3));
        alarmUnitsOpts.add(getString(R.string.s5_4));


        ArrayAdapter<String> alarmUnitsArrayAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, alarmUnitsOpts);
        alarmUnitsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        alarmUnitsSpinner.setAdapter(alarmUnitsArrayAdapter);

        // Same "alarm_units" key as the units spinner on the last onboarding page in
        // PagerActivity, so both screens show and change one value.
        alarmUnitsSpinner.setSelection(sharedPrefs.getInt("alarm_units", 0));

        alarmUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                editor.putInt("alarm_units", position);
                editor.apply();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Alarm Units End   ************************************************************************************************************************


        // Volume button selection Start ************************************************************************************************************************
        final Spinner volbutton_spinner = view.findViewById(R.id.settings_volume_button_spinner);

        List<String> volSpinnerOptions = new ArrayList<String>();
        volSpinnerOptions.add(getString(R.string.s5_10));
        volSpinnerOptions.add(getString(R.string.s5_11));


        ArrayAdapter<String> volButtonArrayAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_item, volSpinnerOptions);
        volButtonArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        volbutton_spinner.setAdapter(volButtonArrayAdapter);

        // Key "vbutton_selection" holds 0 or 1, the index of the volume-button option; it defaults
        // to 0.
        volbutton_spinner.setSelection(sharedPrefs.getInt("vbutton_selection", 0));


        volbutton_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                editor.putInt("vbutton_selection", position);
                editor.apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Volume button selection END   ************************************************************************************************************************


        // set alarm device volume start *************************************************************************************************************

        SeekBar alarmDeviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.settings_volume_seekbar);

        // Volume is kept on a 0..10 scale with a default of 7; the label below reads the same key
        // again and shows it as n out of 10.
        int alarmDeviceVol = sharedPrefs.getInt("alarm_vol_sett", 7);
        alarmDeviceVolumeSeekBar.setProgress(alarmDeviceVol);


        final TextView current_alarm_vol_tv = view.findViewById(R.id.tv_current_vol);
        int currentVol = sharedPrefs.getInt("alarm_vol_sett", 7);

        // Zero shows the muted text in red; any other level shows "n/10", e.g. 7 gives "7/10".
        if (currentVol == 0) {
            current_alarm_vol_tv.setText(getString(R.string.s5_20));
            current_alarm_vol_tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_logo_red));
        } else {
            current_alarm_vol_tv.setText(currentVol + "/10");
            current_alarm_vol_tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.title_text_color));
        }


        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // This is read once when the view is created; the scaling below uses the stream's maximum.
        final int maxAudioRingerVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        alarmDeviceVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags change audio and preferences; setProgress from code reports
                // fromUser false and is ignored here.
                if (fromUser) {

                    // ADJUST_SAME changes no level; the call only passes the flags to the music
                    // stream.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);


                    // Zero mutes the music stream instead of setting a level; the ring stream's
                    // level is left as it was.
                    if (progress <= 0) {
                        current_alarm_vol_tv.setText(getString(R.string.s5_20));
                        current_alarm_vol_tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.app_logo_red));

                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_MUTE,
                                AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);


                    } else if (progress == 1) {
                        //unmute when coming back from zero

                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_UNMUTE,
                                AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        // Integer division sets the step. With a music maximum of 15, 15/10 is 1,
                        // so level 1 gives ring volume 1. With a maximum of 25 the step is 2, so
                        // level 1 gives 2. A maximum below 10 makes the step 0 for every level.
                        int selectedIncVolume = progress * (maxAudioRingerVol / 10);

                        // Flags 0 sets the ring level without showing volume UI or playing a
                        // sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, selectedIncVolume, 0);
                        current_alarm_vol_tv.setText(progress + "/10");
                        current_alarm_vol_tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.title_text_color));

                    } else {
                        // A tap can jump from zero straight past level one, so this unmutes too.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_UNMUTE,
                                AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        // Same scaling as level one: level 7 with a maximum of 15 gives 7, and
                        // level 10 gives 10, not 15.
                        int selectedIncVolume = progress * (maxAudioRingerVol / 10);

                        audioManager.setStreamVolume(AudioManager.STREAM_RING, selectedIncVolume, 0);
                        current_alarm_vol_tv.setText(progress + "/10");
                        current_alarm_vol_tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.title_text_color));
                    }

                    // Saved for every user change, including zero, so reopening the screen
                    // restores the muted label.
                    editor.putInt("alarm_vol_sett", progress);
                    editor.apply();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // set alarm device volume end ****************************************************************************************************
        /*----------------------------------------------------------------------------------------*
                 Vibrate settings
         -----------------------------------------------------------------------------------------*/
        Switch vibrate_switch = view.findViewById(R.id.settings_vibrate_switch);
        // Vibration is on when the key has never been written.
        boolean alarm_vibrate_pref = sharedPrefs.getBoolean("alarm_vibrate", true);
        vibrate_switch.setChecked(alarm_vibrate_pref);
        vibrate_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("alarm_vibrate", isChecked);
                editor.apply();


            }
        });

        /*---------------------------------------------------------------------------------------------------------------------*
                         SMART GPS Stts Start
         ---------------------------------------------------------------------------------------------------------------------*/
        ImageView understand_more_iv = view.findViewById(R.id.settings_smartgps_img);

        // With the icon theme on, the info image is swapped for the themed drawable; otherwise the
        // layout image stays.
        if (ThemeUtils.isIconThemeEnabled(requireContext())) {
            understand_more_iv.setImageDrawable(getResources().getDrawable(R.drawable.smartgps));
        }
        understand_more_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.s5_26));
                // Not cancelable, so back or an outside tap does not close it; only OK, whose
                // cancel() closes the dialog.
                alertDialogBuilder
                        .setCancelable(false)
                        .setMessage(getString(R.string.s6_9_text))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                // getDrawable with a Theme argument exists only from API 21, so older versions
                // show no icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.naplarm_splash, null));
                }


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();


            }
        });


        Switch smartGPSPrefSwitch = view.findViewById(R.id.settings_smartgps_switch);
        // Smart GPS is off when the key has never been written.
        boolean smart_gps_pref = sharedPrefs.getBoolean("smart_gps", false);


        smartGPSPrefSwitch.setChecked(smart_gps_pref);

        smartGPSPrefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("smart_gps", isChecked);
                editor.apply();

            }
        });
        /*---------------------------------------------------------------------------------------------------------------------*
                         SMART GPS Stts END
         ---------------------------------------------------------------------------------------------------------------------*/


        /*---------------------------------------------------------------------------------------------------------------------*
                       Battery optimisations Start
         ---------------------------------------------------------------------------------------------------------------------*/
        final LinearLayout battery_optimi = view.findViewById(R.id.settings_battery_optimizations);

        // Battery-optimisation exemptions exist only from API 23, so the row is hidden below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            battery_optimi.setVisibility(View.GONE);
        } else {
            battery_optimi.setVisibility(View.VISIBLE);
            battery_optimi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {
                        Intent intent = new Intent();
                        String packageName = requireContext().getPackageName();
                        PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
                        // Already exempt: open the general exemption list. Not yet exempt: ask
                        // directly for this package, which needs the "package:" URI as data.
                        if (pm != null && pm.isIgnoringBatteryOptimizations(packageName))
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        else {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                        }


                        // startActivity throws ActivityNotFoundException when no screen handles
                        // the action; the catch only logs it, so the tap then does nothing.
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.i("Settings fragment", "Battery optimisations: " + e.getLocalizedMessage());
                        e.printStackTrace();


                    }


                }
            });
        }

        /*---------------------------------------------------------------------------------------------------------------------*
                       Battery optimisations End
         ---------------------------------------------------------------------------------------------------------------------*/


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists. It hides MainActivity's main toolbar and shows its back
        // navigation for as long as this screen is open.
        setHasOptionsMenu(false);
        ((MainActivity) getActivity()).setMainToolbarVisible(false);

        ((MainActivity) getActivity()).setBackNavigationVisible(true);

    }

    public boolean hasStoragePermission() {

        // Below API 23 permissions are granted at install, so this normally returns true there
        // when the manifest declares the permission.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    public void openRingtonePicker() {

        // Reads the stored tone again so the picker opens with the current choice highlighted.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        String prefUriStr = sharedPrefs.getString("alarm_uri", null);
        Uri uri;
        if (prefUriStr == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            uri = Uri.parse(prefUriStr);
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select alarm ringtone");
        // No silent entry is offered, while the default-tone entry stays available.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

        // The result comes to this fragment's onActivityResult under ringtoneRequestCode.
        startActivityForResult(intent, ringtoneRequestCode);


    }

}
