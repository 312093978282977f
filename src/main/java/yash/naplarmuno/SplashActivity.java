/*
 * Routes each app launch: it applies the saved light/dark choice, then opens the tips screen for a
 * first-time user or the main screen otherwise, and closes itself with a fade. When the launch
 * comes from a shortcut, the shortcut ID and the "fromShortcut" action are copied onto the intent
 * for MainActivity.
 */
package yash.naplarmuno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.util.LogUtils;
import app.util.ThemeUtils;

import com.safedk.android.utils.Logger;

import yash.naplarmuno.screens.TipsActivity;

public class SplashActivity extends AppCompatActivity {

    public static final String logTag = SplashActivity.class.getSimpleName() + "Logs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences prefs = getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);

        //check theme choice and set the theme
        int themeChoice = ThemeUtils.getThemeChoice(this);

        // 0 forces light, 1 forces dark and 2 follows the system; any other value leaves the
        // current default night mode as it is. Setting it before super.onCreate means AppCompat
        // builds this activity in that mode.
        switch (themeChoice) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        super.onCreate(savedInstanceState);

        // A missing flag counts as first use, so a fresh install lands on the tips screen.
        boolean firstTime = prefs.getBoolean("new_firstTimeUser", true);
        if(firstTime){
            Intent intent = new Intent(this, TipsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivitySafely(this, intent);
        } else {
            Intent incomingIntent = getIntent();
            Intent intent = new Intent(this, MainActivity.class);
            if(incomingIntent.getAction() != null && incomingIntent.getAction().equals("fromShortcut")){
                int shortcutID = incomingIntent.getIntExtra("shortcutID", -1);
                // The ID may arrive as an int or a long extra. getIntExtra returns -1 when the
                // extra is a long, so a long 4 is then read and narrowed to 4.
                if(shortcutID == -1) {shortcutID = (int) incomingIntent.getLongExtra("shortcutID", -1);}
                LogUtils.logInfo(logTag, "shorcut ID:" + shortcutID);
                intent.putExtra("shortcutID", shortcutID);
                intent.setAction("fromShortcut");
                //removing this shortcut ID from the incoming intent
                incomingIntent.removeExtra("shortcutID");
            }
            startActivitySafely(this, intent);
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // come back here.
        finish();
    }

    // starts the activity, skipping a null intent
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
