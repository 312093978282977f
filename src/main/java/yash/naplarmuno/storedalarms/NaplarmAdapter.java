/*
 * Binds NaplarmCardModel items to card rows. Each row shows the name, formatted radius and
 * description, sets the favorite toggle from the model, and loads a static map of the alarm's
 * coordinates with Glide. The card list is the caller's own ArrayList, so the caller edits it and
 * notifies the adapter. A press on a row button goes through NaplarmViewHolder.onClick, which
 * turns the button into a code from 0 to 4. That code and the row's adapter position go to the
 * ClickListener given to the constructor.
 */
package yash.naplarmuno.StoredAlarms;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import yash.naplarmuno.R;
import yash.naplarmuno.Utils.ProUtil;
import yash.naplarmuno.Utils.UnitsUtill;

/**
 * RecyclerView adapter for displaying the
 * list of saved naplarms.
 */
public class NaplarmAdapter extends RecyclerView.Adapter<NaplarmAdapter.NaplarmViewHolder> {

    private final static String TAG = "NaplarmAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Not copied: the same list the owning fragment clears, refills and removes from.
     */
    private ArrayList<NaplarmCardModel> naplarmCards;
    /**
     * Held strongly here while each view holder keeps only a weak reference, so the listener stays
     * reachable as long as this adapter is.
     */
    private final ClickListener listener;

    public NaplarmAdapter(Context context, ArrayList<NaplarmCardModel> mCards, ClickListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        naplarmCards = mCards;
        this.listener = listener;
    }

