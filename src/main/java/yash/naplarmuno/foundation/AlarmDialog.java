/*
 * Shows a form for naming and describing an alarm point that the activity has already stored as a
 * temporary row. Once the view exists, it reads that row's name, radius and coordinates. It shows
 * a static map preview and the radius in the user's units, keeps the values in fields, and then
 * deletes the row. Saving builds a new row from the edited text plus the kept values and hands it
 * to the activity, while the close button drops it. The values survive recreation through the
 * saved-instance bundle, because the row no longer exists by then.
 */
package yash.naplarmuno.Foundation;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;
import yash.naplarmuno.Utils.UnitsUtill;

public class AlarmDialog extends DialogFragment {

    EditText EditNapName;
    EditText EditNapDesc;
    TextView mNapRadius;
    ImageView mLocPreview;

    private static String TAG = "AlarmDialog";

    /**
     * Radius and coordinates of the point, filled by readRadLocData or, after recreation, by
     * onCreate; insertFullData writes these fields rather than anything read back from the screen.
     */
    double mRad, mLat, mLng;

    /**
     * Set only on the save path, just before dismiss.
     */
    boolean mSaveButtonPressed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity)getActivity()).makeStatusBarTransparent(false);
        // readRadLocData deletes the temporary row, so a recreated dialog gets the point from here.
        if (savedInstanceState != null) {
            double[] radLatLng = savedInstanceState.getDoubleArray("radLatLng");
            mRad = radLatLng[0];
            mLat = radLatLng[1];
            mLng = radLatLng[2];
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order radius, latitude, longitude must match the indices 0, 1, 2 read back in
        // onCreate.
        outState.putDoubleArray("radLatLng", new double[]{mRad, mLat, mLng});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarmdialog_layout,container,false);
        ((MainActivity)getActivity()).hideActionBar();

        // The dialog's own toolbar stands in for the activity's action bar while it is shown; its
        // close icon arrives as the home item in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle("Naplarm Info");
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // Without this the fragment's menu callbacks are not invoked, so neither Save nor close
        // would respond.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditNapName = (EditText)view.findViewById(R.id.nap_name);
        EditNapDesc = (EditText)view.findViewById(R.id.nap_desc);
        mNapRadius = (TextView) view.findViewById(R.id.dialog_textview_radius);
        mLocPreview = (ImageView) view.findViewById(R.id.dialog_loc_preview_image);

        // Must run after the views are bound, because it writes into the name field, the radius
        // label and the preview image.
        readRadLocData();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the platform title bar so only the layout's toolbar shows when the fragment is
        // displayed as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes the activity's items, so the toolbar carries only the alarm menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.alarmmenu, menu);
    }

    private void readRadLocData() {
        String[] projection = { "naplarm_name", "radius", "latitude", "longitude"};
        // The temporary row is looked up by the id the activity holds, and the same id is used for
        // the delete below.
        String[] selectionArgs = { String.valueOf(((MainActivity)getActivity()).getmRowID()) };
        String selection = "_id = ?";
        Cursor cursor = ((MainActivity)getActivity()).getDatabase().query("naplarms",projection,selection,selectionArgs,null,null,null);
        try {
            int nameColumnIndex = cursor.getColumnIndex("naplarm_name");
            int radiusColumnIndex = cursor.getColumnIndex("radius");
            int latColumnIndex = cursor.getColumnIndex("latitude");
            int lngColumnIndex = cursor.getColumnIndex("longitude");

            // If the row is already gone, as after recreation, the body never runs and the fields
            // keep the values restored in onCreate.
            while (cursor.moveToNext()) {

                // Checking if dark theme is enabled or disabled and load the corresponding map image.
                if (ProUtil.isDarkThemeEnabled(getContext())) {
                    // Requests a static map image at zoom 15 with a marker at the row's point,
                    // styled by a string resource and keyed from resources; the placeholder shows
                    // until Glide has the image.
                    String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x300&zoom=" + 15 + "&" + getContext().getResources().getString(R.string.dark_map_style) + "&markers=%7Ccolor:orange%7Clabel:%7C" + String.valueOf(cursor.getDouble(latColumnIndex)) + "," + String.valueOf(cursor.getDouble(lngColumnIndex)) + "&key=" + getContext().getResources().getString(R.string.apikey);
                    Glide.with(getContext()).load(mapUrl).placeholder(R.drawable.needs_net_dark).into(mLocPreview);
                } else {
                    String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x300&zoom=" + 15 + "&" + getContext().getResources().getString(R.string.mapstyle) + "&markers=%7Ccolor:orange%7Clabel:%7C" + String.valueOf(cursor.getDouble(latColumnIndex)) + "," + String.valueOf(cursor.getDouble(lngColumnIndex)) + "&key=" + getContext().getResources().getString(R.string.apikey);
                    Glide.with(getContext()).load(mapUrl).placeholder(R.drawable.needs_net).into(mLocPreview);
                }

                String name = cursor.getString(nameColumnIndex);
                // Truncated to int for display only, e.g. 250.7 becomes 250 before formatting;
                // mRad below keeps the full value.
                int radius = (int) cursor.getDouble(radiusColumnIndex);

                if (name != null) {
                    EditNapName.setText(name);
                }

                String unit;
                // Picks metric or imperial text according to the user's unit setting.
                if (UnitsUtill.isMetric(getContext())) {
                    unit = UnitsUtill.formatMetric(radius);
                } else {
                    unit = UnitsUtill.formatImperial(radius);
                }
                mNapRadius.setText("Radius: " + unit);

                mRad = cursor.getDouble(radiusColumnIndex);
                mLat = cursor.getDouble(latColumnIndex);
                mLng = cursor.getDouble(lngColumnIndex);

                // The row is deleted as soon as its values are copied, so closing without saving
                // leaves no row, and saving inserts a fresh one.
                String whereClause = "_id = ?";
                String[] whereArgs = { String.valueOf(((MainActivity)getActivity()).getmRowID()) };
                ((MainActivity)getActivity()).getDatabase().delete("naplarms",whereClause,whereArgs);

                Log.d(TAG, "Deleted temp alarm");

                // A special radius and name combination toggles the pro features.
                if (mRad == 14780963.0) {
                    if (name.equals("Timbuktu")) {

                        // Flips the current state: enabling also switches to the dark theme, while
                        // disabling leaves the theme as it is.
                        if (ProUtil.isProEnabled(getContext())) {
                            ProUtil.enablePro(getContext(), false);
                            Toast.makeText(getContext(), "Secret Code Entered. Pro De-activated.", Toast.LENGTH_LONG).show();
                        } else {
                            ProUtil.enablePro(getContext(), true);
                            ProUtil.changeToDarkTheme(getContext(), true);
                            Toast.makeText(getContext(), "Secret Code Entered. Pro Activated!", Toast.LENGTH_LONG).show();
                        }

                        ((MainActivity) getActivity()).showActionBar();
                        ((MainActivity) getActivity()).makeStatusBarTransparent(true);
                        // The action bar and status bar are restored first because this dialog
                        // replaced them; the activity is then recreated so the changed settings
                        // take effect.
                        dismiss();
                        getActivity().recreate();

                    }
                }
            }

        } finally {
            cursor.close();
        }
    }

    private void insertFullData() {

        ContentValues contentValues = new ContentValues();
        // Name and description come from the text fields and may be empty strings; radius and
        // coordinates come from the values copied out of the deleted row.
        contentValues.put("naplarm_name", EditNapName.getText().toString());
        contentValues.put("radius", mRad);
        contentValues.put("latitude", mLat);
        contentValues.put("longitude", mLng);
        contentValues.put("description", EditNapDesc.getText().toString());

        ((MainActivity)getActivity()).InsetDataInTable(contentValues);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Unlike the close path below, this path does not call makeStatusBarTransparent.
            insertFullData();
            ((MainActivity)getActivity()).showActionBar();
            ((MainActivity)getActivity()).showASFrag();
            mSaveButtonPressed = true;
            dismiss();
            return true;
        } else if (id == android.R.id.home) {
            ((MainActivity)getActivity()).showActionBar();
            ((MainActivity)getActivity()).makeStatusBarTransparent(true);
            // Closing inserts nothing, and since readRadLocData already deleted the temporary row,
            // the point is discarded.
            dismiss();
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
