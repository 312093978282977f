/*
 * Starts NaplarmForegroundService with the action "action_start_routine_service" when a routine's
 * broadcast arrives, passing on the routine id from the incoming intent. It then logs a
 * "routine_started" analytics event with an empty bundle.
 */
package yash.naplarmuno.routines

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import yash.naplarmuno.alarm.NaplarmForegroundService

class RoutineReceiver : BroadcastReceiver() {
    private val TAG = RoutineReceiver::class.simpleName
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onReceive(context: Context?, intent: Intent?) {
        // Start the Foreground Service
        val startServiceIntent = Intent(context, NaplarmForegroundService::class.java)
        startServiceIntent.action = "action_start_routine_service"
        // Gives -1 when the intent has no routine_id extra.
        val rid = intent?.getIntExtra("routine_id", -1)
        startServiceIntent.putExtra("routine_id", rid)
        context?.startService(startServiceIntent)

        firebaseAnalytics = Firebase.analytics
        val bundle = Bundle() // No need to log anything in this bundle
        firebaseAnalytics.logEvent("routine_started", bundle)
    }
}
