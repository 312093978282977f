/*
 * Lists every alarm in the naplarms table as cards and routes each card's buttons to open,
 * favorite, edit, delete or pin-shortcut actions. retrieveList rebuilds the static naplarmCards
 * list from the database, adding the favorite ids kept in SharedPreferences. The adapter draws
 * that same list, so clearing and refilling it changes what the adapter shows. Open and edit first
 * store the row id in MainActivity and then switch fragments; EditAlarm reads the id back through
 * getmRowID. Favoriting and deleting keep the preference set, the launcher shortcuts and the table
 * in step.
 */
package yash.naplarmuno.Foundation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.StoredAlarms.NaplarmAdapter;
import yash.naplarmuno.StoredAlarms.NaplarmCardModel;
import yash.naplarmuno.database.AlarmRoomDatabase;

public class MyNaplarmsActivity extends Fragment {

    RecyclerView mRecyclerView;
    NaplarmAdapter mAdapter;
    /**
     * Being static, the list outlives each fragment instance and is shared by all of them.
     * retrieveList clears it before refilling, so rows are never added twice.
     */
    static ArrayList<NaplarmCardModel> naplarmCards = new ArrayList<>();
    /**
     * Shown in place of the list whenever naplarmCards is empty.
     */
    LinearLayout mNoNaplarmsMessageView;

    public MyNaplarmsActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.mynaplarms_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Message shown when there are no naplarms.
        mNoNaplarmsMessageView = (LinearLayout) view.findViewById(R.id.no_naplarms_msg_all);

