/*
 * Lets the user edit a stored routine: its name, start time, repeat days and the alarms it runs.
 * When the view is created, loadRoutine fills the time button, name field, day toggles and alarm
 * list from the routine whose id comes in the "rid" argument. The shared cal field then tracks the
 * chosen hour and minute. Adding an alarm observes all alarms, offers only those not yet in the
 * list, and appends the chosen one. Saving requires at least one alarm and a set time, writes the
 * routine back, rebinds its alarms, reschedules it if enabled and logs an analytics event.
 */
package yash.naplarmuno.routines

import android.app.TimePickerDialog
import android.os.Bundle
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.google.firebase.Firebase
import kotlinx.coroutines.runBlocking
import alarm.db.Alarm
import alarm.db.AlarmViewModel
import alarm.db.IntPair
import alarm.db.Routine
import alarm.db.RoutineViewModel
import yash.naplarmuno.R
import databinding.RoutineEditBinding
import alarm.AlarmAdapter
import alarm.cancelRoutine
import alarm.nextOccurrence
import alarm.scheduleRoutine
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class RoutineEdit : Fragment() {
    private val TAG = RoutineEdit::class.simpleName

    /**
     * Set in onCreateView; the binding getter throws if it is read while this is still null.
     */
    private var _binding: RoutineEditBinding? = null

    private val binding get() = _binding!!

    private lateinit var listAdapter: AlarmAdapter
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var routineViewModel: RoutineViewModel
    /**
     * Routine loaded by loadRoutine; saveRoutine changes this same object and writes it back.
     */
    private lateinit var orgRoutine: Routine
    /**
     * Alarms attached on this screen: loaded from the database, grown by onAlarmChosen, shown by
     * listAdapter and bound to the routine on save. onAlarmsLoaded also uses it to hide alarms
     * that are already attached.
     */
    private lateinit var alarms: ArrayList<Alarm>
    /**
     * Holds the chosen time of day; set from the stored start time, changed by onTimeSet, read by
     * showTimePicker and saveRoutine.
     */
    private lateinit var cal: Calendar

    override fun onCreateView(
          inflater: LayoutInflater,
          container: ViewGroup?,
          savedInstanceState: Bundle?
          ): View {
         // Without this, onCreateOptionsMenu is not called and the save action never appears.
         setHasOptionsMenu(true)
         _binding = RoutineEditBinding.inflate(inflater, container, false)
         return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.editmenu, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be ready before loadRoutine runs at the end of this method, since that reads from
        // it.
        routineViewModel = ViewModelProvider(this).get(RoutineViewModel::class.java)
        // Starts at the current moment; loadRoutine then overwrites only hour, minute and second,
        // so the date stays today.
        cal = Calendar.getInstance()
        listAdapter = AlarmAdapter(requireContext())
        binding.alarmList.layoutManager = LinearLayoutManager(requireContext())
        binding.alarmList.adapter = listAdapter
        binding.addAlarmButton.setOnClickListener { openAlarmPicker(view, it) }

        val daysToText: ArrayMap<Int, String> = ArrayMap(7)
        val formatter = SimpleDateFormat("EEEEE", Locale.getDefault())
        // Calendar.SUNDAY is 1 and SATURDAY is 7, so i-1 gives offsets 0 to 6. For example, MONDAY
        // (2) maps to 10 May. "EEEEE" asks for the narrow day name in the device
        // locale.
        for (i in Calendar.SUNDAY..Calendar.SATURDAY) {
            // 9th May 2021 was a Sunday, so consecutive days from it give the weekday names
            daysToText[i] = formatter.format(GregorianCalendar(2021, Calendar.MAY,  9 + (i-1)).time)
        }
        // The toggles keep these labels only for display; saveRoutine reads their ids, not their
        // text.
        binding.sun.text = daysToText[Calendar.SUNDAY]
        binding.mon.text = daysToText[Calendar.MONDAY]
        binding.tue.text = daysToText[Calendar.TUESDAY]
        binding.wed.text = daysToText[Calendar.WEDNESDAY]
        binding.thu.text = daysToText[Calendar.THURSDAY]
        binding.fri.text = daysToText[Calendar.FRIDAY]
        binding.sat.text = daysToText[Calendar.SATURDAY]

        // Forwards the picked hour and minute to onTimeSet.
        val startTimeListener = TimePickerDialog.OnTimeSetListener {
            timePicker: TimePicker?, hourOfDay: Int, minute: Int ->
            onTimeSet(timePicker, hourOfDay, minute)
        }

        binding.timeButton.setOnClickListener { showTimePicker(startTimeListener) }
        // Runs last because it needs the adapter, the day toggles and cal set up above.
        loadRoutine()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit_save -> {
                // Saving needs at least one alarm; returning false leaves the screen open and
                // shows a Snackbar.
                if (alarms.isEmpty()) {
                    Snackbar.make(
                         requireView(),
                         getString(R.string.s21_3),
                         Snackbar.LENGTH_SHORT
                    ).show()
                    return false
                }
                // Compares the button text with the s19_11 string; on a match the save is refused
                // the same way.
                if (binding.timeButton.text == getString(R.string.s19_11)) {
                    Snackbar.make(
                         requireView(),
                         getString(R.string.s21_4),
                         Snackbar.LENGTH_SHORT
                    ).show()
                    return false
                }
                // Saves first, then returns to the previous destination.
                saveRoutine()
                findNavController().navigateUp()
                return true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Logs a screen_view event with fixed screen name and class each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "ScheduleEdit")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * The false flag gives a 12-hour picker, matching the "hh:mm a" button text.
     */
    private fun showTimePicker(listener: TimePickerDialog.OnTimeSetListener) {
        // Show a TimePickerDialog preset to the selected time
        TimePickerDialog(
              context, listener, cal.get(Calendar.HOUR_OF_DAY),
              cal.get(Calendar.MINUTE),
              false
              ).show()
    }

    /**
     * Only hour and minute change and seconds are zeroed; the date in cal is kept. Picking 19:05
     * shows 07:05 PM in an English locale.
     */
    private fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        binding.timeButton.text = sdf.format(cal.time)
    }

    /**
     * Requires the "rid" argument; with no arguments bundle, rid is null and rid!! throws.
     */
    private fun loadRoutine() {
        // Load Routine from DB
        val rid = arguments?.getInt("rid")
        orgRoutine = routineViewModel.getRoutine(rid!!)

        // Take the start time of the routine
        val c = Calendar.getInstance()
        // Only hour and minute are taken from the stored start time; its date is dropped.
        c.timeInMillis = orgRoutine.startTime
        val hourOfDay = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)
        cal[Calendar.HOUR_OF_DAY] = hourOfDay
        cal[Calendar.MINUTE] = minute
        cal[Calendar.SECOND] = 0
        val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        binding.timeButton.text = sdf.format(cal.time)
        binding.nameInput.setText(orgRoutine.name)

        // Load repeat days from routine
        if (orgRoutine.repeatDays[0] == '1') binding.daysGroup.check(binding.sun.id)
        // repeatDays is read as seven '0' or '1' characters, Sunday at index 0 to Saturday at 6,
        // the same order saveRoutine writes; for example "0111110" checks Monday to Friday.
        if (orgRoutine.repeatDays[1] == '1') binding.daysGroup.check(binding.mon.id)
        if (orgRoutine.repeatDays[2] == '1') binding.daysGroup.check(binding.tue.id)
        if (orgRoutine.repeatDays[3] == '1') binding.daysGroup.check(binding.wed.id)
        if (orgRoutine.repeatDays[4] == '1') binding.daysGroup.check(binding.thu.id)
        if (orgRoutine.repeatDays[5] == '1') binding.daysGroup.check(binding.fri.id)
        if (orgRoutine.repeatDays[6] == '1') binding.daysGroup.check(binding.sat.id)

        // Kept as an ArrayList so onAlarmChosen can append to it; the adapter gets this same list.
        alarms = routineViewModel.getAlarmsForRoutine(rid) as ArrayList<Alarm>
        listAdapter.setAlarms(alarms)
    }

    /**
     * Steps run in order: copy form values into the routine, recompute its start time, cancel its
     * old alarms if enabled, store it, link each alarm, schedule it if enabled, then log.
     */
    private fun saveRoutine() {
        // newRoutine is the same object as orgRoutine, so every change below also applies to
        // orgRoutine.
        val newRoutine = orgRoutine
        newRoutine.name = binding.nameInput.text.toString()
        // This value is only provisional; nextOccurrence replaces it below.
        newRoutine.startTime = cal.timeInMillis

        // Holds the ids of checked toggles; indexOf returns -1 for an unchecked day.
        val checkedDays = binding.daysGroup.checkedButtonIds
        val idSunday = binding.sun.id
        val idMonday = binding.mon.id
        val idTuesday = binding.tue.id
        val idWednesday = binding.wed.id
        val idThursday = binding.thu.id
        val idFriday = binding.fri.id
        val idSaturday = binding.sat.id
        val sb = StringBuilder()
        // Builds the same Sunday-first format loadRoutine reads; with only Monday and Friday
        // checked it gives "0100010".
        sb.append(
              if (checkedDays.indexOf(idSunday) == -1) "0" else "1"
              ).append(
              if (checkedDays.indexOf(idMonday) == -1) "0" else "1"
                      ).append(
                      if (checkedDays.indexOf(idTuesday) == -1) "0" else "1"
                              ).append(
                              if (checkedDays.indexOf(idWednesday) == -1) "0" else "1"
                                      ).append(
                                      if (checkedDays.indexOf(idThursday) == -1) "0" else "1"
                                              ).append(
                                              if (checkedDays.indexOf(idFriday) == -1) "0" else "1"
                                                      ).append(
                                                      if (checkedDays.indexOf(idSaturday) == -1) "0" else "1"
                                                      )
        newRoutine.repeatDays = sb.toString()

        // Generate Days Text
        var daysText = (if (checkedDays.indexOf(idSunday) == -1) "\u2716-" else "S-") +
              (if (checkedDays.indexOf(idMonday) == -1) "\u2716-" else "M-") +
              (if (checkedDays.indexOf(idTuesday) == -1) "\u2716-" else "T-") +
              (if (checkedDays.indexOf(idWednesday) == -1) "\u2716-" else "W-") +
              (if (checkedDays.indexOf(idThursday) == -1) "\u2716-" else "T-") +
              (if (checkedDays.indexOf(idFriday) == -1) "\u2716-" else "F-") +
              if (checkedDays.indexOf(idSaturday) == -1) "\u2716" else "S"

        if (daysText == "\u2716-\u2716-\u2716-\u2716-\u2716-\u2716-\u2716") daysText = "Does Not Repeat"
        // Computed from the updated name, days and time; the result is later read back into cal
        // for the analytics time.
        newRoutine.startTime = nextOccurrence(newRoutine)

        // Cancel the routine's currently scheduled alarms
        if (newRoutine.isEnabled()) cancelRoutine(newRoutine, requireContext(), true)

        // Save the Routine
        runBlocking {
            // runBlocking holds the main thread until the save finishes, so the alarm binding
            // below sees the saved routine id. The insert replaces the stored row and its links.
            routineViewModel.insertRoutine(newRoutine)
        }

        // Bind alarms to the new Routine
        for (a in alarms) {
            // Each alarm is linked through an IntPair of alarm id and routine id, one blocking
            // call per alarm.
            runBlocking {
                routineViewModel.addAlarmToRoutine(
                     IntPair(a.id, newRoutine.id)
                )
            }
        }

        // Disabled routines are saved but not scheduled; the message scheduleRoutine returns is
        // shown as a long Toast.
        if (newRoutine.isEnabled()) {
            // Schedule alarm with new Routine
            val message = scheduleRoutine(newRoutine, requireContext(), true)
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }

        // Log firebase analytics event
        cal.timeInMillis = newRoutine.startTime
        // cal now holds the next occurrence, formatted as zero-padded 24-hour time, so 7:05 PM
        // gives "19:05".
        val timeOfDay =
              cal.get(Calendar.HOUR_OF_DAY).toString()
                    .padStart(2, '0') + ":" + cal.get(Calendar.MINUTE).toString().padStart(
                    2,
                    '0'
                    )
        println("Time of Day: $timeOfDay")
        val bundle = Bundle().apply {
            putString("repeating_days", daysText)
            putString("time_of_day", timeOfDay)
            // Only a name equal to "" counts as having no name.
            putString("has_name", if (newRoutine.name == "") "No" else "Yes")
            putLong("alarm_count", alarms.size.toLong())
            putString("trigger_reason", "Edit Routine")
        }
        firebaseAnalytics.logEvent("routine_save", bundle)
    }

    /**
     * Removing earlier observers first means repeated taps leave only one observer, so one dialog
     * per emission.
     */
    private fun openAlarmPicker(rootView: View, fab: View) {
        val alarmViewModel = ViewModelProvider(this).get(AlarmViewModel::class.java)
        // The observer lives until viewLifecycleOwner is destroyed or the next tap replaces it, and
        // each emission of allAlarms rebuilds the dialog.
        alarmViewModel.allAlarms.removeObservers(viewLifecycleOwner)
        alarmViewModel.allAlarms.observe(
              viewLifecycleOwner
              ) { alarms ->
            onAlarmsLoaded(rootView, alarms)
        }
    }

    /**
     * Keeps only alarms not already in this.alarms, comparing by id. alarmDataStore and names are
     * filled together, so a dialog index maps straight to the matching alarm.
     */
    private fun onAlarmsLoaded(rootView: View, alarms: List<Alarm>) {
        val names = ArrayList<String>()
        val alarmDataStore = ArrayList<Alarm>()
        for (a in alarms) {
            var found = false
            for (an in this.alarms) {
                if (an.id == a.id) {
                    found = true
                    break
                }
            }
            if (!found) {
                alarmDataStore.add(a)
                // Unnamed alarms are labelled with the s3_6 string followed by their id.
                if (a.name == "") names.add(getString(R.string.s3_6) + a.id) else names.add(
                     a.name
                )
            }
        }

        // When every alarm is already attached, or none exist, a Snackbar shows instead of the
        // dialog.
        if (names.isEmpty()) {
            Snackbar.make(
                 rootView, getString(
                 R.string.s21_1
            ), Snackbar.LENGTH_SHORT
            ).show()
        } else {
            // setup the alert builder
            MaterialAlertDialogBuilder(requireContext()).setTitle(
                 getString(R.string.s21_2)
            ) // add a list
                  .setItems(
                  names.toTypedArray()
                  ) { _, which ->
                      onAlarmChosen(alarmDataStore, which)
                  }
                  .show()
        }
    }

    /**
     * which indexes alarmDataStore; the alarm is only added on screen and is stored with the
     * routine on save.
     */
    private fun onAlarmChosen(alarmDataStore: ArrayList<Alarm>, which: Int) {
        alarms.add(alarmDataStore[which])
        listAdapter.setAlarms(alarms)
    }



}
