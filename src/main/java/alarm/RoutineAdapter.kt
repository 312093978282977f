package alarm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import alarm.db.Routine
import alarm.db.RoutineViewModel

import databinding.RoutineBinding

import yash.naplarmuno.MainActivity
import yash.naplarmuno.R

import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Turns each Routine into a card that shows its name, time, weekdays and alarm names, and wires
 * the row's switch, edit and delete controls to the database and scheduling helpers.
 */
class RoutineAdapter internal constructor(val context: Context) : RecyclerView.Adapter<RoutineAdapter.RoutineViewHolder>() {
    /**
     * Holds only the binding inflated most recently; RoutineViewHolder reads its views from here,
     * so a holder must be built straight after the inflate in onCreateViewHolder.
     */
    private var binding: RoutineBinding? = null
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Replaced as a whole by setRoutines; onBindViewHolder and getItemCount read it by position.
     */
    private var routines: List<Routine> = emptyList()  // Cached copy of routines
    private val tag : String? = RoutineAdapter::class.simpleName

    inner class RoutineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These fields come from the shared binding rather than from itemView; they match the row
         * only because onCreateViewHolder builds the holder right after inflating.
         */
        val nameView: TextView = binding!!.routineName
        val whenView: TextView = binding!!.routineWhen
        val whatView: TextView = binding!!.routineWhat
        val deleteButton: ImageButton = binding!!.routineButtonDelete
        val editButton: ImageButton = binding!!.routineButtonEdit
        val startSwitch: SwitchMaterial = binding!!.routineStartSwitch
        val statusView: TextView = binding!!.routineStatus
        val repeatView: TextView = binding!!.routineRepeat
    }


    /**
     * Swaps in the new list and redraws every row, with no diffing of old and new items.
     */
    internal fun setRoutines(routines: List<Routine>) {
        this.routines = routines
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder {
        binding = RoutineBinding.inflate(inflater, parent, false)
        // Assigned here because the lateinit field is used by listeners set in onBindViewHolder,
        // which always runs after at least one create.
        firebaseAnalytics = Firebase.analytics
        val view: CardView = binding!!.root
        return RoutineViewHolder(view)
    }


    override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
        val current = routines[position]
        // An empty name falls back to a string resource followed by the id, so routine 7 shows
        // that text with 7 appended.
        val name =  if (current.name == "") context.getString(R.string.s19_15) + current.id else current.name
        holder.nameView.text = name
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = current.time
        // The stored epoch millis are shown on a 12-hour clock, so 14:05 becomes 02:05 PM in an
        // English locale.
        holder.whenView.text = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(calendar.time)

        // The context must be a MainActivity, or this cast throws.
        val viewModel = ViewModelProvider(context as MainActivity).get(RoutineViewModel::class.java)

        holder.startSwitch.isChecked = current.enabled
        holder.statusView.text =
            if (current.enabled) context.getString(R.string.s19_14) else
                context.getString(R.string.s19_13)

        // Setting isChecked above, or rebinding a recycled row, also fires this listener; the
        // isPressed check means only a user's touch enables or disables the routine.
        holder.startSwitch.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                // Send analytics data to firebase
                firebaseAnalytics.logEvent("routine_switch_click") {
                    param("toggle_state_set", if (isChecked) "Routine Enabled" else "Routine Disabled")
                }

                if (isChecked) {
                    // The snackbar text is the string that enableRoutine gets from
                    // scheduleRoutine.
                    Snackbar.make(button, enableRoutine(current), Snackbar.LENGTH_LONG).show()
                } else {
                    disableRoutine(current)
                }
            }
        }

        // Index 0 is Sunday, so position i of the routine's days string maps to days[i].
        val days = arrayOf(DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
            DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, Locale.getDefault()))
        var daysText = ""
        // The days string holds one flag character per weekday; for example "0100010" yields Mon,
        // Fri once the trailing comma and space are cut.
        for (i in 0..<current.days.length) {
            if (current.days[i] == '1') {
                daysText += "${days[i]}, "
            }
        }
        // With no '1' flags a resource string is shown instead of a weekday list.
        if (daysText == "") daysText = context.getString(R.string.s21_5)
        else daysText = daysText.substring(0, daysText.length - 2)


        // Build the list of the routine's alarm names
        runBlocking {
            // runBlocking waits for the names, so binding does not return until they are loaded.
            val list : List<String> = viewModel.getAlarmNames(current.id)
            var what = ""
            for (name in list) {
                // A name containing the marker gets a resource prefix plus its text from index 5
                // onward.
                if (name.contains("~nid#")) {
                    what += context.getString(R.string.s3_6) + name.substring(5) + ", "
                } else {
                    what += "$name, "
                }

            }
            // Drops the ", " left after the last name.
            what = what.substring(0, what.length-2)
            holder.whatView.text = what
        }

        holder.repeatView.text = daysText


        holder.editButton.setOnClickListener {
            // The edit destination receives the routine id under the key "rid".
            val b = Bundle()
            b.putInt("rid", current.id)
            Navigation.findNavController(it)
                .navigate(R.id.action_nav_routines_to_nav_edit_routine, b)
        }

        // When deleting a routine, a confirmation dialogue should appear
        holder.deleteButton.setOnClickListener {
            // Only the positive button deletes; the negative button has no listener and just
            // closes the dialog.
            MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.s21_6))
                .setMessage(context.getString(R.string.s8_8))
                .setNegativeButton(context.getString(R.string.s2_18), null)
                .setPositiveButton(context.getString(R.string.s8_4)
                ) { _, _ ->
                    // Send analytics data to firebase
                    firebaseAnalytics.logEvent("routine_deleted") {}

                    // Cancel reminder if active
                    GlobalScope.launch {
                        // The routine is cancelled first and then deleted, both inside the
                        // background coroutine.
                        cancelRoutine(current, context, false)
                        viewModel.delete(current)
                    }
                }.show()

        }
    }

    override fun getItemCount() = routines.size

    /**
     * Computes the next occurrence and marks the routine enabled before saving, then schedules it;
     * the update is launched without waiting, so scheduling can run before the write finishes.
     */
    private fun enableRoutine(r: Routine): String {
        r.nextOccurrence = nextOccurrence(r)
        r.enabled = true
        val viewModel = ViewModelProvider(context as MainActivity).get(RoutineViewModel::class.java)
        GlobalScope.launch {
            viewModel.update(r)
        }

        // Get formatted string describing time remaining until alarm
        return scheduleRoutine(r, context)
    }

    /**
     * Marks the routine disabled, starts an update without waiting for it, and cancels the routine
     * at once.
     */
    private fun disableRoutine(r: Routine) {
        r.enabled = false
        val viewModel = ViewModelProvider(context as MainActivity).get(RoutineViewModel::class.java)
        GlobalScope.launch {
            viewModel.update(r)
        }
        cancelRoutine(r, context, false)
    }
}
