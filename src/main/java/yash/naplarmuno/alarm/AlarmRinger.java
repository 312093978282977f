/*
 * Plays and ends an alarm ring using only static state, so there is one ring at a time for the
 * whole process. start reads the ring settings from the "naplarm_file" preferences, raises the
 * chosen stream to the set level, requests transient audio focus, loops the tone and starts a
 * repeating vibration. stop undoes each of these in turn and restores the saved volume, then marks
 * the first finished alarm and logs how long it rang. start calls stop first, and stop does
 * nothing until a start has set isRunning.
 */
package yash.naplarmuno.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.util.LogUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

public abstract class AlarmRinger {

    private static final String logTag = AlarmRinger.class.getSimpleName() + "Logs";

    /**
     * With the repeat index of 0 used below, this loops 500 ms off and 500 ms on until
     * vibrator.cancel in stop.
     */
    private static final long[] VIBRATION_PATTERN = {500, 500};
    private static AudioFocusRequest focusRequest;

    /**
     * Stream volume read before start changes it; stop writes it back to the same stream.
     */
    private static int savedVolume;
    /**
     * 0 selects the music stream and any other value the alarm stream; stop reads it to know which
     * stream to restore.
     */
    private static int audioType;
    static private MediaPlayer mediaPlayer;
    static private Vibrator vibrator;
    static private AudioManager audioManager;
    /**
     * Guards stop, so a second stop, or a stop before any start, touches none of these fields.
     */
    private static boolean isRunning = false;
    private static long startTime;


    static void start(@NonNull Context context) {
        // .. stop anything that is already running
        stop(context);

        startTime = System.currentTimeMillis();
        LogUtils.logInfo(logTag, "Starting sound & vibrate");
        FirebaseCrashlytics.getInstance().log("Starting sound & vibrate");

        // .. load up our settings
        SharedPreferences prefs =
                context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // The level is on a 0 to 10 scale with a default of 7, and it is scaled to the stream's
        // own maximum below.
        audioType = prefs.getInt("alarm_ring_sett_pos", 0);
        int volume = prefs.getInt("alarm_vol_sett", 7);
        String uriString = prefs.getString("alarm_uri", null);
        Uri alarmUri;

        // .. if we have no chosen uri, use the default alarm sound
        if (uriString == null) {
            alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            if(alarmUri == null) {
                FirebaseCrashlytics.getInstance().log("Had to set using default variable location.");
                alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            }
            FirebaseCrashlytics.getInstance().log("Setting default Ringtone");
        } else {
            // .. otherwise attempt to parse it
            alarmUri = Uri.parse(uriString);
            FirebaseCrashlytics.getInstance().log("Custom ringtone");
        }

        LogUtils.logInfo(logTag, "Audio Type: " + audioType);
        LogUtils.logInfo(logTag, "Volume to be set: " + volume);

        mediaPlayer = new MediaPlayer();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeToBeSet;
        if (audioType == 0){
            FirebaseCrashlytics.getInstance().log("Audio Type : Music");
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer scaling: level 7 with a stream maximum of 15 gives 105/10 = 10, and level 1
            // with a maximum of 7 gives 0. A zero result leaves the volume and attributes unset
            // and skips playback below, so only vibration runs.
            volumeToBeSet = (volume*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/10;
            if(volumeToBeSet != 0){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToBeSet, 0);
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
                LogUtils.logInfo(logTag, "Initial Volume: " + volumeToBeSet);
            }
        } else {
            FirebaseCrashlytics.getInstance().log("Audio Type : Alarm");
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            volumeToBeSet = (volume*audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM))/10;
            if(volumeToBeSet != 0){
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volumeToBeSet, 0);
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                LogUtils.logInfo(logTag, "Initial Volume: " + volumeToBeSet);
            }
        }
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request object is kept in a field because abandonAudioFocusRequest in stop needs
            // that same object.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Request audio focus for playback
            result = audioManager.requestAudioFocus(null,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request transient focus.
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        // Sound plays only with transient focus granted and a non-zero volume. A custom tone
        // that can't be read falls back to the default alarm sound; if that fails too the ring
        // stays silent, but isRunning is still set below.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && volumeToBeSet != 0) {
            // .. set up the media player for playback
            try {
                mediaPlayer.setDataSource(context, alarmUri);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    // After a failed setDataSource or prepare, the player must be reset to its
                    // idle state before a new source can be set.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException defaultFailed) {
                    defaultFailed.printStackTrace();
                }
            }
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        boolean vibrationEnabled = prefs.getBoolean("alarm_vibrate", true);
        LogUtils.logInfo(logTag, "Vibrate enabled: " + vibrationEnabled);

        // Vibration does not depend on audio focus or volume, so it runs even when the sound was
        // skipped.
        if (vibrationEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                vibrator.vibrate(VIBRATION_PATTERN, 0);
            }
        }
        isRunning = true;
    }

    public static void stop(@NonNull Context context) {
        // .. only stops if sound & vibration are currently running
        if (isRunning) {
            LogUtils.logInfo(logTag, "Stopping sound & vibrate");
            // Cleared first so that a repeated call returns at the guard.
            isRunning = false;
            mediaPlayer.stop();
            // A released player cannot be reused; start builds a new one for each ring.
            mediaPlayer.release();
            vibrator.cancel();

            // abandon audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }

            if (audioType == 0){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            }

            SharedPreferences prefs = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The key moves from its "default" value to "completed" only once, and commit writes
            // it synchronously. Later stops leave it alone.
            String first_alarm = prefs.getString("completedFirstAlarm", "default");
            if(first_alarm.equals("default")){
                LogUtils.logInfo(logTag, "User completed first alarm.");
                editor.putString("completedFirstAlarm", "completed");
                editor.commit();
            }
            //Firebase Analytics
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            Bundle parameters = new Bundle();
            // Duration in milliseconds since the last start, sent with the "alarm_ring" event.
            parameters.putLong("duration", (System.currentTimeMillis() - startTime));
            analytics.logEvent("alarm_ring", parameters);
        }
    }
}
