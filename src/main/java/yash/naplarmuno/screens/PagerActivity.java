/*
 * Runs a seven-page introduction in a ViewPager, with a row of seven indicator icons, a next
 * button and a background colour that blends between pages while swiping. PagesAdapter supplies
 * one fragment per page index. The currentPage field is shared by the page-change listener and the
 * next button, so both move from the same position. The last page asks for fine location
 * permission, saves a distance-units choice to the "naplarm_file" preferences, and its finish
 * button starts MainActivity and closes this activity. The pro page can overlay LearnMoreFragment
 * under the tag "GP", and onBackPressed checks that tag before its own back handling.
 */
package yash.naplarmuno.screens;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import yash.naplarmuno.fragments.LearnMoreFragment;

public class PagerActivity extends AppCompatActivity {
    private static final String TAG = PagerActivity.class.getSimpleName() + "Logs";
/**
 * Holds the seven indicator icons in page order; it stays null until onCreate assigns it, so
 * updateIndicators must not run before then.
 */
ImageView[] indicators;
    /**
     * Adds rather than replaces, so the fragment is drawn over main_content, and each call adds
     * another instance. The tag "GP" is what onBackPressed uses to find it.
     */
    public void showLearnMoreFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fm.beginTransaction();
        LearnMoreFragment learnMoreFragment = new LearnMoreFragment();
        beginTransaction.add(R.id.main_content, learnMoreFragment, "GP");
        beginTransaction.commit();
    }
   /**
    * Page index shared by onPageSelected and the next button; starts at 0, so the pager opens on
    * the intro page.
    */
   int currentPage =0;
    /**
     * Paints the icon at position with the accent colour and every other icon transparent. For
     * example, position 2 highlights the third icon and clears the other six; a position outside
     * 0..6 leaves all seven transparent.
     */
    void updateIndicators(int position){
for(int i=0; i<indicators.length;i++){
    if(i == position){
        indicators[i].setBackgroundColor(ContextCompat.getColor(this, R.color.darkcolorAccent));
    }else{
        indicators[i].setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }
}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While the learn-more fragment is visible, back goes to that fragment. Otherwise the
        // "new_firstTimeUser" flag, which defaults to true when unset, decides: true sends the
        // whole task to the background instead of finishing, and false finishes this activity.
        LearnMoreFragment learnMore = (LearnMoreFragment)getSupportFragmentManager().findFragmentByTag("GP");
        if(learnMore != null && learnMore.isVisible()){
            learnMore.onBackPressed();
        }else{
            SharedPreferences prefs = getSharedPreferences("naplarm_file",MODE_PRIVATE);
            boolean firstTimeUser = prefs.getBoolean("new_firstTimeUser", true);
            if(firstTimeUser) {
                Log.d("backTest", "this");
                moveTaskToBack(true);
            }else{
                Log.d("backTest", "that");
                finish();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        final PagesAdapter   adapter = new PagesAdapter(getSupportFragmentManager());

        ImageButton next = (ImageButton) findViewById(R.id.intro_btn_next);
        // Array slots 0..6 match the adapter's page indices, so indicators[i] always stands for
        // page i.
        ImageView  pgr_icons[] = new ImageView[7];
        final TextView swipeText = (TextView) findViewById(R.id.pgr_swipe);
        ImageView i1 = (ImageView)findViewById(R.id.pgr_icon_1);
        ImageView i2 = (ImageView)findViewById(R.id.pgr_icon_2);
        ImageView i3 = (ImageView)findViewById(R.id.pgr_icon_3);
        ImageView i4 = (ImageView)findViewById(R.id.pgr_icon_4);
        ImageView i5 = (ImageView)findViewById(R.id.pgr_icon_5);
        ImageView i6 = (ImageView)findViewById(R.id.pgr_icon_6);
        ImageView i7 = (ImageView)findViewById(R.id.pgr_icon_7);
        pgr_icons[0]= i1;
        pgr_icons[1]= i2;
        pgr_icons[2]= i3;
        pgr_icons[3]= i4;
        pgr_icons[4]= i5;
        pgr_icons[5]= i6;
        pgr_icons[6]= i7;
        indicators = pgr_icons;
        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        // The first updateIndicators call is made directly because setting the starting item here
        // does not go through onPageSelected, and otherwise no icon would be highlighted at
        // launch.
        viewPager.setCurrentItem(currentPage);
        updateIndicators(currentPage);
        final int page1 = ContextCompat.getColor(this, R.color.page1);
        final int page2 = ContextCompat.getColor(this,  R.color.page2);
        final int page3 = ContextCompat.getColor(this, R.color.page3);
        final int page4 = ContextCompat.getColor(this, R.color.page4);
        final int page5 = ContextCompat.getColor(this, R.color.page5);
        final int page6 = ContextCompat.getColor(this, R.color.page6);
        //type int for .setBackgroundColor()
       final int page7 = ContextCompat.getColor(this,  R.color.page7);
        // Blends two packed ARGB colours channel by channel, using a fraction between 0 and 1.
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        final int colorList[] = {page1, page2, page3, page4, page5, page6, page7};
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Colors: current page and one to the right
                int colorUpdate = (Integer)evaluator.evaluate(positionOffset, colorList[position], position == 6 ? colorList[position] :  colorList[position +1]);
                viewPager.setBackgroundColor(colorUpdate);
            }

            @Override
            public void onPageSelected(int i) {
                // Storing the selected index keeps the next button in step after a swipe or an
                // icon tap. On the last page, the next button and the swipe hint are hidden,
                // because that page has its own finish control.
                currentPage = i;
                updateIndicators(currentPage);
                next.setVisibility(i == 6 ? View.GONE : View.VISIBLE);
                swipeText.setVisibility(i == 6 ? View.GONE : View.VISIBLE);

                }
        });
        // Each icon jumps to its own page with a smooth scroll, and onPageSelected then updates
        // currentPage and the highlight.
        pgr_icons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, true);
            }
        });

        pgr_icons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, true);
            }
        });
        pgr_icons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2, true);
            }
        });
        pgr_icons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(3, true);
            }
        });
        pgr_icons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(4, true);
            }
        });
        pgr_icons[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(5, true);
            }
        });
        pgr_icons[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(6, true);
            }
        });
       next.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The pre-increment moves currentPage to the target before the scroll;
               // onPageSelected then writes the same value back. The button is gone on page 6, so
               // in normal use the index stays at 6 or below.
               viewPager.setCurrentItem(++currentPage, true);
           }
       });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //pass details onto LocationPageFragment
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment yet for a
     * position, then keeps that fragment. A new page must be added in getItem, getCount, pgr_icons
     * and colorList together.
     */
    public class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {

            Fragment f = null;
            switch(i){
                case 0:
                    f = new IntroPageFragment();
                    break;
                case 1:
                    f = new CreatePageFragment();
                    break;
                case 2:
                    f = new TrackPageFragment();
                    break;
                case 3:
                    f = new SettingsPageFragment();
                    break;
                case 4:
                    f = new FavPageFragment();
                    break;
                case 5:
                    f = new ProPageFragment();
                    break;
                case 6:
                    f = new LocationPageFragment();
                    break;
                }
            return f;
            }

        @Override
        public int getCount() {

            // This count must match the cases in getItem(), the seven indicator views and the seven
            // entries of colorList. Any index without a case yields a null fragment.
            return 7;
        }
    }
    /**
     * Final page: it requests ACCESS_FINE_LOCATION, lets the user choose the units stored under
     * "alarm_units", and ends the introduction through the finish button.
     */
    public static class LocationPageFragment extends Fragment{
        Button grantButton;
        Button finishButton;
        Spinner unitsSpinner;
        TextView tipsText;
        private final String tag = LocationPageFragment.class.getSimpleName();
        /**
         * Can run from onCreateView, onRequestPermissionsResult and onResume, so it must be
         * harmless to repeat: it disables the grant button, shows the tips and finish views, and
         * sets the same listener again. Finish starts MainActivity and then finishes the host
         * activity, so back does not return to the introduction.
         */
        private void onPermissionGranted(){
            grantButton.setText(getString(R.string.s6_11));
            grantButton.setTextColor(Color.GRAY);
            grantButton.setEnabled(false);
            tipsText.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

        }
        /**
         * Only fine location is checked; a grant of coarse location alone still counts as not
         * granted here.
         */
        public boolean hasLocationPermission(){
            return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_location, container, false);
            grantButton = (Button) v.findViewById(R.id.bt_grant_permission);
            finishButton = (Button) v.findViewById(R.id.pgr_finish);
            unitsSpinner = (Spinner) v.findViewById(R.id.page4_settings_units_spinner);
            TextView unitsTv = (TextView)v.findViewById(R.id.page4_units_tv);
            tipsText = (TextView)v.findViewById(R.id.lp_tips_tv);
            // Same preferences file that onBackPressed reads, so the units choice and the
            // first-time flag are stored together.
            SharedPreferences mPreferences = getActivity().getSharedPreferences(
                    "naplarm_file", Context.MODE_PRIVATE
            );
            final SharedPreferences.Editor editor = mPreferences.edit();
            //UNITS
            List<String> unitsList = new ArrayList<>();
            // The list position is the stored value: index 0 is the first string, index 1 the
            // second, and 0 is used when nothing is stored yet.
            unitsList.add(getString(R.string.s6_14));
            unitsList.add(getString(R.string.s6_15));
            ArrayAdapter unitsAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout, unitsList);
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitsSpinner.setAdapter(unitsAdapter);
            // The saved index is restored before the listener is attached, so later selections
            // overwrite it.
            unitsSpinner.setSelection(mPreferences.getInt("alarm_units", 0));
            unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // apply() writes in the background, so each selection is saved without
                    // blocking the UI thread.
                    editor.putInt("alarm_units", i);
                    editor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // With permission already held, the grant flow is skipped. Otherwise finish stays
            // hidden until a grant, and the button asks for the permission.
            if(hasLocationPermission()) {
                onPermissionGranted();
            }
            else{
                finishButton.setVisibility(View.GONE);
                grantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calling the fragment's own requestPermissions sends the answer to this
                        // fragment's onRequestPermissionsResult; request code 34 is what that
                        // method checks.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
                    }
                });
            }
            return v;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            Log.i(tag, "onRequestPermissionResult");
            if (requestCode == 34) {
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    Log.i(tag, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    onPermissionGranted();
                } else {
                    // Permission denied.

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a denial, false here means the system will not show the prompt
                        // again. The button is therefore changed to open this app's settings
                        // screen, where the user can grant the permission by hand.
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            // Permission denied with checking "Do not ask again".
                            grantButton.setText(getString(R.string.s6_12));
                            grantButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                   Intent intent = new Intent();
                                   intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                   // Builds a "package:" URI from the literal package name, so the
                                   // details screen of that package opens.
                                   Uri uri = Uri.fromParts("package", "yash.naplarmuno", null);
                                   intent.setData(uri);
                                   startActivity(intent);
                                }
                            });
                        }
                        }


                    }
                }
            }

        /**
         * Checking again on resume catches a permission granted in system settings while the user
         * was away from this screen.
         */
        @Override
        public void onResume() {
            super.onResume();
            if(hasLocationPermission()){
                onPermissionGranted();
            }
        }
    }
    /**
     * Its button opens LearnMoreFragment through the host. The null check skips the call when the
     * fragment is detached, and the cast assumes the host is a PagerActivity.
     */
    public static class ProPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_pro, container, false);
            Button learnMore = (Button)v.findViewById(R.id.pgr_pro_learn_more);
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null){
                    (( PagerActivity)getActivity()).showLearnMoreFragment();
                    }
                }
            });
            return v;
        }
    }
    /**
     * Shows only the static pgr_fav layout.
     */
    public static class FavPageFragment extends Fragment {


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_fav, container, false);
            return v;
        }
    }
    /**
     * The settings, track and create pages share pgr_page_general and differ only in the
     * screenshot drawable and the title string they set.
     */
    public static class SettingsPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_page_general, container, false);
            ImageView settingsPageImage = (ImageView) v.findViewById(R.id.p2_ss);

            settingsPageImage.setImageDrawable(getResources().getDrawable(R.drawable.pgr_settings_ss));
            TextView theTitle = (TextView)v.findViewById(R.id.pgr_h1);
            theTitle.setText(getString(R.string.s6_4));
            return v;
        }
    }
    public static class TrackPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_page_general, container, false);
            ImageView pageImage = (ImageView) v.findViewById(R.id.p2_ss);
            pageImage.setImageDrawable(getResources().getDrawable(R.drawable.pgr_track_ss));
            TextView theTitle = (TextView)v.findViewById(R.id.pgr_h1);
            theTitle.setText(getString(R.string.s6_3));
            return v;
        }
    }
    public static class CreatePageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_page_general, container, false);
            ImageView pageImage = (ImageView) v.findViewById(R.id.p2_ss);
            pageImage.setImageDrawable(getResources().getDrawable(R.drawable.pgr_create_ss));
            TextView theTitle = (TextView)v.findViewById(R.id.pgr_h1);
            theTitle.setText(getString(R.string.s6_2));
            return v;
        }
    }
    /**
     * Shows only the static first-page layout.
     */
    public static class IntroPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.pgr_page1, container, false);
        }
    }
}
