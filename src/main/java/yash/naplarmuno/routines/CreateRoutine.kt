/*
 * A screen for creating a routine. The user picks a time through a time picker, picks weekdays in
 * a toggle group, and adds alarms one at a time from a dialog fed by AlarmViewModel's live list.
 * The `cal` field is shared: the time picker writes it and saving reads it. The `alarms` list
 * gathers the chosen alarms, which are shown through the adapter. The save menu item checks that
 * at least one alarm is chosen and that a time was picked, then runs saveRoutine in GlobalScope
 * and navigates up. saveRoutine stores the routine, links each alarm to it, schedules it, and
 * reports the result in a toast and analytics. onViewCreated must run first because it sets up the
 * lateinit fields.
 */
package yash.naplarmuno.routines

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.ArrayMap
import android.util.Log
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import alarm.db.Alarm
import alarm.db.AlarmViewModel
import alarm.db.IntPair
import alarm.db.Routine
import alarm.db.RoutineViewModel
import alarm.nextOccurrence
import alarm.scheduleRoutine
import databinding.FragmentCreateRoutineBinding
import alarm.AlarmAdapter
import yash.naplarmuno.R
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.snackbar.Snackbar

class CreateRoutine : Fragment() {

    private val logTag: String? = CreateRoutine::class.simpleName
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var _binding: FragmentCreateRoutineBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!
    private lateinit var routineViewModel: RoutineViewModel
    /**
     * Holds the chosen time of day. onTimeSet writes it, and saveRoutine reads it and later reuses
     * it to format the stored time.
     */
    private lateinit var cal: Calendar
    /**
     * The alarms chosen for this routine. showAlarmPicker uses it to leave out alarms already
     * added, and saving uses it to create one link per alarm.
     */
    private lateinit var alarms: ArrayList<Alarm>
    private lateinit var listAdapter: AlarmAdapter

    /**
     * showAlarmPicker runs each time the alarm list is delivered, and only while the view
     * lifecycle is active. A new tap replaces the earlier tap's observer.
     */
    private fun loadAlarmsAndShowPicker(view: View, addButton: View) {
        // ViewModelProvider(this) is scoped to this fragment, so every tap gets the same
        // AlarmViewModel instance.
        val alarmViewModel: AlarmViewModel = ViewModelProvider(this)[AlarmViewModel::class.java]
        alarmViewModel.alarms.removeObservers(viewLifecycleOwner)
        alarmViewModel.alarms.observe(viewLifecycleOwner) { showAlarmPicker(view, it) }
    }

