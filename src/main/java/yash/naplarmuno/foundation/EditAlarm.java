/*
 * Lets the user edit one stored alarm. The row chosen by MainActivity's current row id is read
 * from the naplarms table into the name, radius and description fields, and a static map image
 * previews its location. On save, the fields are written back to that same row, the app returns to
 * the alarms screen through showNAFrag, and on Android 7.1 and above the alarm's shortcut is
 * refreshed. The radius is stored in meters and is shown and entered in meters or miles, as
 * UnitsUtill.isMetric decides. While its view exists, the fragment replaces MainActivity's action
 * bar with its own toolbar.
 */
package yash.naplarmuno.Foundation;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;
import yash.naplarmuno.Utils.UnitsUtill;
import yash.naplarmuno.database.AlarmRoomDatabase;

public class EditAlarm extends Fragment {

    private static String TAG = AlarmDialog.class.getSimpleName();

    /**
     * These are bound in onViewCreated. readRadLocData fills them and insertFullData reads them
     * back, so both need onViewCreated to have run first.
     */
    TextInputEditText EditNapRad, EditNapName, EditNapDesc;
    ImageView mLocPreview;

    int mID;
    double mRad;
    double mLat, mLng;

    public EditAlarm() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_alarm_layout, container, false);

        ((MainActivity)getActivity()).hideActionBar();

        // The fragment's own toolbar becomes the support action bar. MainActivity's bar is hidden
        // just above and shown again in onDestroyView.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.edit_toolbar);
        toolbar.setTitle("Edit Alarm");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The close icon replaces the up arrow. A tap on it arrives in onOptionsItemSelected as
        // android.R.id.home, which asks before discarding edits.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment, and the save action would never appear.
        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EditNapName = (TextInputEditText) view.findViewById(R.id.edit_dialog_name);
        EditNapRad = (TextInputEditText) view.findViewById(R.id.edit_dialog_radius);
        EditNapDesc = (TextInputEditText) view.findViewById(R.id.edit_dialog_desc);
        TextInputLayout radiusLayout = (TextInputLayout) view.findViewById(R.id.edit_dialog_radius_layout);
        mLocPreview = (ImageView) view.findViewById(R.id.edit_loc_preview_image);

        // The hint names the unit the radius field uses, matching the conversions in
        // readRadLocData and insertFullData.
        if (UnitsUtill.isMetric(getContext())) {
            radiusLayout.setHint("Radius (in meters)");
        } else {
            radiusLayout.setHint("Radius (in miles)");
        }

        // This runs only after all fields are bound, because it writes into them.
        readRadLocData();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items the activity already added, so only the actions from editmenu show.
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.editmenu, menu);
    }

    /**
     * Loads the alarm whose _id equals MainActivity.getmRowID() and fills the form and the map
     * preview. If no row matches, the loop body never runs and the fields stay empty.
     */
    private void readRadLocData() {

        String[] columns = {"naplarm_name", "radius",
                "latitude", "longitude",
                "description"};

        String[] whereArgs = {String.valueOf(((MainActivity) getActivity()).getmRowID())};

        Cursor cursor = ((MainActivity)getActivity()).getDatabase().query("naplarms",
                columns, "_id = ?", whereArgs, null, null, null);

        // The finally block closes the cursor even if filling the views throws.
        try {

            int nameIndex = cursor.getColumnIndex("naplarm_name");
            int radIndex = cursor.getColumnIndex("radius");
            int latIndex = cursor.getColumnIndex("latitude");
            int lngIndex = cursor.getColumnIndex("longitude");
            int descIndex = cursor.getColumnIndex("description");

            Log.d(TAG, String.valueOf(nameIndex));
            Log.d(TAG, String.valueOf(lngIndex));
            Log.d(TAG, String.valueOf(descIndex));

            while (cursor.moveToNext()) {
                // Dark theme chooses the dark map style and the dark placeholder; the rest of the
                // URL is the same in both branches. It asks for a 600x300 image at zoom 15 with
                // one orange marker at the alarm's latitude,longitude, where %7C is the URL
                // encoding of the | that separates marker options.
                if (ProUtil.isDarkThemeEnabled(getContext())) {
                    String mapUrl = "https://maps.googleapis.com/maps/api/staticmap" +
                            "?size=600x300&zoom=15&" +
                            getContext().getResources().getString(R.string.dark_map_style) +
                            "&markers=%7Ccolor:orange%7Clabel:%7C" + String.valueOf(cursor.getDouble(latIndex)) + ","
                            + String.valueOf(cursor.getDouble(lngIndex)) + "&key=" + getContext().getResources().getString(R.string.apikey);
                    // Glide shows the placeholder until the image has loaded, so without a network
                    // connection the placeholder stays.
                    Glide
                            .with(getContext())
                            .load(mapUrl)
                            .placeholder(R.drawable.needs_net_dark)
                            .into(mLocPreview);
                } else {
                    String mapUrl = "https://maps.googleapis.com/maps/api/staticmap" +
                            "?size=600x300&zoom=15&" +
                            getContext().getResources().getString(R.string.mapstyle) +
                            "&markers=%7Ccolor:orange%7Clabel:%7C" + String.valueOf(cursor.getDouble(latIndex)) + ","
                            + String.valueOf(cursor.getDouble(lngIndex)) + "&key=" + getContext().getResources().getString(R.string.apikey);
                    Glide
                            .with(getContext())
                            .load(mapUrl)
                            .placeholder(R.drawable.needs_net)
                            .into(mLocPreview);
                }


                // The column holds meters whatever unit the screen uses.
                double radMeters = cursor.getDouble(radIndex);

                if (UnitsUtill.isMetric(getContext())) {
                    // Whole values drop the decimal part: 500.0 shows as 500, while 500.5 stays
                    // 500.5.
                    EditNapRad.setText(radMeters == (int) radMeters ? String.valueOf((int) radMeters) : String.valueOf(radMeters));
                } else {
                    // In imperial mode the field shows the stored meters converted to miles by
                    // UnitsUtill.MetersToMiles.
                    EditNapRad.setText(String.valueOf(UnitsUtill.MetersToMiles(radMeters)));
                }


                // A null name or description leaves that field empty instead of showing text.
                if (cursor.getString(nameIndex) != null) {
                    EditNapName.setText(cursor.getString(nameIndex));
                }

                if (cursor.getString(descIndex) != null) {
                    EditNapDesc.setText(cursor.getString(descIndex));
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Restores the activity's own action bar, which onCreateView hid.
        Log.d(TAG, "onDestroyView ran");
        ((MainActivity)getActivity()).showActionBar();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy ran");
        super.onDestroy();
    }

    /**
     * Writes the form back to the row whose _id equals MainActivity.getmRowID(). All three columns
     * are overwritten, so a cleared name or description is saved as an empty string.
     */
    private void insertFullData() {

        String[] whereArgs = {String.valueOf(((MainActivity) getActivity()).getmRowID())};
        ContentValues values = new ContentValues();

        String tempRad = EditNapRad.getText().toString();

        // A lone point is no number, so it is saved as 0 like an empty field.
        if (tempRad.equals("") || tempRad.equals(".")) {
            tempRad = String.valueOf(0);
            values.put("radius", tempRad);
        } else {
            // Metric text is stored exactly as typed. Miles are parsed and converted to meters, so
            // the column keeps meters in both modes.
            if (UnitsUtill.isMetric(getContext())) {
                values.put("radius", tempRad);
            } else {
                values.put("radius", String.valueOf(UnitsUtill.MilestoMeters(Double.parseDouble(tempRad))));
            }
        }

        values.put("naplarm_name", EditNapName.getText().toString());
        values.put("description", EditNapDesc.getText().toString());

        ((MainActivity) getActivity()).UpdateDataInTable(values, "_id = ?", whereArgs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save writes the row first and then returns to the alarms screen. On Android 7.1 and
        // above, the shortcut refresh reads the alarm through AlarmRoomDatabase by the same row id
        // after the write.
        if (id == R.id.action_edit_save) {
            insertFullData();
            ((MainActivity) getActivity()).showNAFrag();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ((MainActivity) getActivity()).updateShortcut(AlarmRoomDatabase.getInstance(getContext()).alarmDao().getById((int) ((MainActivity) getActivity()).getmRowID()));
            }
            return true;
        } else if (id == android.R.id.home) {
            // Leaving by the close icon asks first. Yes returns to the alarms screen without
            // calling insertFullData, and No only closes the dialog.
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(getContext());
            alertdialog.setTitle("Discard Changes?");
            alertdialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).showNAFrag();
                }
            });
            alertdialog.setNegativeButton("No", null);

            AlertDialog dialog = alertdialog.create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
