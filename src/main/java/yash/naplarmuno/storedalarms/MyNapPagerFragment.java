/*
 * Hosts the two tabs of the stored-alarms screen. A ViewPager fed by MyNapAdapter shows
 * FavoriteAlarmsFragment first and MyNaplarmsActivity second, and TabLayout labels the tabs from
 * the adapter's titles. On creation it adjusts MainActivity's status bar and menu icon and hides
 * the keyboard. It also caches the unit setting in UnitsUtill.areUnitsMetric, which NaplarmAdapter
 * reads when formatting radii.
 */
package yash.naplarmuno.StoredAlarms;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import yash.naplarmuno.Foundation.MyNaplarmsActivity;
import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.Utils.UnitsUtill;

public class MyNapPagerFragment extends Fragment {

    /**
     * Must match both the length of tabTitles and the positions handled in getItem.
     */
    static final int NUM_ITEMS = 2;
    private MyNapAdapter myNapAdapter;

    /**
     * Hides the keyboard
     * @param context the context from which this method is called
     * @param view    the view whose window token is used
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token; flag 0 hides the keyboard with no extra
        // conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Do not show the options menu
        setHasOptionsMenu(false);

        // Set the status bar appearance for this screen
        ((MainActivity) getActivity()).makeStatusBarTransparent(false);

        // Make the hamburger menu icon white
        ((MainActivity) getActivity()).makeHamburgerWhite(true);

        // Hide keyboard
        View view = getActivity().getCurrentFocus();
        // getCurrentFocus is null when no view has focus, and then no keyboard is hidden.
        if (view != null) {
            hideKeyboardFrom(getContext(), view);
        }

        // set boolean value for units (metrics)
        UnitsUtill.areUnitsMetric = UnitsUtill.isMetric(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mynap_pager_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.naplarmtoolbar);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            toolbar.setTitle("          My Alarms");

        // Setup tabs using a FragmentPagerAdapter
        myNapAdapter = new MyNapAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.mynap_tab_viewpager);
        // The adapter uses the child fragment manager, so the tab fragments belong to this
        // fragment rather than to the activity.
        viewPager.setAdapter(myNapAdapter);
        TabLayout tabLayout = view.findViewById(R.id.mynap_tablayout);
        // setupWithViewPager creates one tab per page and labels it with getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * FragmentPagerAdapter keeps created page fragments in the fragment manager and calls getItem
     * only for a page that has none yet.
     */
    public class MyNapAdapter extends FragmentPagerAdapter {

        private String[] tabTitles = {"Favorites", "All"};

        public MyNapAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FavoriteAlarmsFragment();
                case 1:
                    return new MyNaplarmsActivity();
            }
            // Reached only for positions other than 0 and 1, which the pager does not request
            // while getCount returns 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }
}
