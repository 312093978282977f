/*
 * Shows the favorite alarms as cards in a RecyclerView. The favorite ids are stored as a string
 * set under "favorite_list" in the "naplarm_file" preferences. They select rows from the
 * "naplarms" table, and each row becomes a NaplarmCardModel in naplarmCards, the same list
 * NaplarmAdapter reads. Card buttons reach the adapter's listener as a code and a position. For
 * start, edit and pin the fragment hands the row id to MainActivity; for unfavorite and delete it
 * confirms first, then updates the list, preferences, shortcuts and, on delete, the database.
 * retrieveList touches views that onViewCreated assigns, so it needs that to have run first.
 */
package yash.naplarmuno.StoredAlarms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.database.AlarmRoomDatabase;

/**
 * Holds the favorite cards and the adapter bound to them; the adapter keeps this same list object,
 * so editing naplarmCards and notifying the adapter is how the display changes.
 */
public class FavoriteAlarmsFragment extends Fragment {

    RecyclerView mRecyclerView;
    NaplarmAdapter mAdapter;
    /**
     * Shared with mAdapter by reference; retrieveList clears and refills it in place rather than
     * replacing it, so the adapter keeps seeing the current cards.
     */
    ArrayList<NaplarmCardModel> naplarmCards = new ArrayList<>();
    /**
     * Shown in place of the RecyclerView whenever no favorite cards remain.
     */
    ConstraintLayout mNoNaplarmsMessageView;

