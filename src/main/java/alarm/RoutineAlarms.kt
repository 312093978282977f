@file:JvmName("RoutineAlarms")

package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.NumberFormat
import java.util.Calendar
import alarm.db.Routine
import yash.naplarmuno.R
import yash.naplarmuno.alarm.NaplarmForegroundService
import yash.naplarmuno.routines.RoutineReceiver

/**
 * Returns the next occurrence of the given Routine.
 *
 * @param routine Routine to process occurrence time for.
 * @return next Routine occurrence time in milliseconds since epoch.
 */
fun nextOccurrence(routine: Routine): Long {
    val now: Calendar = Calendar.getInstance()
    val occurrence: Calendar = Calendar.getInstance()
    occurrence.timeInMillis = routine.time
    // A time already past moves forward a day at a time until it is ahead.
    while (occurrence.timeInMillis < now.timeInMillis)
        occurrence.add(Calendar.DAY_OF_MONTH, 1)
    // "0000000" means any day. Otherwise there is one char per weekday, Sunday first. DAY_OF_WEEK
    // runs from 1 (Sunday) to 7, so Sunday maps to index 0. Example: on Tuesday (3) with days
    // "0000100", indexes 2 and 3 are '0', so the time moves two days to Thursday.
    if (routine.days != ("0000000")) {
        var shifts = 0
        val currentWeekDay = occurrence.get(Calendar.DAY_OF_WEEK)
        while (routine.days[
                (shifts - 1 + currentWeekDay) % 7] == '0') {
            shifts ++
            occurrence.add(Calendar.DAY_OF_MONTH, 1)
        }
    }
    return occurrence.timeInMillis
}

/**
 * Returns a string for a plural resource with the localized quantity passed as format argument.
 *
 * @param id Plural resource id.
 * @param quant Quantity of units this plural is referencing.
 * @return String plural resource with quantity inserted.
 */
fun Context.formatPlural(id: Int, quant: Int): String =
    this.resources.getQuantityString(id, quant, NumberFormat.getInstance().format(quant))

fun cancelRoutine(routine: Routine, context: Context, fromService: Boolean) {
    val alarmIntent = Intent(context, RoutineReceiver::class.java)
    alarmIntent.action = "action_start_routine_service"
    alarmIntent.putExtra("routine_id", routine.id)
    // Action, target and request code match scheduleRoutine's, so this refers to the same alarm.
    // Extras play no part in matching.
    val pendingIntent = PendingIntent.getBroadcast(
        context, //context
        routine.id, //request code
        alarmIntent, //intent
        PendingIntent.FLAG_IMMUTABLE
    )
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.cancel(pendingIntent)
    pendingIntent.cancel()
    // Passing true skips sending the service a remove request.
    if (!fromService) {
        val serviceIntent = Intent(context,
            NaplarmForegroundService::class.java)
        serviceIntent.action = "action_remove_routine"
        serviceIntent.putExtra("routine_id", routine.id)
        context.startService(serviceIntent)
    }
}

/**
 * Schedules a routine with an exact alarm.
 *
 * @param routine Routine to schedule
 * @param fromService true when called from NaplarmForegroundService; the service is then not notified.
 * @return time until the routine occurs, formatted.
 */
fun scheduleRoutine(routine: Routine, context: Context, fromService: Boolean = false): String {
    val alarmIntent = Intent(context, RoutineReceiver::class.java)
    alarmIntent.action = "action_start_routine_service"
    alarmIntent.putExtra("routine_id", routine.id)
    val pendingIntent = PendingIntent.getBroadcast(
        context, //context
        routine.id, //request code
        alarmIntent, //intent
        PendingIntent.FLAG_IMMUTABLE
    )
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // setExactAndAllowWhileIdle exists from API 23 and also fires in Doze. Older versions use
    // setExact.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            routine.time,
            pendingIntent)
    } else {
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            routine.time,
            pendingIntent)
    }
    if (!fromService) {
        val serviceIntent = Intent(context,
            NaplarmForegroundService::class.java)
        serviceIntent.action = "action_add_routine"
        serviceIntent.putExtra("routine_id", routine.id)
        context.startService(serviceIntent)
    }
    val inString = formatTimeUntil(
        routine.time,
        context
    )
    return inString
}

/**
 * Determines time between now and a time in milliseconds.
 *
 * @param targetTimeMillis Target time in milliseconds since epoch.
 * @param context Context needed for retrieving the routine_set string array and plurals.
 * @return String time until specified, formatted with the routine_set strings.
 */
fun formatTimeUntil(
    targetTimeMillis: Long,
    context: Context
): String {
    val currentTimeMillis = Calendar.getInstance().timeInMillis
    val timeRemainingMillis = targetTimeMillis - currentTimeMillis
    val formats: Array<String> = context.resources.getStringArray(R.array.routine_set)
    // Anything under a minute, including a time already past, gets the first routine_set entry.
    if (timeRemainingMillis < 60000L) return formats[0]
    // Round up to the next full minute
    val offset: Long =
        if (timeRemainingMillis % 60000L != 0L)
            // Example: 90,000 ms left gives an offset of 30,000, so 120,000 ms, shown as 2
            // minutes.
            60000L - timeRemainingMillis % 60000L
        else
            0
    val roundedRemainingMillis: Int = (timeRemainingMillis + offset).toInt()
    val totalHours: Int
    =
        roundedRemainingMillis / 3600000
    val timeRemainingMinutes
    =
        (roundedRemainingMillis / 60000) % 60
    val timeRemainingDays
    = totalHours / 24
    val timeRemainingHours
    = totalHours % 24
    val days
    = context.formatPlural(R.plurals.days, timeRemainingDays)
    val minutes
    = context.formatPlural(R.plurals.minutes, timeRemainingMinutes)
    val hours
    = context.formatPlural(R.plurals.hours, timeRemainingHours)

    // Bit 0: days, bit 1: hours, bit 2: minutes; selects the matching format.
    val index = (if (timeRemainingHours > 0) 2 else 0) or
        (if (timeRemainingDays > 0) 1 else 0) or
        (if (timeRemainingMinutes > 0) 4 else 0)
    // At least one minute remains, so the index is 1 to 7. The example above gives 4. All three
    // strings are passed, and each format uses only the parts its bits select.
    return String.format(formats[index], days, hours, minutes)
}
