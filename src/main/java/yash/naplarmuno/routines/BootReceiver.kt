/*
 * Runs when the phone finishes booting, whether through the standard boot broadcast or the
 * quick-boot power-on action. It reads every stored routine from the Room database, and if at
 * least one enabled routine still needs to fire, it posts an ongoing notification that opens
 * MainActivity when tapped. An analytics event is then logged, even when notification permission
 * is missing.
 */
package yash.naplarmuno.routines

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.util.Calendar
import yash.naplarmuno.MainActivity
import yash.naplarmuno.R
import yash.naplarmuno.database.AlarmRoomDatabase

class BootReceiver : BroadcastReceiver() {
    /**
     * A fixed ID means a later boot replaces the earlier notice instead of adding a second one.
     */
    private val notificationId = 153

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored. The quick-boot action is
        // matched by its literal string because there is no Intent constant for it.
        if (
            intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != "android.intent.action.QUICKBOOT_POWERON"
        ) return
        val dao = AlarmRoomDatabase.getInstance(context).routineDao()

        // Enabled routines that are still upcoming or repeat must be re-enabled after a reboot
        var missedRoutine = false
        // Stops at the first enabled routine whose stored time is still ahead or whose days are
        // not all "0", meaning it repeats on some weekday. One match is enough to post the notice.
        for (routine in dao.getAllRoutines()) {
            if (!routine.isEnabled) continue
            // The clock is read again for each routine. For example, a one-off routine set five
            // minutes ahead counts as missed, while a one-off routine whose time passed an hour
            // ago does not.
            val nowMillis = Calendar.getInstance().timeInMillis
            if (nowMillis < routine.time || routine.days != "0000000") {
                missedRoutine = true
                break
            }
        }
        // Without a match, no notification is posted and no analytics event is logged.
        if (!missedRoutine) return

        val launchIntent = Intent(context, MainActivity::class.java)
        // Request code 0 with FLAG_IMMUTABLE; tapping the notice only launches MainActivity.
        val pendingIntentActivity = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing stops the user from swiping the notice away, and setAutoCancel removes it
        // once it is tapped.
        val builder = NotificationCompat.Builder(context, "channel_critical_alert")
            .setSmallIcon(R.drawable.ic_noti_icon)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentTitle("Action required after phone reboot")
            .setContentText("Tap to re-enable scheduled alarms")
            .setContentIntent(pendingIntentActivity)

        val notificationManager = NotificationManagerCompat.from(context)
        // If POST_NOTIFICATIONS has not been granted, nothing is shown, but the analytics event
        // below is still logged.
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationManager.notify(notificationId, builder.build())
        }
        Firebase.analytics.logEvent("active_routines_bootup_noti") {}
    }
}
