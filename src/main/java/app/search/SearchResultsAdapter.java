/*
 * Shows a list of Alarm objects as rows, each with a title, an optional body and a click action.
 * setResults stores the list and a provider tag, then redraws. onCreateViewHolder inflates each
 * row and fetches the analytics instance, and onBindViewHolder passes each row to bindResult. A
 * row click either starts the alarm service and opens the track screen, or logs an analytics event
 * and hands the alarm to the listener.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import alarm.db.Alarm;
import app.util.AppUtils;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

/**
 * RecyclerView adapter responsible for creating and binding the views for each item in the search results.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter {

    private static final String logTag = SearchResultsAdapter.class.getSimpleName() + "Logs";

    /**
     * Receives the alarm when a row whose alarm id is 0 is clicked.
     */
    private final OnResultClickListener listener;
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Items are cast to Alarm in bindResult; while null, the adapter reports zero items.
     */
    private List results;
    /**
     * Set together with the list; the value "exit_msg" turns off click logging.
     */
    private String searchProvider;
    /**
     * Assigned in onCreateViewHolder, so it is set before any row exists to be clicked.
     */
    FirebaseAnalytics firebaseAnalytics;

    public SearchResultsAdapter(OnResultClickListener listener, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }


    /**
     * The cast needs the context to be MainActivity; the service is started for this alarm id
     * before the app navigates to the track destination.
     */
    private void openTrack(Alarm alarm, View view) {
        ((MainActivity) context).     startAlarmService(alarm.getId());
        Navigation.findNavController(view).navigate(R.id.action_global_nav_track );
    }

    private void onResultClick(Alarm alarm, View view) {
        if (!searchProvider.equals("exit_msg")) {
            Bundle params = new Bundle();
            params.putString("search_provider", searchProvider);
            firebaseAnalytics.logEvent("search_result_click", params);
        }

        // Runs whether or not an event was logged; the keyboard is hidden after the listener call.
        listener.onResultSelected(alarm);
        AppUtils.hideKeyboardForView(context, view);
    }

    public void bindResult(final ResultViewHolder holder, int position) {
        if (results != null) {

            final Alarm alarm = (Alarm) results.get(position);
            String name = alarm.getName();
            // An alarm with an empty name is titled with a string resource followed by its id,
            // e.g. the resource text plus "7".
            if (name.equals(""))
                name = context.getString(R.string.s3_6) + alarm.getId();


            // contains city, country: first part as title, the rest as body
            if (name.contains(",")) {
                // Splits only at the first comma: "Paris, France" gives title "Paris" and body "
                // France", keeping the leading space.
                String addressLocality = name.substring(0, name.indexOf(","));
                String addressCountry = name.substring( name.indexOf(",")+1);
                holder.bodyView.setVisibility(View.VISIBLE);
                holder.titleView.setText(addressLocality);
                holder.bodyView.setText(addressCountry);
            }
            else {
                // Hidden and shown on every bind because recycled holders keep the state from
                // their last row.
                holder.bodyView.setVisibility(View.GONE);
                holder.titleView.setText(name);
            }

            // A nonzero id opens tracking. If the id is 0, both coordinates are 0.0 and this is
            // the only result, the listener is cleared so no stale one stays on the recycled row.
            if (alarm.getId() != 0)
                // MyTrack Alarm Search Results ----------------------------------------------------
                holder.itemView.setOnClickListener((view) -> openTrack(alarm, view));
            else if (alarm.getLatitude() == 0.0 && alarm.getLongitude() == 0.0 && results.size() == 1)
                // Single result without a location: not clickable
                holder.itemView.setOnClickListener(null);
            else
                // New Alarm Search Results --------------------------------------------------------
                holder.itemView.setOnClickListener((view) -> onResultClick(alarm, view));
        }
    }


    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {

        View itemView = inflater.inflate(R.layout.search_results, parent, false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        return new ResultViewHolder(itemView);
    }


    /**
     * The list reference is replaced, not copied, and every row is rebound.
     */
    public void setResults(List results, String provider) {
        this.results = results;
        searchProvider = provider;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindResult((ResultViewHolder) holder, position);
    }

    public interface OnResultClickListener {
        void onResultSelected(Alarm alarm);
    }



    static class ResultViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView bodyView;

        ResultViewHolder(View itemView) {
            super(itemView);
            this.titleView =  itemView.findViewById(R.id.local_row_alarm_title);
            this.bodyView =  itemView.findViewById(R.id.local_row_alarm_body);
        }

    }





}
