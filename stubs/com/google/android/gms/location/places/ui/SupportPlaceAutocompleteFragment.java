// Stand-in for com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment (old
// Places API, a server): a search field. The text typed and sent (the keyboard's search/done
// action) is resolved with Android's Geocoder; the first match inside the bounds bias (else the
// first match) goes to the listener on the main looper as a Place (name, LatLng), no match to
// onError. The views carry the library's ids
// place_autocomplete_search_input and place_autocomplete_clear_button when the app defines them.
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;

/**
 * Where the library's fragment opens Google's autocomplete screen with suggestions while the user
 * types, this one suggests nothing. Nothing happens until the keyboard action, and then the device
 * Geocoder is asked for at most five matches. Below API 33 each search runs on a new background
 * thread of its own.
 */
public class SupportPlaceAutocompleteFragment extends Fragment {
    private EditText input;
    private CharSequence hint;
    private CharSequence text;
    private LatLngBounds boundsBias;
    private PlaceSelectionListener listener;
    private Geocoder geocoder;

    public SupportPlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(context);
        input.setId(idOf(context, "place_autocomplete_search_input"));
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        if (text != null) input.setText(text);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        ImageButton clear = new ImageButton(context);
        clear.setId(idOf(context, "place_autocomplete_clear_button"));
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setOnClickListener(v -> setText(""));
        root.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        input = null;
        super.onDestroyView();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) input.setHint(hint);
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) input.setText(text);
    }

    public void setBoundsBias(LatLngBounds bounds) {
        this.boundsBias = bounds;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** The Geocoder the search uses (tests feed it through Robolectric's ShadowGeocoder). */
    public Geocoder getGeocoder() {
        if (geocoder == null) geocoder = new Geocoder(requireContext());
        return geocoder;
    }

    private void search(final String query) {
        if (listener == null || query.trim().isEmpty()) return;
        final Handler main = new Handler(Looper.getMainLooper());
        final Geocoder g = getGeocoder();
        if (Build.VERSION.SDK_INT >= 33) {
            g.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    main.post(() -> deliver(query, found));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, message)));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> found = g.getFromLocationName(query, 5);
                    main.post(() -> deliver(query, found));
                } catch (IOException e) {
                    main.post(() -> listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
                }
            }).start();
        }
    }

    // The first match inside the bounds bias wins, else the first match.
    private void deliver(String query, List<Address> found) {
        if (listener == null) return;
        if (found == null || found.isEmpty()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for \"" + query + "\""));
            return;
        }
        Address address = found.get(0);
        for (Address a : found) {
            // The bounds bias only picks among the five Geocoder results, because the Geocoder
            // itself is never given the bounds.
            if (boundsBias != null && boundsBias.southwest.latitude <= a.getLatitude()
                    && a.getLatitude() <= boundsBias.northeast.latitude
                    && boundsBias.southwest.longitude <= a.getLongitude()
                    && a.getLongitude() <= boundsBias.northeast.longitude) {
                address = a;
                break;
            }
        }
        final String name = address.getFeatureName() != null ? address.getFeatureName()
                : address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
        final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
        setText(name);
        // This place carries only a name and a position, while the library's place also has an id,
        // an address and more.
        listener.onPlaceSelected(new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public String toString() {
                return "Place{" + name + ", " + latLng + "}";
            }
        });
    }

    private static int idOf(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }
}
