/*
 * Feeds the list of active alarms to a RecyclerView, ordered from nearest to farthest.
 * setAlarmsAndDistances takes two parallel lists, groups the alarms by distance and rebuilds both
 * lists in ascending order before redrawing; bindRow then reads the same position from both. Each
 * row shows the alarm name, a type icon that explains itself in a toast, and a formatted distance.
 * It also has buttons that either stop the alarm through MainActivity after a confirm dialog or
 * open the edit screen with the alarm.
 */
package yash.naplarmuno.alarmui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import alarm.db.Alarm;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DistanceUtils;
import app.util.LogUtils;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

public class ActiveAlarmsAdapter extends RecyclerView.Adapter {

    private static final String logTag = ActiveAlarmsAdapter.class.getSimpleName() + "Logs";

    /**
     * Parallel to distances: index i of each describes the same alarm. Both are replaced together
     * in setAlarmsAndDistances and stay null until its first accepted call.
     */
    private List alarms;
    private ArrayList distances;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Assigned in onCreateViewHolder; the click handlers that log to it exist only on rows created
     * there.
     */
    FirebaseAnalytics analytics;

    @SuppressWarnings("WeakerAccess")
    static class AlarmRowHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageButton closeButton;
        final TextView distanceView;
        final ImageButton editButton;
        final ImageView typeIcon;

        AlarmRowHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.aal_alarm_name);
            this.closeButton = itemView.findViewById(R.id.aal_close);
            this.distanceView = itemView.findViewById(R.id.aal_distance_to_alarm);
            this.editButton = itemView.findViewById(R.id.aal_edit);
            this.typeIcon = itemView.findViewById(R.id.aal_alarm_type_icon);

        }
    }

    ActiveAlarmsAdapter(Activity context) {
        this.activity = context;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public AlarmRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.active_alarms_row, parent, false);
        analytics = FirebaseAnalytics.getInstance(activity);
        return new AlarmRowHolder(itemView);
    }

    void setAlarmsAndDistances(List alarms, ArrayList incomingDistances) {
        LogUtils.logVerbose(logTag, "in set alarm & distance details");
        // Null or mismatched lists are ignored, which leaves the rows already shown unchanged and
        // skips the redraw.
        if (incomingDistances == null || alarms== null || (incomingDistances.size() != alarms.size())) {
            return;
        }
        LogUtils.logVerbose(logTag, "all conditions met to set");

        // A multimap lets alarms at the same distance share one key, and ArrayListMultimap keeps
        // them in the order they were added.
        Multimap alarmsByDistance = ArrayListMultimap.create();

        for (int i=0; i<incomingDistances.size(); i++) {
            alarmsByDistance.put((Integer) incomingDistances.get(i), (Alarm) alarms.get(i));
        }

        ArrayList sortedDistances = Lists.newArrayList();
        List sortedAlarms = Lists.newArrayList();
        // distances in ascending order
        List<Integer> keys = (List<Integer>) Ordering.natural().sortedCopy(alarmsByDistance.keySet());

        for (Integer distance : keys){
            for (Alarm alarm : (Collection<Alarm>) alarmsByDistance.get(distance)) {
                sortedDistances.add(distance);
                sortedAlarms.add(alarm);
            }
        }

        this.distances = sortedDistances;
        this.alarms = sortedAlarms;

        notifyDataSetChanged();
    }

    // called when an AlarmRow is scrolled onto the screen, this method sets the held values to the appropriate
    // UI elements

    public void bindRow(@NonNull AlarmRowHolder holder, int position) {
        if (alarms != null) {
            LogUtils.logVerbose(logTag, distances+" distances");
            LogUtils.logVerbose(logTag, alarms+" distances");

            // Position indexes alarms and distances alike, which holds because both lists are
            // filled in the same loop.
            Alarm alarm = (Alarm) alarms.get(position);

            String alarmName = alarm.getName();

            // An unnamed alarm is labelled with a fixed string followed by its ID.
            if (alarmName.equals("")){
                alarmName = activity.getString(R.string.s3_6) + alarm.getId();
            }

            holder.nameView.setText(alarmName);

            //Icon image
            if(alarm.getType()==1){
                holder.typeIcon.setImageDrawable(activity.getDrawable(R.drawable.entry_in));
                holder.typeIcon.setOnClickListener(this::onEntryIconClicked);
            } else {
                holder.typeIcon.setImageDrawable(activity.getDrawable(R.drawable.exit_out));
                holder.typeIcon.setOnClickListener(this::onExitIconClicked);
            }

            // alarm is captured per bind, so each row's buttons act on that row's alarm.
            holder.closeButton.setOnClickListener(view -> showStopDialog(alarm, view));

            holder.editButton.setOnClickListener(view -> onEditClicked(alarm, view));

            if (this.distances != null) {
                // if we only have one alarm in the list, we hide the distance text view
                if (distances.size() == 1) {
                    holder.distanceView.setVisibility(View.GONE);
                } else {
                    holder.distanceView.setVisibility(View.VISIBLE);
                    String distanceText;
                    // The unit setting picks the formatter, and the stored value is unboxed from
                    // Integer to int.
                    if(DistanceUtils.usesMetric(activity)){
                        distanceText = DistanceUtils.formatDistanceMetric((int) distances.get(position), activity);
                    } else {
                        distanceText = DistanceUtils.formatDistanceImperial((int) distances.get(position));
                    }
                    holder.distanceView.setText(distanceText);
                }
            }
        }
    }

    private void showStopDialog(Alarm alarm, View view){
        //Firebase Analytics
        Bundle params = new Bundle();
        params.putString("button_clicked", "Stop Alarm");
        analytics.logEvent("track_screen_btn_click", params);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.s15_5));
        alertDialog.setPositiveButton(activity.getString(R.string.s1_5), (dialogInterface, which) -> onStopConfirmed(alarm, dialogInterface, which));
        // The negative button has no listener, so it only closes the dialog; only the positive
        // button reaches onStopConfirmed.
        alertDialog.setNegativeButton(activity.getString(R.string.s1_6), null);
        alertDialog.create().show();
    }

    private void onStopConfirmed(Alarm alarm, DialogInterface dialogInterface, int which){
        // The size is read when the user confirms. Stopping the last listed alarm also moves to
        // the create screen through the global action, since the list would then be empty. The
        // cast requires the host activity to be MainActivity.
        if (alarms.size() == 1) {
            ((MainActivity) activity).stopAlarmService(alarm.getId());
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_global_nav_create);
        } else {
            ((MainActivity) activity).stopAlarmService(alarm.getId());
        }
    }

    private void onEditClicked(Alarm alarm, View view){
        //Firebase Analytics
        Bundle params = new Bundle();
        params.putString("button_clicked", "Edit Alarm");
        analytics.logEvent("track_screen_btn_click", params);

        // The controller is found from the clicked view, and the alarm travels to the edit
        // destination as a Serializable under the key "alarm".
        NavController controller = Navigation.findNavController(view);
        Bundle bundle = new Bundle();
        bundle.putSerializable("alarm", alarm);
        controller.navigate(R.id.action_nav_track_to_nav_edit, bundle);
    }

    private void onEntryIconClicked(View view){
        Toast.makeText(activity, activity.getString(R.string.s3_13), Toast.LENGTH_SHORT).show();
    }

    private void onExitIconClicked(View view){
        Toast.makeText(activity, activity.getString(R.string.s3_14), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {
        // Zero until setAlarmsAndDistances first accepts data.
        return (alarms == null) ? 0 : alarms.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns AlarmRowHolder.
        bindRow((AlarmRowHolder) holder, position);
    }
}