    private fun showAlarmPicker(view: View, alarms: List<Alarm>) {
        // Both lists are filled in the same order, so the dialog's item index i refers to
        // alarmArr[i].
        val listItems = ArrayList<String>()
        val alarmArr = ArrayList<Alarm>()
        for (a in alarms) {
            // Only offer alarms that are not already part of this routine
            if (!this.alarms.contains(a)) {
                alarmArr.add(a)
                // Unlabelled alarms are shown as string s3_6 followed by the alarm's id.
                if (a.label == "") listItems.add(getString(R.string.s3_6) + a.id)
                else listItems.add(a.label)
            }
        }
        // If no alarms exist, or every alarm is already chosen, a snackbar is shown instead of the
        // dialog.
        if (listItems.isEmpty()) Snackbar.make(
                view,
                getString(R.string.s21_1),
                Snackbar.LENGTH_SHORT
        ).show()
        else MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.s21_2))
                .setItems(listItems.toTypedArray()) { dialog, i -> addChosenAlarm(alarmArr, dialog, i) }
                .show()
    }

    private fun addChosenAlarm(alarmArr: ArrayList<Alarm>, dialog: DialogInterface, i: Int) {
        // There is no duplicate check here; showAlarmPicker has already left out alarms in the
        // list.
        alarms.add(alarmArr[i])
        Log.i(logTag, "Chosen alarms count ${alarms.size}")
        // The adapter is handed the same list object on every addition.
        listAdapter.setAlarms(alarms)
    }


    private fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        // Sets the chosen hour and minute on today's date. For example, at 14:30 a pick of 09:15
        // is already past, so the next step moves it to 09:15 tomorrow.
        cal[Calendar.HOUR_OF_DAY] = hour
        cal[Calendar.MINUTE] = minute
        cal[Calendar.SECOND] = 0
        if (cal.timeInMillis < Calendar.getInstance().timeInMillis) //selection of past time
            cal.add(Calendar.DAY_OF_MONTH, 1)
        // 12-hour display, for example 21:05 shows as 09:05 PM. Changing this text also unblocks
        // the save check that compares it to the placeholder s19_11.
        val timeDisplayer = SimpleDateFormat("hh:mm a", Locale.getDefault())
        binding.timeText.text = timeDisplayer.format(cal.time)
    }

    private fun showTimePicker(listener: TimePickerDialog.OnTimeSetListener, clickedView: View) {
        // The picker opens at cal's current hour and minute, in 12-hour mode because is24HourView
        // is false.
        TimePickerDialog(
            context,
            listener,
            cal[Calendar.HOUR_OF_DAY],
            cal[Calendar.MINUTE],
            false
        )
                .show()
    }

    private suspend fun saveRoutine() {
        val newRoutine = Routine()
        newRoutine.name = binding.routineNameInput.text.toString()
        newRoutine.time = cal.timeInMillis
        val checked = binding.daysToggleGroup.getCheckedButtonIds()
        // One digit per weekday, Sunday first
        var activeDays =
            if (checked.contains(binding.sundayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.mondayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.tuesdayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.wednesdayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.thursdayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.fridayButton.id)) "1" else "0"
        activeDays += if (checked.contains(binding.saturdayButton.id)) "1" else "0"
        // A readable form for analytics, with a cross mark for each unchecked day. For example,
        // Monday and Friday give a cross, M, three crosses, F and a cross, separated by dashes.
        var daysStringForAnalytics = ""
        daysStringForAnalytics +=
            if (checked.contains(binding.sundayButton.id)) "S-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.mondayButton.id)) "M-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.tuesdayButton.id)) "T-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.wednesdayButton.id)) "W-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.thursdayButton.id)) "T-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.fridayButton.id)) "F-" else "\u2716-"
        daysStringForAnalytics +=
            if (checked.contains(binding.saturdayButton.id)) "S" else "\u2716"
        newRoutine.days = activeDays
        if (daysStringForAnalytics == "\u2716-\u2716-\u2716-\u2716-\u2716-\u2716-\u2716")
            daysStringForAnalytics = "Does Not Repeat"
        // Called after days is set, so the routine passed in carries both the picked time and the
        // weekday string.
        newRoutine.time = nextOccurrence(newRoutine)
        // The routine must be inserted first because the returned row ID, converted to Int, is the
        // routine ID used in every alarm link below.
        newRoutine.id = routineViewModel.insertRoutine(newRoutine).toInt()
        Log.i(logTag, "Inserted with Routine ID ${newRoutine.id}\nRepeat ${newRoutine.days}")
        for (a in alarms) {
            Log.i(logTag, "Routine ID $id, Alarm id ${a.id}")
            routineViewModel.linkPair(
                    IntPair(a.id, newRoutine.id)
            )
        }
        // scheduleRoutine returns a status text. It is shown on the main thread because
        // saveRoutine runs inside a GlobalScope coroutine.
        val status =
                scheduleRoutine(newRoutine, binding.root.context)
        withContext(Dispatchers.Main) {
            Toast.makeText(binding.root.context, status, Toast.LENGTH_LONG).show()
        }
        // Reuses cal to turn the stored time into 24-hour HH:mm for analytics; for example, 9:05
        // PM becomes "21:05".
        cal.timeInMillis = newRoutine.time
        var timeOfDay = cal[Calendar.HOUR_OF_DAY].toString().padStart(2, '0')
        timeOfDay += ":"
        timeOfDay += cal[Calendar.MINUTE].toString().padStart(2, '0')
        println("Time of Day: $timeOfDay")
        firebaseAnalytics.logEvent("routine_save") {
            param(
                    "repeating_days",
                    daysStringForAnalytics
            )
            param(
                    "time_of_day",
                    timeOfDay
            )
            param("has_name", if (newRoutine.name == "") "No" else "Yes")
            param("alarm_count", alarms.size.toLong())
            param("trigger_reason", "New Routine")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.editmenu, menu)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu would not add editmenu's save item.
        setHasOptionsMenu(true)
        _binding = FragmentCreateRoutineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_edit_save) {
            // Each failed check shows a snackbar and returns false, so the screen stays open.
            if (alarms.isEmpty()) {
                Snackbar.make(
                        requireView(),
                        getString(R.string.s21_3),
                        Snackbar.LENGTH_SHORT
                ).show()
                return false
            }
            // The time text still shows the placeholder s19_11, which means the user never picked
            // a time.
            if (binding.timeText.text == getString(R.string.s19_11)) {
                Snackbar.make(
                        requireView(),
                        getString(R.string.s21_4),
                        Snackbar.LENGTH_SHORT
                ).show()
                return false
            }
            // Saving is not tied to this fragment's lifecycle, and navigation happens at once
            // without waiting for the save to finish.
            GlobalScope.launch { saveRoutine() }
            findNavController().navigateUp()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(
                    FirebaseAnalytics.Param.SCREEN_NAME,
                    "ScheduleCreate"
            )
            param(
                    FirebaseAnalytics.Param.SCREEN_CLASS,
                    "MainActivity"
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        routineViewModel = ViewModelProvider(this)[RoutineViewModel::class.java]
        // The chosen list starts empty each time the view is created.
        alarms = ArrayList()
        listAdapter = AlarmAdapter(requireContext())
        binding.alarmsRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.alarmsRecycler.adapter = listAdapter
        // Each tap re-registers the alarm observer (see loadAlarmsAndShowPicker).
        binding.addAlarmButton.setOnClickListener { loadAlarmsAndShowPicker(view, it) }
        val locale = Locale.getDefault()
        // Initial capacity 7, one entry per weekday.
        val daysToText = ArrayMap<Int, String>(7)
        // Calendar.SUNDAY..SATURDAY is 1..7, so day 9 + i - 1 covers May 9 (i = 1) to May 15 (i =
        // 7). "EEEEE" gives the narrow weekday name in the device locale.
        for (i in Calendar.SUNDAY..Calendar.SATURDAY) {
            //May 9, 2021 is a Sunday
            val day = GregorianCalendar(
                    2021, Calendar.MAY,
                    9 + i - 1
            )
            val shortWeekdayFormat = SimpleDateFormat("EEEEE", locale)
            daysToText[i] = shortWeekdayFormat.format(day.time)
        }
        // The buttons get the narrow weekday names for the device locale, such as "S" and "M" in
        // English.
        binding.sundayButton.text = daysToText[Calendar.SUNDAY]
        binding.mondayButton.text = daysToText[Calendar.MONDAY]
        binding.tuesdayButton.text = daysToText[Calendar.TUESDAY]
        binding.wednesdayButton.text = daysToText[Calendar.WEDNESDAY]
        binding.thursdayButton.text = daysToText[Calendar.THURSDAY]
        binding.fridayButton.text = daysToText[Calendar.FRIDAY]
        binding.saturdayButton.text = daysToText[Calendar.SATURDAY]
        // Starts at the current time. Save stays blocked until the user picks a time and the time
        // text changes from its placeholder.
        cal = Calendar.getInstance()
        val timeSetListener =
                TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                    onTimeSet(timePicker, hour, minute)
                }
        binding.timeText.setOnClickListener { showTimePicker(timeSetListener, it) }
    }
}
