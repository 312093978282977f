/*
 * Shows a static smart-GPS information screen with a toolbar title and a close button and logs a
 * screen-view event. While open, it makes the status bar transparent and saves the previous color,
 * then puts that color back when its view is destroyed.
 */
package app.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import yash.naplarmuno.R;

public class SmartGpsDialog extends DialogFragment {
    public static final String TAG = SmartGpsDialog.class.getSimpleName() + "Logs";

    /** Null means nothing was saved; every color int, opaque white (-1) too, is a real color. */
    Integer savedStatusBarColor = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.smartgps_layout, container, false);

        //Firebase analytics event screen view
        if(getContext() != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SmartGPSDialog");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

        //Transparent status bar
        if (getActivity() != null) {
            // Stored in the Integer field, so any color, -1 included, counts as saved.
            savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        Toolbar toolbar = rootView.findViewById(R.id.sgps_toolbar);
        toolbar.setTitle(getString(R.string.s16_1));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        ImageButton button = (ImageButton) rootView.findViewById(R.id.sgps_close);
        button.setOnClickListener(this::onCloseClicked);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Restores before super.onDestroyView(); a null field means onCreateView had no activity,
        // and the bar is left alone.
        if (getActivity() != null && savedStatusBarColor != null) {
            getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
        }
        super.onDestroyView();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }
}
