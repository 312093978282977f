/*
 * Displays alarms in a RecyclerView, one row per alarm with a type icon, a name and a dismiss
 * button. setAlarms swaps in a new list and refreshes every row, and a dismiss click removes that
 * row's alarm from the held list and refreshes again. onCreateViewHolder stores each new inflation
 * in the shared binding field, and the holder's init reads its views from that field, so each
 * holder must be built straight after the inflate that set it.
 */
package alarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import databinding.AlarmListBinding
import alarm.db.Alarm
import yash.naplarmuno.R

/**
 * Adapter for a list of alarms, each shown with a dismiss button.
 */
class AlarmAdapter(
    private val context: Context
) : RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder>() {
    private lateinit var binding: AlarmListBinding

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Empty until setAlarms, which keeps the caller's list object itself, so dismissals also
     * remove from that list.
     */
    private var alarms: ArrayList<Alarm> = arrayListOf()

    private val TAG: String? = AlarmAdapter::class.simpleName

    private fun removeAlarm(position: Int, view: View) {
        alarms.removeAt(position)
        notifyDataSetChanged()
    }

    private fun bindAlarm(holder: AlarmViewHolder, position: Int) = with(holder) {
        val holderAlarm: Alarm = alarms[position]
        // Type 1 gets the entry icon; every other type gets the exit icon.
        if (holderAlarm.type == 1) {
            icon.setImageDrawable(
                ContextCompat.getDrawable(context,
                R.drawable.entry_in))
        } else {
            icon.setImageDrawable(
                ContextCompat.getDrawable(context,
                R.drawable.exit_out))
        }
        // An empty name falls back to the s3_6 string followed by the id, so id 7 shows that
        // string then 7.
        if (holderAlarm.name == "")
            nameView.text = context.getString(R.string.s3_6) + holderAlarm.id
        else
            nameView.text = holderAlarm.name
        dismissButton.setOnClickListener { view -> removeAlarm(position, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmViewHolder {
        binding = AlarmListBinding.inflate(inflater, parent, false)
        val view: View = binding.root
        return AlarmViewHolder(view)
    }

    /**
     * Replaces the alarms shown by the adapter.
     *
     * @param alarms New list of alarms.
     */
    fun setAlarms(alarms: ArrayList<Alarm>) {
        this.alarms = alarms
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = alarms.size

    override fun onBindViewHolder(holder: AlarmViewHolder, position: Int) =
        bindAlarm(holder, position)

    inner class AlarmViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView
        val nameView: TextView
        val dismissButton: ImageButton

        init {
            icon = binding.alarmListAlarmTypeIcon
            nameView = binding.alarmListAlarmName
            dismissButton = binding.alarmListDismissIcon
        }
    }
}
