/*
 * Lists stored alarms in a RecyclerView and marks which of them are active. onViewCreated builds
 * an AlarmListAdapter around a fragment-scoped AlarmViewModel, then observes two LiveData streams
 * for the view's lifetime. The first is the alarm list, which toggles between the list and the
 * empty message before going to the adapter. The second is the active alarm ids from
 * FavoritesViewModel, which are passed to the adapter as they are. A screen view is logged in
 * onResume when an analytics instance was obtained.
 */
package yash.naplarmuno.storedalarms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alarm.db.Alarm;
import alarm.db.AlarmViewModel;

import app.util.LogUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import data.FavoritesViewModel;

import yash.naplarmuno.R;

public class MyNaplarmsActivity extends Fragment {

    private AlarmListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyMessage;
    private final String logTag = MyNaplarmsActivity.class.getSimpleName() + "Logs";
    private FirebaseAnalytics analytics;

    private void showAlarms(List<Alarm> alarms) {
        // An empty list shows the message and hides the list, but it still goes to the adapter so
        // stale rows are cleared.
        if (alarms.size() < 1) {
            emptyMessage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        adapter.setAlarms(alarms);
    }

    private void onActiveIdsChanged(ArrayList<Integer> activeIds) {
        LogUtils.logInfo(logTag, "active IDs changed to " + activeIds);
        adapter.setActiveAlarmIds(activeIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        if (getContext() != null) {
            // Without a context, analytics stays null, and onResume skips the screen-view event.
            analytics = FirebaseAnalytics.getInstance(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mynaplarms_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Alarms");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyMessage = view.findViewById(R.id.no_naplarms_set_msg);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        AlarmViewModel viewModel = new ViewModelProvider(this).get(AlarmViewModel.class);
        adapter = new AlarmListAdapter(getActivity(), viewModel);
        recyclerView.setAdapter(adapter);

        // The observers are registered after the adapter is created, so each callback finds the
        // adapter set. Observing with the view lifecycle owner stops updates once the view is
        // destroyed.
        viewModel.getAlarms().observe(getViewLifecycleOwner(), this::showAlarms);

        // This view model is scoped to this fragment through ViewModelProvider(this), like the
        // alarm view model above.
        FavoritesViewModel favoritesViewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);

        favoritesViewModel.getActiveAlarmIds().observe(getViewLifecycleOwner(), this::onActiveIdsChanged);
    }
}