    final static String TAG = "FavoriteAlarmsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mynaplarms_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNoNaplarmsMessageView = view.findViewById(R.id.no_naplarm_msg_fav);
        TextView mNoNapFavNotesTv = view.findViewById(R.id.nap_fav_note);
        TextView mNoNapFavHeaderTv = view.findViewById(R.id.mynapfav_h2);
        View headerSeparator = view.findViewById(R.id.fav_sep1);
        ImageView mNoNapFavImg = view.findViewById(R.id.no_nap_fav_tut);
        // Glide loads into this target rather than straight into the ImageView; this Glide target
        // type can play an animated drawable.
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(mNoNapFavImg);
        // Up to Android 7.0 (N) the empty-state tutorial shows the pin image and pin header and
        // hides the note and separator. Later versions show the shortcut image, note and header,
        // matching the shortcut calls made below from 7.1 (N_MR1) on.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N) {
            Glide.with(getContext()).load(R.drawable.app_shortcut).into(target);
            mNoNapFavNotesTv.setVisibility(View.INVISIBLE);
            mNoNapFavHeaderTv.setText(getString(R.string.fav_cap_pin));
            headerSeparator.setVisibility(View.INVISIBLE);
        } else {
            Glide.with(getContext()).load(R.drawable.nap_fav_555).into(target);
            mNoNapFavNotesTv.setText(getString(R.string.fav_note_text_shortcuts));
            mNoNapFavHeaderTv.setText(getString(R.string.fav_cap_shortcuts));
        }

        // initialize RecyclerView
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Create an adapter
        mAdapter = new NaplarmAdapter(getContext(),
                naplarmCards, new NaplarmAdapter.ClickListener() {
            // The position indexes naplarmCards. prim_key, the card's id, is the _id of its row in
            // the naplarms table, the string stored in the favorite set, and the key passed to
            // MainActivity's shortcut methods.
            @Override
            public void onButtonClicked(int buttonID, final int adapter_position) {

                // 0 = start
                // 1 = add remove from favorite
                // 2 = edit
                // 3 = delete
                // 4 = pin
                final int prim_key = naplarmCards.get(adapter_position).getList_id();

                switch (buttonID) {
                    // Start and edit (case 2) both pass the row id to MainActivity through
                    // setmRowID before asking it to show a screen, so the id is in place when that
                    // screen appears.
                    case 0:
                        ((MainActivity) getActivity()).setmRowID(prim_key);
                        ((MainActivity) getActivity()).showASFrag();
                        break;
                    // Clicking the favorite toggle has already flipped its checked state on
                    // screen, so nothing is stored until the dialog is answered.
                    case 1:
                        // add/remove from favorites
                        AlertDialog.Builder favRemoveDialogBuilder;
                        favRemoveDialogBuilder = new AlertDialog.Builder(getContext());
                        favRemoveDialogBuilder.setTitle("Are you sure to un-favorite this alarm? \uD83D\uDC94");
                        favRemoveDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sp = getActivity().getSharedPreferences(
                                        "naplarm_file", Context.MODE_PRIVATE);
                                SharedPreferences.Editor sp_ed = sp.edit();
                                // adapter_position was captured when the button was clicked; the
                                // card is removed and the whole list redrawn before the stored set
                                // is edited.
                                naplarmCards.remove(adapter_position);
                                mAdapter.notifyDataSetChanged();

                                // With the last favorite gone, the empty-state message replaces
                                // the list.
                                if (naplarmCards.size() < 1) {
                                    mNoNaplarmsMessageView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }

                                // Remove this entry from the persistence set
                                Set<String> favorite_ids = new HashSet<>(sp.getStringSet("favorite_list", new HashSet<String>()));
                                // The id is removed from a HashSet copy, because the set returned
                                // by getStringSet must not be changed in place; the copy is what
                                // putStringSet stores.
                                favorite_ids.remove(String.valueOf(prim_key));

                                // App shortcuts exist from Android 7.1 (N_MR1), so this alarm's
                                // shortcut is removed only there.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                                    ((MainActivity) getActivity()).removeShortcut(prim_key);
                                }

                                sp_ed.putStringSet("favorite_list", favorite_ids);
                                // commit writes synchronously, so a later retrieveList reads the
                                // updated set.
                                sp_ed.commit();
                            }
                        });
                        // Rebuilding the list re-sets the adapter, which rebinds every toggle from
                        // its card; every card here is a favorite, so the flipped toggle shows as
                        // checked again.
                        favRemoveDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // refresh the list.
                                retrieveList();
                            }
                        });
                        AlertDialog favRemoveDialog = favRemoveDialogBuilder.create();
                        favRemoveDialog.show();
                        break;
                    case 2:
                        ((MainActivity) getActivity()).setmRowID(prim_key);
                        ((MainActivity) getActivity()).showEAFrag();
                        break;
                    // Delete removes the card, then the stored favorite and shortcut, then the
                    // database row, all only after the user confirms.
                    case 3:
                        // delete
                        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getContext());
                        deleteDialogBuilder.setTitle("Are you sure you want to delete this alarm?");
                        deleteDialogBuilder.setMessage("This cannot be undone.");
                        deleteDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                naplarmCards.remove(adapter_position);
                                mAdapter.notifyDataSetChanged();

                                // Set up shared preferences
                                SharedPreferences sp = getActivity().getSharedPreferences(
                                        "naplarm_file", Context.MODE_PRIVATE);
                                SharedPreferences.Editor sp_ed = sp.edit();
                                Set<String> favorite_ids = new HashSet<>(sp.getStringSet("favorite_list", new HashSet<String>()));
                                // Only a favorite has an entry in the set, so only then is the
                                // entry dropped and its shortcut removed. The shortcut is disabled
                                // below on 7.1 and later either way.
                                if (favorite_ids.contains(String.valueOf(prim_key))) {
                                    favorite_ids.remove(String.valueOf(prim_key));
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                                        ((MainActivity) getActivity()).removeShortcut(prim_key);
                                    }
                                }
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
                                    ((MainActivity) getActivity()).disableShortcut(prim_key);
                                }
                                sp_ed.putStringSet("favorite_list", favorite_ids);
                                sp_ed.commit();

                                // Delete query
                                SQLiteDatabase db = ((MainActivity) getActivity()).getDatabase();
                                // The id is bound to the single ? placeholder, so with prim_key 7
                                // the call deletes the row whose _id is 7.
                                String selectionDeleted = "_id = ?";
                                String[] selectionArgs = {String.valueOf(prim_key)};
                                db.delete("naplarms",
                                        selectionDeleted,
                                        selectionArgs);
                                if (naplarmCards.size() < 1) {
                                    mNoNaplarmsMessageView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        });
                        // The No button has no listener, so the dialog just closes and nothing
                        // changes.
                        deleteDialogBuilder.setNegativeButton("No", null);
                        AlertDialog deleteDialog = deleteDialogBuilder.create();
                        deleteDialog.show();
                        break;
                    // Pinning needs Android 6.0 (M); earlier versions only get a toast. Otherwise
                    // the alarm is fetched by primary key with getById from AlarmRoomDatabase's
                    // alarmDao and passed to MainActivity.pinShortcut.
                    case 4:
                        // pin symmetrical shortcuts
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            Toast.makeText(getContext(), "Pinning supported only on devices running Android 6.0 and up.", Toast.LENGTH_SHORT).show();
                        } else {
                            ((MainActivity) getActivity()).pinShortcut(AlarmRoomDatabase.getInstance(getContext()).alarmDao().getById(prim_key));
                        }
                        break;
                }
            }
        });

        // Initially populate the card views
        retrieveList();
    }

    /**
     * Reloads the list each time this tab becomes visible, so favorites changed elsewhere show up.
     * The activity check skips calls made while the fragment has no activity, since retrieveList
     * needs it for preferences and the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            // Refresh the list whenever the tab becomes visible
            retrieveList();
        }
    }

    /**
     * Rebuilds naplarmCards from scratch. It reads the favorite ids and queries the naplarms table
     * for rows whose _id is in that set. Each row is wrapped in a NaplarmCardModel. Finally it
     * shows either the list or the empty message. With no favorites the query is skipped and the
     * list stays empty.
     */
    public void retrieveList() {

        // Clear the existing cards
        naplarmCards.clear();

        // Get the favorite_list from shared preferences; our criteria for selection
        // will be that the '_id' should be IN the favorite_list obtained from the
        // shared preferences.
        SharedPreferences sp = getActivity().getSharedPreferences(
                "naplarm_file", Context.MODE_PRIVATE);
        Set<String> favorite_ids = new HashSet<>(sp.getStringSet("favorite_list", new HashSet<String>()));

        // Build the arguments list and one placeholder per id
        String arguments = "";
        String placeholders = "";
        // For ids {"3","7"} this builds placeholders "?,?," and arguments "'3','7',". Set order
        // does not matter, because every placeholder is the same ? and IN ignores order.
        for (String id : favorite_ids) {
            arguments = arguments + "'" + id + "',";
            placeholders = placeholders + "?,";
        }

        // An empty favorite set leaves both strings empty, so no query runs and the empty message
        // is shown.
        if (arguments.length() > 0) {
            // Remove the trailing comma; we have to do this manually for the
            // selection parameter to be used for WHERE ... IN
            arguments = arguments.substring(0, arguments.length()-1);
            // After trimming, the example gives "?,?", so selection reads "_id IN (?,?)" and takes
            // one bound argument per id.
            placeholders = placeholders.substring(0, placeholders.length()-1);
            Log.d(TAG, "Arguments:" + arguments);

            // Selection criteria
            String selection = "_id IN" + " (" + placeholders + ")";
            // One argument per id, matching the placeholder count built from the same set.
            String[] selectionArgs = favorite_ids.toArray(new String[0]);

            // Get database object
            SQLiteDatabase db = ((MainActivity) getActivity()).getDatabase();

            // Fetch records
            Cursor cursor = db.query("naplarms",
                    null, selection, selectionArgs,
                    null, null, null, null);

            // Find out the column indices
            int id_index = cursor.getColumnIndex("_id");
            int nap_name_index = cursor.getColumnIndex("naplarm_name");
            int nap_lat_index = cursor.getColumnIndex("latitude");
            int nap_lng_index = cursor.getColumnIndex("longitude");
            int nap_rad_index = cursor.getColumnIndex("radius");
            int nap_desc_index = cursor.getColumnIndex("description");
            // The favorite set is read again to set each card's flag; every returned row was
            // selected by that set, so each card comes out marked favorite.
            SharedPreferences mySharedPreferences = getActivity().getSharedPreferences(
                    "naplarm_file", Context.MODE_PRIVATE);
            Set<String> myFavIds = new HashSet<>(mySharedPreferences.getStringSet("favorite_list", new HashSet<String>()));
            while (cursor.moveToNext()) {
                int record_id = cursor.getInt(id_index);
                String record_name = cursor.getString(nap_name_index);
                double record_lat = cursor.getDouble(nap_lat_index);
                double record_lng = cursor.getDouble(nap_lng_index);
                double record_radius = cursor.getDouble(nap_rad_index);
                String record_desc = cursor.getString(nap_desc_index);
                boolean record_fav = myFavIds.contains(Integer.toString(record_id));

                NaplarmCardModel record = new NaplarmCardModel(record_id, record_name, record_lat,
                        record_lng, record_radius, record_desc, record_fav);

                naplarmCards.add(record);
            }
            cursor.close();
        }

        // Determine if the list is empty.
        // If it is, show the empty message; if not,
        // show the recyclerview.
        if (naplarmCards.size() < 1) {
            mNoNaplarmsMessageView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mNoNaplarmsMessageView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // setAdapter runs on every refresh, so all cards are rebound even when the adapter is
            // already attached, which resets each favorite toggle to its stored state.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

}
