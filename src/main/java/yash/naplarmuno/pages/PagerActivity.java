/*
 * Runs a seven-page onboarding swipe. A FragmentPagerAdapter creates one fragment per page, and a
 * page-change listener keeps currentPage, the highlighted dot, the next button and the swipe hint
 * in step while blending the background between neighbouring page colours. The last page,
 * LocationPermissionFragment, asks for fine-location permission and saves the units choice in the
 * "naplarm_file" preferences; once permission exists its finish button starts MainActivity. A
 * GetStartedFragment tagged "GP" can be added over the pager, and onBackPressed and
 * onFragmentAction work with it.
 */
package yash.naplarmuno.pages;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;
import app.util.ThemeUtils;
import yash.naplarmuno.foundation.GetStartedFragment;

public class PagerActivity extends AppCompatActivity
        implements GetStartedFragment.OnFragmentActionListener
{

    ImageButton nextButton;
    ViewPager viewPager;
    /**
     * Dot icons, one per page. pageIcons holds them in page order so index i is page i;
     * highlightPageIcon and the colour blend rely on that order and on its length of 7.
     */
    ImageView pageIcon1,pageIcon2,pageIcon3,pageIcon4,pageIcon5,pageIcon6,pageIcon7;

    ImageView[] pageIcons;
    /**
     * Index of the selected page, kept by onPageSelected; the next button reads it to decide
     * between scrolling on and leaving.
     */
    int currentPage=0;


    @Override
    public void onFragmentAction(int viewID) {

        // Only action id 1 is handled. It switches on both the theme and the icon theme, which
        // SettingsActivity reads through ThemeUtils.isIconThemeEnabled; other ids are ignored.
        if(viewID ==1){

            ThemeUtils.setThemeEnabled(PagerActivity.this,true);
            ThemeUtils.setIconThemeEnabled(PagerActivity.this,true);
        }

    }

    public void addGetStartedFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Tag "GP" is how onBackPressed finds this fragment again; it is placed in
        // R.id.main_content above the pager.
        transaction.add(R.id.main_content, new GetStartedFragment(), "GP");
        transaction.commit();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Forwarded unchanged so fragments' own result handlers still receive their results.
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Forwarded so LocationPermissionFragment's onRequestPermissionsResult still gets the
        // location result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * If the "GP" fragment's isOverlayShowing() returns true, back only dismisses its overlay. Otherwise
     * first-time users send the task to the background and returning users finish this activity.
     */
    @Override
    public void onBackPressed() {


        GetStartedFragment getStartedFragment = (GetStartedFragment) getSupportFragmentManager().findFragmentByTag("GP");

        if(getStartedFragment != null){

            boolean isShowing = getStartedFragment.isOverlayShowing();

            if(isShowing)
                getStartedFragment.dismissOverlay();
            else{

                SharedPreferences sharePref = getSharedPreferences("naplarm_file", MODE_PRIVATE);
                // new_firstTimeUser defaults to true, so a user with no stored flag counts as
                // first-time.
                if(sharePref.getBoolean("new_firstTimeUser",true)) {

                    Log.d("backTest","this");
                    // moveTaskToBack(true) keeps this activity and its task alive behind other
                    // apps instead of finishing it.
                    moveTaskToBack(true);
                }
                else{

                    Log.d("backTest","that");

                    finish();

                }

            }

        }
        else{

            // Same choice as above for the case where no "GP" fragment was added.
            SharedPreferences sharePref = getSharedPreferences("naplarm_file", MODE_PRIVATE);
            if(sharePref.getBoolean("new_firstTimeUser",true)) {

                Log.d("backTest","this");
                moveTaskToBack(true);
            }
            else{

                Log.d("backTest","that");

                finish();

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_pager);



            // Given this activity's fragment manager, so the pages are kept among this activity's
            // fragments.
            final PagerAdapter pagerAdapter=new PagerAdapter(getSupportFragmentManager());

            //assigning imageview button
             nextButton = (ImageButton) findViewById(R.id.intro_btn_next);


            pageIcon1 = (ImageView) findViewById(R.id.pgr_icon_1);
            pageIcon2 = (ImageView) findViewById(R.id.pgr_icon_2);
            pageIcon3 = (ImageView) findViewById(R.id.pgr_icon_3);
            pageIcon4 = (ImageView) findViewById(R.id.pgr_icon_4);
            pageIcon5 = (ImageView) findViewById(R.id.pgr_icon_5);
            pageIcon6 = (ImageView) findViewById(R.id.pgr_icon_6);
            pageIcon7 = (ImageView) findViewById(R.id.pgr_icon_7);

            //icons array
            pageIcons=new ImageView[]{
                    pageIcon1,
                    pageIcon2,
                    pageIcon3,
                    pageIcon4,
                    pageIcon5,
                    pageIcon6,
                    pageIcon7,
            };

            viewPager=(ViewPager)findViewById(R.id.container);
            viewPager.setAdapter(pagerAdapter);
            // Starts on currentPage, which is 0 on a fresh instance.
            viewPager.setCurrentItem(currentPage);

            TextView swipeHint = (TextView) findViewById(R.id.pgr_swipe);

            //highlight current page icon
            highlightPageIcon(currentPage);
            // Changing the background colour on page scroll
            int colorPage1=ContextCompat.getColor(this,R.color.page1);
            int colorPage2=ContextCompat.getColor(this,R.color.page2);
            int colorPage3=ContextCompat.getColor(this,R.color.page3);
            int colorPage4=ContextCompat.getColor(this,R.color.page4);
            int colorPage5=ContextCompat.getColor(this,R.color.page5);
            int colorPage6=ContextCompat.getColor(this,R.color.page6);
            int colorPage7=ContextCompat.getColor(this,R.color.page7);





            final ArgbEvaluator argbEvaluator=new ArgbEvaluator();

            // Colours in page order, so colorList[i] belongs to page i, matching pageIcons.
            final int[] colorList=new int[]{colorPage1,colorPage2,colorPage3,colorPage4,colorPage5,colorPage6,colorPage7};

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                    // During a scroll, position is the left page and positionOffset runs from 0 to
                    // 1 toward position+1. For example, halfway from page 2 to page 3 the offset
                    // is 0.5, giving a colour midway between colorList[2] and colorList[3].
                    int prevPageIndex=position;
                    int nextPageIndex=position+1;


                    // On the last page there is no next colour, so nothing is blended and index 7
                    // is never read.
                    if(nextPageIndex!=pageIcons.length)
                    {

                        //mix the colours of the two pages

                        int color=(int)argbEvaluator.evaluate(positionOffset,colorList[prevPageIndex],colorList[nextPageIndex]);

                        //apply the mixed colour to the view
                        (findViewById(R.id.main_content)).setBackgroundColor(color);

                    }

                }

                @Override
                public void onPageSelected(int position) {
                    //visibility of page elements in particular pages

                    currentPage= position;

                    //highlight correct page icon
                    highlightPageIcon(currentPage);


                    // Page 6 is the last of the seven. INVISIBLE keeps the next button's space in
                    // the layout, while GONE removes the hint entirely.
                    if(position == 6){

                        // invisible skip
                        nextButton.setVisibility(View.INVISIBLE);
                        swipeHint.setVisibility(View.GONE);

                    }
                    else{
                        // Visible next and swipe
                        nextButton.setVisibility(View.VISIBLE);
                        swipeHint.setVisibility(View.VISIBLE);


                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });



            // Each dot jumps to its page, and setCurrentItem then runs onPageSelected for
            // currentPage and the highlight. The explicit visibility calls cover a tap on the page
            // already shown, where no selection change is reported.
            pageIcon1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(0);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(1);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(2);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(3);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(4);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(5);


                    // Visible next and swipe
                    nextButton.setVisibility(View.VISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.VISIBLE);


                }
            });
            pageIcon7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    viewPager.setCurrentItem(6);


                    // The last page hides next and swipe, as onPageSelected does
                    nextButton.setVisibility(View.INVISIBLE);
                    (findViewById(R.id.pgr_swipe)).setVisibility(View.GONE);


                }
            });




        // next button listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving for MainActivity does not finish this activity, so back from
                // MainActivity can return here.
                if(currentPage ==6){

                    // go to main
                    Intent intent = new Intent(PagerActivity.this,MainActivity.class);
                    startActivity(intent);


                }
                else{
                    //scroll to next page

                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1);




                }

            }
        });


    }

    /**
     * Gives the selected dot the accent background and a transparent one to every other dot; with
     * currentPage 2, only pageIcons[2] is coloured.
     */
    void highlightPageIcon(int currentPage){

        for (int i = 0; i < pageIcons.length; i++) {
            pageIcons[i].setBackgroundColor(ContextCompat.getColor( PagerActivity.this,i==currentPage ? R.color.darkcolorAccent:R.color.transparent));
        }

    }

    /**
     * Inner class. The pager calls getItem only when it has no fragment yet for a position, so
     * each page is created once per fragment manager.
     */
    public class PagerAdapter extends FragmentPagerAdapter{


        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position)
            {
                case 0:
                    return new WelcomePageFragment();
                case 1:
                    return new CreatePageFragment();
                case 2:
                    return new TrackPageFragment();
                case 3:
                    return new SettingsPageFragment();
                case 4:
                    return new FavPageFragment();
                case 5:
                    return new ProPageFragment();
                case 6:
                    return new LocationPermissionFragment();
                // Positions outside 0..6 are not requested while getCount returns 7.
                default:
                    return null;
            }


        }

        @Override
        public int getCount() {
            // Must match the seven cases in getItem and the seven entries in pageIcons and
            // colorList.
            return 7;
        }



    }

    /**
     * Static so the system can recreate it through its no-argument constructor; the same holds for
     * the other page classes.
     */
    public static class WelcomePageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView=inflater.inflate(R.layout.pgr_page1,container,false);





            return  rootView;
        }


    }
    public static class CreatePageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



            // Create, Track and Settings pages share this layout and differ only in screenshot and
            // hint text.
            View rootView=inflater.inflate(R.layout.pgr_page_general,container,false);


            ImageView sshot = rootView.findViewById(R.id.p2_ss);
            sshot.setImageDrawable(getResources().getDrawable(R.drawable.pgr_create_ss));

            final TextView hint = rootView.findViewById(R.id.pgr_h1);
            hint.setText(getString(R.string.s6_2));



            return rootView;
        }
    }
    public static class TrackPageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView=inflater.inflate(R.layout.pgr_page_general,container,false);


            ImageView sshot = rootView.findViewById(R.id.p2_ss);
            sshot.setImageDrawable(getResources().getDrawable(R.drawable.pgr_track_ss));

            final TextView hint = rootView.findViewById(R.id.pgr_h1);
            hint.setText(getString(R.string.s6_3));



            return rootView;
        }
    }
    public static class SettingsPageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView=inflater.inflate(R.layout.pgr_page_general,container,false);


            ImageView sshot = rootView.findViewById(R.id.p2_ss);
            sshot.setImageDrawable(getResources().getDrawable(R.drawable.pgr_settings_ss));

            final TextView hint = rootView.findViewById(R.id.pgr_h1);
            hint.setText(getString(R.string.s6_4));


            return rootView;
        }
    }
    public static class FavPageFragment extends Fragment
    {




        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView=inflater.inflate(R.layout.pgr_fav,container,false);

            return rootView;
        }


    }
    public static class ProPageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            View rootView=inflater.inflate(R.layout.pgr_pro,container,false);

            Button learnMore = rootView.findViewById(R.id.pgr_pro_learn_more);

            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });



            return rootView;
        }
    }

    public static class LocationPermissionFragment extends Fragment {


        /**
         * Log tag built from the class's simple name.
         */
        private final String TAG = LocationPermissionFragment.class.getSimpleName();




        Button grantPermission;
        Button finish;
        Spinner lpUnits;
        TextView tvu,tip;




        @Override
        public void onResume() {
            super.onResume();
            // Rechecked on every resume, e.g. after the user grants permission in system settings
            // and comes back.
            if (hasLocationPermission()) {
                showCompletedState();
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.pgr_location,container,false);

            grantPermission =  v.findViewById(R.id.bt_grant_permission);
            finish =  v.findViewById(R.id.pgr_finish);
            lpUnits =  v.findViewById(R.id.page4_settings_units_spinner);
            tvu =  v.findViewById(R.id.page4_units_tv);
            tip =  v.findViewById(R.id.lp_tips_tv);

            //shared pref stuff
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // Alarm Units Start ************************************************************************************************************************


            List<String> alarmUnitsOpts = new ArrayList<String>();

            alarmUnitsOpts.add(getString(R.string.s6_14));
            alarmUnitsOpts.add(getString(R.string.s6_15));


            // The closed spinner uses the app's own spinner_layout, unlike the platform item
            // layout in SettingsActivity.
            ArrayAdapter<String> alarmUnitsArrayAdapter = new ArrayAdapter<String>(requireContext(), R.layout.spinner_layout, alarmUnitsOpts);
            alarmUnitsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


            lpUnits.setAdapter(alarmUnitsArrayAdapter);

            // Same "alarm_units" key and index meaning as SettingsActivity, so a choice made here
            // shows there too.
            lpUnits.setSelection(sharedPrefs.getInt("alarm_units", 0));

            lpUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                    editor.putInt("alarm_units", position);
                    editor.apply();


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Alarm Units End   ************************************************************************************************************************

            if (hasLocationPermission()) {
                showCompletedState();
            }
            else{
                // Without permission, the finish button stays hidden until showCompletedState
                // reveals it.
                finish.setVisibility(View.GONE);
                grantPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 1. Check if we have location permission
                        if (!hasLocationPermission()) {
                            // 2. Request location permissions
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                // Asked from this fragment, so the result comes to its handler below.
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        34);


                        }

                    }
                });
            }
            return v;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            Log.i(TAG, "onRequestPermissionResult");

            // 34 is the request code used by the grant button above.
            if (requestCode == 34) {
                // An empty result means the request was interrupted; nothing changes, so the
                // button can be tapped again.
                if (grantResults.length <= 0) {

                    Log.i(TAG, "User interaction was cancelled.");


                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted by user
                    showCompletedState();


                } else {

                    // Permission denied.

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {

                            // After a permanent denial the system no longer shows the dialog, so
                            // the button gets new text and further taps only show a toast. Below
                            // API 23 a denial changes nothing here.
                            grantPermission.setText(getString(R.string.s6_12));
                            grantPermission.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Toast.makeText(getContext(), R.string.s4_8, Toast.LENGTH_LONG).show();

                                }
                            });
                        }


                }


            }

        }

        /**
         * Called from onCreateView, onResume and the grant result, and safe to repeat: each call
         * sets the same text, disabled state, visibility and listener.
         */
        public void showCompletedState() {
            grantPermission.setText(getString(R.string.s6_11));
            grantPermission.setEnabled(false);
            tip.setVisibility(View.VISIBLE);

            finish.setVisibility(View.VISIBLE);


            finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(),MainActivity.class);
                    // This activity stays in the back stack, so back from MainActivity can return
                    // to the last page.
                    startActivity(intent);

                }
            });


        }

        /**
         * Return the current state of the permissions needed.
         */
        public boolean hasLocationPermission() {


            // Only fine location is checked; coarse location alone counts as not granted.
            return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }


    }


}
