/*
 * Offers a place search that opens the Google Places autocomplete overlay, biased to a rectangle,
 * and turns the chosen place into an Alarm passed to a result listener. The rectangle comes in
 * through the constructor and is also stored in the fragment arguments, which onCreate reads back,
 * so a dialog recreated by the framework keeps the same bounds. onCreateView registers the
 * activity result callback, saves and clears the status bar color and logs a screen view.
 * onViewCreated wires the buttons and hides the Places box when remote config says so, and
 * onPlaceResult handles the success, error and cancel outcomes.
 */
package app.dialogs;

import alarm.db.Alarm;

import app.search.SearchResultsAdapter;
import app.util.LogUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.List;

import yash.naplarmuno.R;

public class AltSearchDialog extends DialogFragment {

    /**
     * Set only by the full constructor; after recreation it is null until onPlaceResult looks it
     * up from the navigation host.
     */
    private SearchResultsAdapter.OnResultClickListener listener;
    private final String logTag = AltSearchDialog.class.getSimpleName() + "Logs";

    /**
     * These are the corners of the location bias rectangle, rebuilt in onCreate from the bounds
     * argument.
     */
    private LatLng northEast;
    private LatLng southWest;
    /**
     * Registered in onCreateView and cleared in onDestroyView; openPlaceSearch launches only while
     * it is non-null.
     */
    ActivityResultLauncher placeLauncher;
    private FirebaseAnalytics analytics;

    /** Null means nothing was saved; every color int, opaque white (-1) too, is a real color. */
    Integer savedStatusBarColor = null;

    /** Used when the framework recreates the dialog; the bounds come back from the arguments. */
    public AltSearchDialog() {
    }

    /**
     * ne and sw must be non-null, since their coordinates are read here.
     */
    public AltSearchDialog(SearchResultsAdapter.OnResultClickListener listener, LatLng ne, LatLng sw) {
        this.listener = listener;
        this.northEast = ne;
        this.southWest = sw;
        Bundle args = new Bundle();
        // Packs the corners in the order northeast latitude, northeast longitude, southwest
        // latitude, southwest longitude, so ne (51.6, 0.3) and sw (51.3, -0.5) give {51.6, 0.3,
        // 51.3, -0.5}; onCreate reads them back by the same indexes.
        args.putDoubleArray("bounds", new double[]{ne.latitude, ne.longitude, sw.latitude, sw.longitude});
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments were set, so the no-argument constructor only
        // works when the framework restores the bounds bundle.
        double[] bounds = requireArguments().getDoubleArray("bounds");
        northEast = new LatLng(bounds[0], bounds[1]);
        southWest = new LatLng(bounds[2], bounds[3]);
    }

    private void onPlaceResult(ActivityResult result) {
        int code = result.getResultCode();
        Intent data = result.getData();
        if (code == Activity.RESULT_OK) {
            // Only the LAT_LNG and NAME fields requested in openPlaceSearch are read from the
            // place.
            Place place = Autocomplete.getPlaceFromIntent(data);
            Alarm alarm = new Alarm();
            String placeName = place.getName();
            alarm.setName(placeName);
            LatLng latLng = place.getLatLng();
            alarm.setLatitude(latLng.latitude);
            alarm.setLongitude(latLng.longitude);
            if (listener == null) {
                // A recreated dialog hands its place to the screen shown under it.
                Fragment host = getParentFragmentManager().findFragmentById(R.id.nav_host_fragment);
                // The primary navigation fragment of the nav host's child manager must implement
                // OnResultClickListener, or this cast throws.
                listener = (SearchResultsAdapter.OnResultClickListener) host.getChildFragmentManager().getPrimaryNavigationFragment();
            }
            // The listener receives a new Alarm that holds only a name and coordinates; the dialog
            // then logs the click and dismisses itself.
            listener.onResultSelected(alarm);
            Bundle b = new Bundle();
            b.putString("search_provider", "Google Places");
            analytics.logEvent("search_result_click", b);
            dismiss();
        } else if (code == AutocompleteActivity.RESULT_ERROR) {
            LogUtils.logInfo(logTag, "place result error");
            Status status = Autocomplete.getStatusFromIntent(data);
            LogUtils.logInfo(logTag, status.getStatusMessage());
            Toast.makeText(getContext(), "There was some error, please try again later.", Toast.LENGTH_LONG).show();
        } else if (code == Activity.RESULT_CANCELED) {
            // A cancel only logs, and the dialog stays open.
            LogUtils.logInfo(logTag, "place result cancelled");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Obtain the FirebaseAnalytics instance.
        if(getContext() != null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "AltSearchDialog");
            bundle.putString("screen_class", "MainActivity");
            analytics.logEvent("screen_view", bundle);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.alt_search_layout, container, false);



        // A new launcher is registered each time the view is created, and it replaces the one in
        // the field.
        placeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onPlaceResult);

        Toolbar toolbar = view.findViewById(R.id.alts_toolbar);
        toolbar.setTitle(getString(R.string.s2_23));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // Check if activity was attached
        if(getActivity() != null) {
            // The host's color is saved so onDestroyView can restore it.
            savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        if(getActivity() != null && savedStatusBarColor != null) {
            getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
        }
        // With the launcher cleared, openPlaceSearch skips launching until the view is created
        // again.
        placeLauncher = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.alts_google_places).setOnClickListener(this::openPlaceSearch);
        ImageButton close = view.findViewById(R.id.alts_close);
        close.setOnClickListener(this::closeDialog);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        LinearLayout googlePlaces = view.findViewById(R.id.alts_places_box);
        // When g_places_disabled is true, the whole Places box is hidden; getBoolean gives false
        // for a key that has no value.
        if(remoteConfig.getBoolean("g_places_disabled")) {
            googlePlaces.setVisibility(View.GONE);
        } else {
            googlePlaces.setVisibility(View.VISIBLE);
        }

    }

    private void closeDialog(View view) {
        dismiss();
    }

    private void openPlaceSearch(View view) {
        // Only coordinates and name are requested, which is all that onPlaceResult reads.
        List<Place.Field> fields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME);
        // RectangularBounds.newInstance takes southwest first and northeast second, the reverse of
        // the constructor's order.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields)
                .setLocationBias(RectangularBounds.newInstance(southWest, northEast))
                .build(getContext());
        if(placeLauncher != null) {
            placeLauncher.launch(intent);
        }

        // Turns off the transition animation for the activity just launched.
        getActivity().overridePendingTransition(0, 0);

    }
}