        //Recyclerview for the list.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Items are laid out in a single vertical column.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        //Take the custom listener into the Adapter!
        mAdapter = new NaplarmAdapter(getContext(), naplarmCards, new NaplarmAdapter.ClickListener() {
            @Override
            public void onButtonClicked(int buttonId, final int adapter_position) {
                SharedPreferences mSharedPreferences;
                SharedPreferences.Editor mEditor;
                Set<String> mFavoriteList;
                // The row id is read before the switch, so every branch, including the later
                // delete confirmation, acts on the card that was tapped.
                final int rowId = naplarmCards.get(adapter_position).getList_id();
                switch (buttonId) {
                    case 0: //Open
                        ((MainActivity) getActivity()).setmRowID(rowId);
                        ((MainActivity) getActivity()).showASFrag();
                        break;
                    case 1: //Fav
                        mSharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
                        mEditor = mSharedPreferences.edit();
                        // Favorites are stored under favorite_list as a set of row-id strings. The
                        // set returned by getStringSet must not be modified in place, so it is
                        // copied first.
                        mFavoriteList = new HashSet<String>(mSharedPreferences.getStringSet("favorite_list", new HashSet<String>()));
                        // A tap toggles the favorite. A row already in the set is removed along
                        // with its shortcut; otherwise it is added and a shortcut is created.
                        // Shortcut calls happen only on Android 7.1 and above. Example: with the
                        // set {"3","7"}, tapping row 7 leaves {"3"}.
                        if (mFavoriteList.contains(String.valueOf(rowId))) {
                            mFavoriteList.remove(String.valueOf(rowId));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                ((MainActivity) getActivity()).removeShortcut(rowId);
                            }
                        } else {
                            mFavoriteList.add(String.valueOf(rowId));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                ((MainActivity) getActivity()).addShortcut(rowId);
                            }
                        }
                        mEditor.putStringSet("favorite_list", mFavoriteList);
                        // apply writes in the background, unlike the commit used in the delete
                        // path.
                        mEditor.apply();
                        break;
                    case 2: //Edit
                        ((MainActivity) getActivity()).setmRowID(rowId);
                        ((MainActivity) getActivity()).showEAFrag();
                        break;
                    case 3: //Del
                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(getContext());
                        mAlertDialog.setTitle("Are you sure you want to delete this alarm?");
                        mAlertDialog.setMessage("This cannot be undone.");
                        mAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The card is removed at the position captured when the button was
                                // tapped, and then the whole adapter is refreshed.
                                naplarmCards.remove(adapter_position);
                                mAdapter.notifyDataSetChanged();
                                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
                                SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                                Set<String> mFavoriteList = new HashSet<String>(mSharedPreferences.getStringSet("favorite_list", new HashSet<String>()));
                                // A deleted alarm is also dropped from favorites. On Android 7.1
                                // and above its shortcut is disabled whether or not it was a
                                // favorite.
                                if (mFavoriteList.contains(String.valueOf(rowId))) {
                                    mFavoriteList.remove(String.valueOf(rowId));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                        ((MainActivity) getActivity()).removeShortcut(rowId);
                                    }
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                    ((MainActivity) getActivity()).disableShortcut(rowId);
                                }
                                mEditor.putStringSet("favorite_list", mFavoriteList);
                                mEditor.commit();
                                // The database row is deleted last, matched by _id, after the list
                                // and the preferences are updated.
                                String[] delArg = new String[]{String.valueOf(rowId)};
                                ((MainActivity) getActivity()).getDatabase().delete("naplarms", "_id = ?", delArg);
                                // Removing the last card replaces the list with the no-alarms
                                // message.
                                if (naplarmCards.size() < 1) {
                                    mNoNaplarmsMessageView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        });
                        mAlertDialog.setNegativeButton("No", null);
                        mAlertDialog.create().show();
                        break;
                    case 4: //Shortcut
                        // Pinning is attempted only on Android 6.0 and above, as the toast says.
                        // The alarm passed to pinShortcut is loaded through AlarmRoomDatabase by
                        // the card's row id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((MainActivity) getActivity()).pinShortcut(AlarmRoomDatabase.getInstance(getContext()).alarmDao().getById(rowId));
                        } else {
                            Toast.makeText(getContext(), "Pinning supported only on devices running Android 6.0 and up.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });

        //Load ArrayList of Model Items.
        retrieveList();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The list reloads from the database each time the fragment becomes visible. Before the
        // fragment is attached, getActivity is null, so the reload is skipped and onViewCreated
        // loads the list instead.
        if (isVisibleToUser) {
            if (getActivity() != null) {
                retrieveList();
            }
        }
    }

    /**
     * Rebuilds naplarmCards from every row and column of naplarms. It needs the activity to be
     * attached and onViewCreated to have bound the recycler view and the message view.
     */
    public void retrieveList() {

        naplarmCards.clear();

        Cursor listCursor = ((MainActivity) getActivity()).getDatabase().query("naplarms",
                null, null, null, null, null, null);

        int idIndex = listCursor.getColumnIndex("_id");
        int nameIndex = listCursor.getColumnIndex("naplarm_name");
        int latIndex = listCursor.getColumnIndex("latitude");
        int lngIndex = listCursor.getColumnIndex("longitude");
        int radIndex = listCursor.getColumnIndex("radius");
        int descIndex = listCursor.getColumnIndex("description");

        //Load List of Favorites
        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        // The favorite set is read once before the loop, so each row's check is a single set
        // lookup on its id string.
        Set<String> mFavoriteList = new HashSet<String>(mSharedPreferences.getStringSet("favorite_list", new HashSet<String>()));

        while (listCursor.moveToNext()) {
            int cid = listCursor.getInt(idIndex);
            String cname = listCursor.getString(nameIndex);
            double cLat = listCursor.getDouble(latIndex);
            double cLng = listCursor.getDouble(lngIndex);
            double cRad = listCursor.getDouble(radIndex);
            String cDesc = listCursor.getString(descIndex);

            //Load Naplarm
            boolean favState = mFavoriteList.contains(Integer.toString(cid));
            // A card is marked favorite when its _id as a string is in the set; for example, id 7
            // with the set {"3","7"} is marked.
            NaplarmCardModel card = new NaplarmCardModel(cid, cname, cLat, cLng, cRad, cDesc, favState);
            naplarmCards.add(card);
        }
        listCursor.close();

        // With no rows, the message replaces the list. Otherwise the adapter is attached here, so
        // the recycler view has no adapter until at least one alarm exists.
        if (naplarmCards.size() < 1) {
            mNoNaplarmsMessageView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mNoNaplarmsMessageView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(mAdapter);
        }
    }
}