    @Override
    public NaplarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mItemView = mInflater.inflate(R.layout.mynaplarm_row, parent, false);
        return new NaplarmViewHolder(mItemView);
    }

    @Override
    public void onBindViewHolder(NaplarmViewHolder holder, int position) {
        // A null name leaves nap_name empty. An empty name is replaced by the position, so the
        // third card reads "Naplarm #3".
        String nap_name = "";
        String listName = naplarmCards.get(position).getList_name();
        if (listName != null) {
            if (listName.equals("")) {
                nap_name = "Naplarm #" + (position + 1);
            } else {
                nap_name = listName;
            }
        }
        // The radius is truncated to a whole number before formatting, so 250.9 becomes 250.
        int display_radius = (int) naplarmCards.get(position).getList_radius();
        String nap_radius;

        // areUnitsMetric is the static flag set in MyNapPagerFragment.onCreate, so binding follows
        // the setting read at that time.
        if (UnitsUtill.areUnitsMetric) {
            nap_radius = UnitsUtill.formatMetric(display_radius);
        } else {
            nap_radius = UnitsUtill.formatImperial(display_radius);
        }
        double m_lat = naplarmCards.get(position).getList_lat();
        double m_lng = naplarmCards.get(position).getList_lng();

        String nap_desc = naplarmCards.get(position).getList_desc();
        // A null description shows nothing, an empty one shows "No Description" in italics, and
        // any other text shows as is. The typeface is set in both non-null cases because a
        // recycled holder keeps the style of its last row.
        if (nap_desc != null) {
            if (nap_desc.equals("")) {
                holder.myNaplarmsDesc.setTypeface(null, Typeface.ITALIC);
                nap_desc = "No Description";
            } else {
                holder.myNaplarmsDesc.setTypeface(null, Typeface.NORMAL);
            }
        } else {
            nap_desc = "";
        }

        holder.myNaplarmsName.setText(nap_name);
        holder.myNaplarmsRadius.setText(nap_radius);
        holder.myNaplarmsDesc.setText(nap_desc);

        // The toggle is set on every bind, which is what puts a flipped toggle back when the list
        // is rebound.
        if (naplarmCards.get(position).getList_fav()) {
            holder.cardFavButton.setChecked(true);
        } else {
            holder.cardFavButton.setChecked(false);
        }

        // Dark theme uses the dark map style, a hex-coloured marker and the dark placeholder;
        // otherwise the normal style, an orange marker and the light placeholder. Both request a
        // 600x300 Static Maps image at zoom 15 with a marker at the coordinates, with the style
        // and key from string resources.
        if (ProUtil.isDarkThemeEnabled(mContext)) {
            // Create the url for the Google Static Maps API with zoom level = 15
            String url = "https://maps.googleapis.com/maps/api/staticmap?size=600x300&zoom=15&" + mContext.getResources().getString(R.string.dark_map_style) +
                    "&markers=%7Ccolor" +
                    ":0xCD5733%7Clabel:%7C" +
                    String.valueOf(m_lat) +
                    "," +
                    String.valueOf(m_lng) +
                    "&key=" +
                    mContext.getResources().getString(R.string.apikey);
            Glide.with(mContext).load(url).placeholder(R.drawable.needs_net_dark).into(holder.myNaplarmsImage);
        } else {
            // Create the url for the Google Static Maps API with zoom level = 15
            String url = "https://maps.googleapis.com/maps/api/staticmap?size=600x300&zoom=15&" + mContext.getResources().getString(R.string.mapstyle) +
                    "&markers=%7Ccolor" +
                    ":orange%7Clabel:%7C" +
                    String.valueOf(m_lat) +
                    "," +
                    String.valueOf(m_lng) +
                    "&key=" +
                    mContext.getResources().getString(R.string.apikey);
            Glide.with(mContext).load(url).placeholder(R.drawable.needs_net).into(holder.myNaplarmsImage);
        }
    }

    @Override
    public int getItemCount() {
        return naplarmCards.size();
    }

    /**
     * buttonID is the code chosen in NaplarmViewHolder.onClick, and position is the holder's
     * adapter position at click time.
     */
    public interface ClickListener {
        void onButtonClicked(int buttonID, int position);
    }

    /**
     * Looks up the row's views once and registers itself as the click listener of the five
     * buttons; cardLocImage is looked up but gets no listener.
     */
    public class NaplarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView myNaplarmsName;
        final TextView myNaplarmsRadius;
        final TextView myNaplarmsDesc;
        final ImageView myNaplarmsImage;
        final ToggleButton cardFavButton;
        final Button cardStartButton;
        final ImageButton cardEditButton;
        final ImageButton cardDeleteButton;
        final ImageButton cardPinButton;
        final ImageView cardLocImage;

        /**
         * get() returns the adapter's listener for as long as the adapter's own field keeps it
         * reachable.
         */
        WeakReference<ClickListener> listenerRef;

        public NaplarmViewHolder(View itemView) {

            super(itemView);
            listenerRef = new WeakReference<>(listener);
            myNaplarmsName = itemView.findViewById(R.id.mynaplarms_textview_name);
            myNaplarmsRadius = itemView.findViewById(R.id.mynaplarms_textview_radius);
            myNaplarmsDesc = itemView.findViewById(R.id.mynaplarms_textview_desc);
            myNaplarmsImage = itemView.findViewById(R.id.mynaplarms_image);
            cardFavButton = itemView.findViewById(R.id.card_button_fav);
            cardStartButton = itemView.findViewById(R.id.card_button_start);
            cardEditButton = itemView.findViewById(R.id.card_button_edit);
            cardDeleteButton = itemView.findViewById(R.id.card_button_delete);
            cardLocImage = itemView.findViewById(R.id.card_loc_image);
            cardPinButton = itemView.findViewById(R.id.card_button_pin);

            cardStartButton.setOnClickListener(this);
            cardFavButton.setOnClickListener(this);
            cardEditButton.setOnClickListener(this);
            cardDeleteButton.setOnClickListener(this);
            cardPinButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at click time rather than at bind time, so it reflects moves since the row was
            // bound.
            int pos = getAdapterPosition();
            // Buttons are matched by view id in the order start, favorite, edit, delete, pin,
            // giving codes 0 to 4; a click on any other view sends nothing.
            if (view.getId() == cardStartButton.getId()) {
                listenerRef.get().onButtonClicked(0, pos);
            } else if (view.getId() == cardFavButton.getId()) {
                listenerRef.get().onButtonClicked(1, pos);
            } else if (view.getId() == cardEditButton.getId()) {
                listenerRef.get().onButtonClicked(2, pos);
            } else if (view.getId() == cardDeleteButton.getId()) {
                listenerRef.get().onButtonClicked(3, pos);
            } else if (view.getId() == cardPinButton.getId()) {
                listenerRef.get().onButtonClicked(4, pos);
            }
        }
    }
}
