/*
 * Fills a RecyclerView with one card per stored alarm and turns taps on each card into actions.
 * The alarm rows and the ids of running alarms arrive from outside through setAlarms and
 * setActiveAlarmIds, and each call redraws the whole list. bindAlarm then fills a card from the
 * alarm at its position and wires the card's buttons to the private handlers. Those handlers log
 * an analytics event and then update the AlarmViewModel, navigate, show a dialog or call into the
 * hosting MainActivity. The context passed in must therefore be a MainActivity for the switch,
 * favorite, delete and pin actions to work.
 */
package yash.naplarmuno.storedalarms;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DistanceUtils;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import alarm.db.Alarm;
import alarm.db.AlarmViewModel;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

public class AlarmListAdapter extends RecyclerView.Adapter
{

    private static final String logTag = AlarmListAdapter.class.getSimpleName() + "Logs";

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Current rows in display order; while it is null, getItemCount returns 0 and bindAlarm does
     * nothing.
     */
    private List alarms;
    /**
     * Ids of alarms whose service is running; a card's switch is on only when its alarm id is
     * found here by equals, and every switch shows off while this is null.
     */
    private ArrayList activeAlarmIds;
    private final AlarmViewModel alarmStore;
    /**
     * Assigned in onCreateViewHolder, so it is set before any card is bound and before any
     * listener that logs an event can fire.
     */
    FirebaseAnalytics analytics;

    /**
     * Holds the view lookups for one mynaplarm_row card so that rebinding a recycled card needs no
     * findViewById calls.
     */
    static class AlarmViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView radiusView;
        final TextView descView;
        final ToggleButton favButton;
        final SwitchMaterial startSwitch;
        final ImageButton deleteButton;
        final ImageButton editButton;
        final ImageButton pinButton;
        final ImageView typeIcon;

        AlarmViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.mynaplarms_textview_name);
            radiusView = itemView.findViewById(R.id.mynaplarms_textview_radius);
            descView = itemView.findViewById(R.id.mynaplarms_textview_desc);
            favButton = itemView.findViewById(R.id.card_button_fav);
            startSwitch = itemView.findViewById((R.id.card_button_start));
            editButton = itemView.findViewById(R.id.card_button_edit);
            deleteButton = itemView.findViewById(R.id.card_button_delete);
            pinButton = itemView.findViewById(R.id.card_button_pin);
            typeIcon = itemView.findViewById(R.id.card_alarm_type);
        }
    }

    AlarmListAdapter(Context ctx, AlarmViewModel vm) {
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        alarmStore = vm;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.mynaplarm_row, parent, false);
        analytics = FirebaseAnalytics.getInstance(context);
        return new AlarmViewHolder(itemView);
    }

    /**
     * Every listener is reassigned on each bind, so a recycled card always acts on the alarm it
     * now shows, which the lambdas capture as current.
     */
    public void bindAlarm(AlarmViewHolder holder, int position) {
        if(alarms != null)
        {
            final Alarm current = (Alarm) alarms.get(position);
            String alarmName = current.getName();
            // An empty name falls back to the s3_6 string followed by the id, so an unnamed alarm
            // with id 7 shows that string with 7 appended.
            if(alarmName.equals(""))
            {
                alarmName = context.getString(R.string.s3_6) + current.getId();
            }

            // The cast drops the fraction of the radius, so 1500.9 becomes 1500. The result is
            // then formatted in metric or imperial units, as the context's setting decides.
            int distance = (int) current.getRadius();
            String distStr;
            if (!DistanceUtils.usesImperialUnits(context)) {
                distStr = DistanceUtils.formatDistanceMetric(distance, context);
            } else {
                distStr = DistanceUtils.formatDistanceImperial(distance);
            }

            String desc = current.getDescription();
            // An empty description is replaced by the s8_6 placeholder in italics. The else branch
            // resets the typeface so that a recycled card that showed the placeholder does not
            // keep italics on a real description.
            if(desc.equals(""))
            {
                holder.descView.setTypeface(null, Typeface.ITALIC);
                desc = context.getString(R.string.s8_6);
            }
            else
            {
                holder.descView.setTypeface(null, Typeface.NORMAL);
            }

            holder.nameView.setText(alarmName);
            holder.radiusView.setText(distStr);
            holder.descView.setText(desc);

            // Type 1 gets the entry_in icon and the entry hint toast; any other type value gets
            // the exit_out icon and the exit hint.
            if(current.getType() == 1)
            {
                holder.typeIcon.setImageDrawable(context.getDrawable(R.drawable.entry_in));
                holder.typeIcon.setOnClickListener(this::showEntryHint);
            }
            else
            {
                holder.typeIcon.setImageDrawable(context.getDrawable(R.drawable.exit_out));
                holder.typeIcon.setOnClickListener(this::showExitHint);
            }

            holder.favButton.setChecked(current.isFavorite());
            if(activeAlarmIds != null)
            {
                holder.startSwitch.setChecked(activeAlarmIds.contains(current.getId()));
            }
            else
            {
                holder.startSwitch.setChecked(false);
            }

            // The switch was set above while the previous bind's listener was still attached, so
            // that call can reach a listener holding another alarm. The isPressed check in
            // onAlarmSwitched keeps it from starting or stopping anything.
            holder.startSwitch.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> onAlarmSwitched(current, button, isChecked));

            holder.favButton.setOnClickListener(v -> onFavoriteClicked(current, holder, v));

            holder.editButton.setOnClickListener(v -> onEditClicked(current, v));

            holder.deleteButton.setOnClickListener(v -> onDeleteClicked(current, v));

            holder.pinButton.setOnClickListener(v -> onPinClicked(current, v));
        }
    }

    /**
     * Holds the given list by reference and rebinds every card so that switch states follow it;
     * later changes to the same list appear only after another notify.
     */
    void setActiveAlarmIds(ArrayList ids)
    {
        this.activeAlarmIds = ids;
        notifyDataSetChanged();
    }

    void setAlarms(List alarms) {
        this.alarms = alarms;
        notifyDataSetChanged();
    }

    private void showEntryHint(View v)
    {
        Toast.makeText(context, context.getString(R.string.s3_13), Toast.LENGTH_SHORT).show();
    }

    private void showExitHint(View v)
    {
        Toast.makeText(context, context.getString(R.string.s3_14), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        if (this.alarms != null)
            return this.alarms.size();
        else return 0;
    }

    private void onAlarmSwitched(Alarm alarm, CompoundButton button, boolean isChecked)
    {
        // only react to user toggles, not to setChecked() while binding
        if(button.isPressed())
        {
            Bundle bundle = new Bundle();
            bundle.putString("toggle_state_set", isChecked ? "Alarm Started" : "Alarm Stopped");
            analytics.logEvent("my_alarms_switch_toggled", bundle);
            // Both branches cast the context to MainActivity and pass only the alarm id; the
            // switch itself stays as the user set it.
            if (isChecked)
            {
                ((MainActivity) context).startAlarmService(alarm.getId());
            }
            else
            {
                ((MainActivity) context).stopAlarmService(alarm.getId());
            }
        }
    }

    /**
     * Every holder here comes from onCreateViewHolder, so the cast to AlarmViewHolder holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlarmViewHolder alarmViewHolder = (AlarmViewHolder) holder;
        bindAlarm(alarmViewHolder, position);
    }

    /**
     * The ToggleButton has already flipped its checked state when this runs, so the branch reads
     * the alarm's stored flag rather than the button.
     */
    private void onFavoriteClicked(Alarm current, AlarmViewHolder holder, View v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("button_clicked", "Favorite");
        analytics.logEvent("alarms_screen_btn_click", bundle);
        if(current.isFavorite()) // is fav -> remove from fav
        {
            // Shortcut calls are made only on API level N_MR1 and above; below that, the favorite
            // flag still changes in the store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            {
                ((MainActivity) context).removeShortcut(current.getId());
            }

            current.setFavorite(false);
            alarmStore.updateAlarm(current);
        }
        else // is not fav -> add to fav
        {
            // Adding is refused once five or more alarms are favorites. The button is unchecked
            // again because the click already checked it, and the stored alarm is left unchanged.
            int favCount = alarmStore.countFavorites();
            if (favCount >= 5)
            {
                Toast.makeText(context, context.getString(R.string.s8_10), Toast.LENGTH_SHORT).show();
                holder.favButton.setChecked(false);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                {
                    ((MainActivity) context).createShortcut(current);
                }

                current.setFavorite(true);
                alarmStore.updateAlarm(current);
            }
        }
    }

    /**
     * Passes the whole Alarm to the edit destination as a serializable argument under the key
     * alarm.
     */
    private void onEditClicked(Alarm current, View v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("button_clicked", "Edit");
        analytics.logEvent("alarms_screen_btn_click", bundle);
        NavController navController = Navigation.findNavController(v);
        Bundle args = new Bundle();

        args.putSerializable("alarm", current);
        navController.navigate(R.id.action_nav_mynaplarms_to_nav_edit, args);
    }

    /**
     * Runs only from the positive button of the plain delete dialog; shortcuts are removed and
     * disabled before the alarm row is deleted.
     */
    private void onDeleteConfirmed(Alarm alarm, Bundle bundle, DialogInterface alertDialog, int button)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
        {
            ((MainActivity) context).removeShortcut(alarm.getId());
            ((MainActivity) context).disableShortcut(alarm.getId());
        }

        bundle.putString("option_chosen", "Delete");
        analytics.logEvent("alarm_delete_dialog", bundle);
        alarmStore.deleteAlarm(alarm);
    }

    private void onDeleteCancelled(Bundle bundle, DialogInterface alertDialog, int button)
    {
        bundle.putString("option_chosen", "No");
        analytics.logEvent("alarm_delete_dialog", bundle);
    }

    /**
     * The dialog depends on how many active schedules use this alarm. More than one shows that
     * count with a refusal, exactly one shows a single-schedule refusal, and only zero offers
     * delete and cancel buttons. For example, 3 active schedules gives a message that starts with
     * 3 and a button that only closes the dialog, since its listener is null.
     */
    private void onDeleteClicked(Alarm alarm, View rowView)
    {
        Bundle bundle = new Bundle();
        bundle.putString("button_clicked", "Delete");
        analytics.logEvent("alarms_screen_btn_click", bundle);
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);

        int activeSchedules = alarmStore.countActiveSchedules(alarm.getId());
        if(activeSchedules > 1)
        {
            analytics.logEvent("delete_rejected_active_schedule", null);

            deleteDialog.setTitle(context.getString(R.string.s21_7));
            deleteDialog.setMessage(activeSchedules + " " + context.getString(R.string.s21_11));
            deleteDialog.setPositiveButton(context.getString(R.string.s21_10), null);
        }
        else if(activeSchedules == 1)
        {
            analytics.logEvent("delete_rejected_active_schedule", null);

            deleteDialog.setTitle(context.getString(R.string.s21_8));
            deleteDialog.setMessage(context.getString(R.string.s21_9));
            deleteDialog.setPositiveButton(context.getString(R.string.s21_10), null);
        }
        else
        {
            // A separate bundle for the dialog's outcome, shared by both buttons and filled only
            // when one of them is tapped.
            Bundle dialogBundle = new Bundle();
            deleteDialog.setTitle(context.getString(R.string.s8_7));
            deleteDialog.setMessage(context.getString(R.string.s8_8));
            deleteDialog.setPositiveButton(context.getString(R.string.s8_4), (DialogInterface alertDialog, int button) -> onDeleteConfirmed(alarm, dialogBundle, alertDialog, button));
            deleteDialog.setNegativeButton(context.getString(R.string.s1_6), (DialogInterface alertDialog, int button) -> onDeleteCancelled(dialogBundle, alertDialog, button));
        }

        AlertDialog dialog = deleteDialog.create();
        dialog.show();
    }

    private void onPinClicked(Alarm alarm, View v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("button_clicked", "Pin");
        analytics.logEvent("alarms_screen_btn_click", bundle);
        // Pinning needs API level M or above; older devices log an unsupported event and show a
        // toast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ((MainActivity) context).pinShortcut(alarm);
        }
        else
        {
            analytics.logEvent("pinning_tried_but_unsupported", null);
            Toast.makeText(context, context.getString(R.string.s8_9), Toast.LENGTH_SHORT).show();
        }
    }
}
