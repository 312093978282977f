// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK, a
// server): a screen with one search field (id android.R.id.edit). The text sent with the
// keyboard's search/done action is resolved with Android's Geocoder; the first match inside the
// intent's bounds (else the first match) is returned as RESULT_OK with the Place (requested
// fields only), no match as RESULT_ERROR with a Status; Back gives RESULT_CANCELED. Declared in
// the app's manifest.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        setContentView(input);
    }

    /** The Geocoder the search uses (tests feed it through Robolectric's ShadowGeocoder). */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    private void search(final String query) {
        if (query.trim().isEmpty()) return;
        final Handler main = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    main.post(() -> deliver(query, found));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> finishWithError(new Status(CommonStatusCodes.NETWORK_ERROR, message)));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> found = geocoder.getFromLocationName(query, 5);
                    main.post(() -> deliver(query, found));
                } catch (IOException e) {
                    main.post(() -> finishWithError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
                }
            }).start();
        }
    }

    private void deliver(String query, List<Address> found) {
        if (found == null || found.isEmpty()) {
            finishWithError(new Status(CommonStatusCodes.ERROR, "No place found for \"" + query + "\""));
            return;
        }
        double[] bias = getIntent().getDoubleArrayExtra(Autocomplete.EXTRA_BIAS);
        Address address = found.get(0);
        for (Address a : found) {
            if (bias != null && bias[0] <= a.getLatitude() && a.getLatitude() <= bias[2]
                    && bias[1] <= a.getLongitude() && a.getLongitude() <= bias[3]) {
                address = a;
                break;
            }
        }
        String[] names = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        List<String> fields = names == null ? Arrays.asList() : Arrays.asList(names);
        Place.Builder place = Place.builder();
        if (fields.contains(Place.Field.NAME.name())) {
            // The name is the Geocoder's feature name, else the first address line, else the typed
            // text; the Places SDK returns the place's own listed name.
            place.setName(address.getFeatureName() != null ? address.getFeatureName()
                    : address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query);
        }
        if (fields.contains(Place.Field.LAT_LNG.name())) {
            place.setLatLng(new LatLng(address.getLatitude(), address.getLongitude()));
        }
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place.build()));
        finish();
    }

    private void finishWithError(Status status) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
