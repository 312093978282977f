/*
 * Runs a nine-page onboarding tutorial in a ViewPager2. A static adapter maps each position to one
 * fragment, a row of nine indicator icons jumps straight to a page, and a next button moves
 * forward one page. A page-change callback blends the pager background between per-page colors
 * while scrolling. When a page is selected, the callback records it in currentPage, lights its
 * indicator, and hides the next button and swipe hint on the last page. Each page fragment logs a
 * screen_view analytics event when its view is built, and the Pro page calls back into the
 * activity to add the pro dialog. The last page requests location (plus notifications on API 33+),
 * offers unit and language choices, and opens MainActivity.
 */
package yash.naplarmuno.screens;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.util.AppUtils;
import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dialogs.GoProDialog;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

/**
 * Hosts the tutorial pager; indicators, analytics and currentPage are set up in onCreate and then
 * shared by the click handlers and the page-change callback.
 */
public class TipsActivity extends AppCompatActivity {

  /**
   * Nine indicator icons in page order; entry i must belong to pager position i, because
   * updateIndicators and the click handlers both rely on that pairing.
   */
  ImageView[] indicators;
  /**
   * Assigned in onCreate before any click listener is registered, so the navigation handlers below
   * can log without a null check.
   */
  FirebaseAnalytics analytics;
  public static final String TAG = TipsActivity.class.getSimpleName() + "Logs";
  /**
   * Zero-based index of the page on screen; onPageSelected keeps it in step with the pager and
   * goToNextPage advances from it.
   */
  int currentPage = 0;

  /**
   * Builds a fresh fragment for each of the nine positions; the order of the cases fixes which
   * indicator, background color and click handler goes with each page.
   */
  public static class TipsPagerAdapter extends FragmentStateAdapter {
    public TipsPagerAdapter(FragmentActivity fragmentActivity) {
      super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      // Stays null only for a position outside 0..8, which ViewPager2 does not ask for while
      // getItemCount returns 9.
      Fragment f = null;
      switch (position) {
        case 0: {
          f = new StartFragment();
          break;
        }
        case 1: {
          f = new CreateAlarmsFragment();
          break;
        }
        case 2: {
          f = new TrackAlarmsFragment();
          break;
        }
        case 3: {
          f = new MultipleAlarmsFragment();
          break;
        }
        case 4: {
          f = new SavedAlarmsFragment();
          break;
        }
        case 5: {
          f = new SettingsFragment();
          break;
        }
        case 6: {
          f = new FavoritesFragment();
          break;
        }
        case 7: {
          f = new ProFragment();
          break;
        }
        case 8: {
          f = new PermissionRequestFragment();
          break;
        }
      }
      return f;
    }

    @Override
    public int getItemCount() {
      // Must equal the length of indicators and of the color list in onCreate, since
      // onPageSelected treats colorList.length - 1, that is 8, as the last page.
      return 9;
    }
  }

  /**
   * Logs which page an indicator tap chose, then scrolls to page 2 with animation; the page-change
   * callback then updates currentPage and the highlight. The other indicator handlers differ only
   * in page name and index.
   */
  private void goToTrackAlarms(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Track Alarms");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(2, true);
  }

  private void goToMultipleAlarms(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Multiple Alarms");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(3, true);
  }

  private void goToSavedAlarms(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Saved Alarms");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(4, true);
  }

  private void goToSettings(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Settings");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(5, true);
  }

  private void goToFavorites(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Favorites");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(6, true);
  }

  private void goToPro(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Pro");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(7, true);
  }

  private void goToPermissionRequest(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Permission Request");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(8, true);
  }

  /**
   * Pre-increment updates currentPage before the jump, so from page 3 the pager moves to 4, and
   * onPageSelected then stores that same value again. The button is gone on page 8, so it cannot
   * be pressed from there.
   */
  private void goToNextPage(ViewPager2 pager, View v) {
    analytics.logEvent("tips_next_btn_click", null);
    pager.setCurrentItem(++currentPage, true);
  }


  /**
   * Handler for the first indicator; returning to page 0 also restores the next button and the
   * swipe hint through onPageSelected.
   */
  private void goToStart(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Start");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(0, true);
  }

  private void goToCreateAlarms(ViewPager2 pager, View v) {
    Bundle ciBundle = new Bundle();
    ciBundle.putString("tips_page", "Create Alarms");
    analytics.logEvent("tips_pages_btn_click", ciBundle);
    pager.setCurrentItem(1, true);
  }

  /**
   * Function to highlight the current page indicator
   */

  void updateIndicators(int position) {
    // Lights only the indicator whose index equals position and clears all others, so at most one
    // is highlighted; a position outside 0..8 leaves every indicator cleared.
    for (int i = 0; i < indicators.length; i++) {
      if (i == position) {
        indicators[i].setBackgroundColor(ContextCompat.getColor(this, R.color.darkcolorAccent));
      } else {
        indicators[i].setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
      }
    }
  }


  /**
   * First page: a fixed layout whose only setup is the analytics event.
   */
  public static class StartFragment extends Fragment {
    public StartFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
      // Logs a screen_view for this page each time its view is created, so a page whose view is
      // rebuilt by the pager is logged again.
      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsStart");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      return inflater.inflate(R.layout.pgr_page1, container, false);
    }
  }

  public static class SettingsFragment extends Fragment {
    public SettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsSettings");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Shares the general page layout with the track, multiple, saved and create pages; only the
      // screenshot and heading set below tell them apart.
      View pgview = inflater.inflate(R.layout.pgr_page_general, container, false);

      ImageView iv = pgview.findViewById(R.id.p2_ss);
      iv.setImageDrawable(getResources().getDrawable(R.drawable.pgr_settings_ss));

      TextView h1tv = pgview.findViewById(R.id.pgr_h1);
      h1tv.setText(getString(R.string.s6_4));

      return pgview;
    }
  }

  public static class FavoritesFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsFavorites");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Favorites uses its own layout and needs no further setup.
      View pgview = inflater.inflate(R.layout.pgr_fav, container, false);

      return pgview;
    }
  }

  public static class ProFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.pgr_pro, container, false);

      Button button = v.findViewById(R.id.pgr_pro_learn_more);
      TextView userText = v.findViewById(R.id.pgr_pro_user_text);

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsPro");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Pro users see the text and the others see the button; INVISIBLE rather than GONE keeps
      // both views' space, so the layout does not shift between the two cases.
      if (ThemeUtils.isProModeEnabled(getContext())) {
        button.setVisibility(View.INVISIBLE);
        userText.setVisibility(View.VISIBLE);
      } else {
        button.setVisibility(View.VISIBLE);
        userText.setVisibility(View.INVISIBLE);
      }

      button.setOnClickListener(view -> onLearnMoreClicked(firebaseAnalytics, view));

      return v;
    }

    /**
     * Does nothing while the fragment is detached, because getActivity returns null then. The cast
     * assumes the host is TipsActivity, which holds for fragments created by the adapter above.
     */
    private void onLearnMoreClicked(FirebaseAnalytics firebaseAnalytics, View view) {
      Activity activity = getActivity();
      if (activity != null) {
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("trigger_reason", "'Learn More' in Pro Tips");
        firebaseAnalytics.logEvent("purchase_screen_shown", firebaseBundle);

        TipsActivity tipsActivity = (TipsActivity) activity;
        tipsActivity.showProDialog();
      }
    }
  }


  public static class TrackAlarmsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsTrack");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Same general layout as the other screenshot pages, filled with the tracking screenshot and
      // heading.
      View pgview = inflater.inflate(R.layout.pgr_page_general, container, false);

      ImageView iv = pgview.findViewById(R.id.p2_ss);
      iv.setImageDrawable(getResources().getDrawable(R.drawable.pgr_track_ss));

      TextView h1tv = pgview.findViewById(R.id.pgr_h1);
      h1tv.setText(getString(R.string.s6_3));

      return pgview;
    }
  }

  public static class MultipleAlarmsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsMultiple");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Same general layout, here with the multiple-alarms screenshot and heading.
      View pgview = inflater.inflate(R.layout.pgr_page_general, container, false);

      ImageView iv = pgview.findViewById(R.id.p2_ss);
      iv.setImageDrawable(getResources().getDrawable(R.drawable.pgr_multi_ss));

      TextView h1tv = pgview.findViewById(R.id.pgr_h1);
      h1tv.setText(getString(R.string.s6_21));

      return pgview;
    }
  }


  public static class SavedAlarmsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsSavedAlarms");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Same general layout, here with the saved-alarms screenshot and heading.
      View pgview = inflater.inflate(R.layout.pgr_page_general, container, false);

      ImageView iv = pgview.findViewById(R.id.p2_ss);
      iv.setImageDrawable(getResources().getDrawable(R.drawable.pgr_db_ss));

      TextView h1tv = pgview.findViewById(R.id.pgr_h1);
      h1tv.setText(getString(R.string.s6_22));

      return pgview;
    }
  }

  public static class CreateAlarmsFragment extends Fragment {

    public CreateAlarmsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsCreate");
      firebaseBundle.putString("screen_class", "TipsActivity");
      firebaseAnalytics.logEvent("screen_view", firebaseBundle);

      // Same general layout, here with the create-alarms screenshot and heading.
      View pgview = inflater.inflate(R.layout.pgr_page_general, container, false);

      ImageView iv = pgview.findViewById(R.id.p2_ss);
      iv.setImageDrawable(getResources().getDrawable(R.drawable.pgr_create_ss));

      TextView h1tv = pgview.findViewById(R.id.pgr_h1);
      h1tv.setText(getString(R.string.s6_2));

      return pgview;
    }
  }


  @Override
  public void onBackPressed() {

    // Dismiss the pro dialog if it's open
    FragmentManager fm = getSupportFragmentManager();
    // GP is the tag showProDialog adds the dialog under, so this finds the dialog only if it was
    // opened from the Pro page.
    GoProDialog dialogFragment = (GoProDialog) fm.findFragmentByTag("GP");

    if (dialogFragment != null && dialogFragment.isVisible()) {
      dialogFragment.dismiss();
    } else {
      SharedPreferences sp = getSharedPreferences("naplarm_file", MODE_PRIVATE);
      // Defaults to true when the key has never been written, so a missing flag counts as a
      // first-time user.
      boolean firstTimeUser = sp.getBoolean("new_firstTimeUser", true);

      if (firstTimeUser) {
        LogUtils.logVerbose("backTest", "this");
        // A first-time user is sent to the background instead of finishing, so the tutorial
        // activity is kept rather than ended and the user is not dropped into a screen behind it.
        moveTaskToBack(true);
      } else {
        LogUtils.logVerbose("backTest", "that");
        finish();
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pager);
    getWindow().setNavigationBarColor(Color.BLACK);

    TipsPagerAdapter tipsPagerAdapter = new TipsPagerAdapter(this);

    ImageButton nextButton = findViewById(R.id.intro_btn_next);
    ImageView pgr_icon_1 = findViewById(R.id.pgr_icon_1);
    ImageView pgr_icon_2 = findViewById(R.id.pgr_icon_2);
    ImageView pgr_icon_3 = findViewById(R.id.pgr_icon_3);
    ImageView pgr_icon_3point1 = findViewById(R.id.pgr_icon_3point1);
    ImageView pgr_icon_3point2 = findViewById(R.id.pgr_icon_3point2);
    ImageView pgr_icon_4 = findViewById(R.id.pgr_icon_4);
    ImageView pgr_icon_5 = findViewById(R.id.pgr_icon_5);
    ImageView pgr_icon_6 = findViewById(R.id.pgr_icon_6);
    ImageView pgr_icon_7 = findViewById(R.id.pgr_icon_7);

    // Order must match the adapter positions; the 3point1 and 3point2 icons sit at indexes 3 and
    // 4, and icon 7 at index 8 is the permission page.
    indicators = new ImageView[]{pgr_icon_1, pgr_icon_2, pgr_icon_3, pgr_icon_3point1, pgr_icon_3point2, pgr_icon_4, pgr_icon_5, pgr_icon_6, pgr_icon_7};

    ViewPager2 pager = findViewById(R.id.container);

    pager.setAdapter(tipsPagerAdapter);

    // currentPage starts at 0 and is not restored in this method, so the pager opens on the first
    // page.
    pager.setCurrentItem(currentPage);

    TextView swipeText = findViewById(R.id.pgr_swipe);
    // Lights the first indicator now, since onPageSelected has not run yet for the initial page.
    updateIndicators(currentPage);

    // Background color animation
    int c1 = ContextCompat.getColor(this, R.color.page1);
    int c2 = ContextCompat.getColor(this, R.color.page2);
    int c3 = ContextCompat.getColor(this, R.color.page3);
    int c3point1 = ContextCompat.getColor(this, R.color.page3p1);
    int c3point2 = ContextCompat.getColor(this, R.color.page3p2);
    int c4 = ContextCompat.getColor(this, R.color.page4);
    int c5 = ContextCompat.getColor(this, R.color.page5);
    int c6 = ContextCompat.getColor(this, R.color.page6);
    int c7 = ContextCompat.getColor(this, R.color.page7);

    ArgbEvaluator evaluator = new ArgbEvaluator();

    // Same order and length as indicators, one background color per page.
    int[] colorList = {c1, c2, c3, c3point1, c3point2, c4, c5, c6, c7};

    pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Blends from this page's color toward the next one; for example, position 2 with offset
        // 0.25 gives a color a quarter of the way from page3 to page3p1. On the last page there is
        // no next color, so it blends with itself.
        int nextColorIndex = position != colorList.length - 1 ? position + 1 : position;
        int blendedColor = (int) evaluator.evaluate(positionOffset, colorList[position], colorList[nextColorIndex]);
        pager.setBackgroundColor(blendedColor);
      }

      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        currentPage = position;
        updateIndicators(position);
        // On index 8 the next button and the swipe hint are removed, because the permission page
        // ends the tutorial with its own finish button.
        nextButton.setVisibility(position == colorList.length - 1 ? View.GONE : View.VISIBLE);
        swipeText.setVisibility(position == colorList.length - 1 ? View.GONE : View.VISIBLE);
      }
    });

    // Logged once per onCreate, marking the start of the tutorial for analytics.
    analytics = FirebaseAnalytics.getInstance(this);
    analytics.logEvent("tutorial_begin", null);

    pgr_icon_1.setOnClickListener(view -> goToStart(pager, view));
    pgr_icon_2.setOnClickListener(view -> goToCreateAlarms(pager, view));
    pgr_icon_3.setOnClickListener(view -> goToTrackAlarms(pager, view));
    pgr_icon_3point1.setOnClickListener(view -> goToMultipleAlarms(pager, view));
    pgr_icon_3point2.setOnClickListener(view -> goToSavedAlarms(pager, view));
    pgr_icon_4.setOnClickListener(view -> goToSettings(pager, view));
    pgr_icon_5.setOnClickListener(view -> goToFavorites(pager, view));
    pgr_icon_6.setOnClickListener(view -> goToPro(pager, view));
    pgr_icon_7.setOnClickListener(view -> goToPermissionRequest(pager, view));
    nextButton.setOnClickListener(view -> goToNextPage(pager, view));
  }

  /**
   * Adds the dialog as a fragment inside main_content under the tag GP, which onBackPressed uses
   * to find and dismiss it; each call commits a new instance.
   */
  public void showProDialog() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    GoProDialog gp = new GoProDialog();
    fragmentTransaction.add(R.id.main_content, gp, "GP");
    fragmentTransaction.commit();
  }

  /**
   * Final page: requests the runtime permissions, then shows the finish button, plus unit and
   * language choices for first-time users.
   */
  public static class PermissionRequestFragment extends Fragment {

    FirebaseAnalytics analytics;
    private final String logTag = PermissionRequestFragment.class.getSimpleName();

    Spinner unitsSpinner, languageSpinner;
    Button grantButton, finishButton;
    TextView titleText;
    LinearLayout locationLayout;

    /**
     * Registered in onCreateView and launched by the grant button; its results arrive in
     * onPermissionResult.
     */
    private ActivityResultLauncher permissionLauncher;

    /**
     * Opens MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing MainActivity in the task is
     * reused and anything above it cleared, then finishes the tutorial activity.
     */
    private void finishOnboarding(View v) {

      if (analytics != null) {
        analytics.logEvent("tutorial_complete", null);
      }

      startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      getActivity().finish();
    }

    private void launchPermissionRequest(String[] permissions, View v) {
      permissionLauncher.launch(permissions);
    }


    /**
     * Opens the system details page for the package named here, where the user can grant
     * permissions the system no longer prompts for; onResume notices the grant on return.
     */
    private void openAppSettings(View v) {
      Intent i = new Intent();
      i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.fromParts("package", "yash.naplarmuno", null));
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    }

    /**
     * Moves the page into its done state: the grant button is grayed and disabled, and the title
     * and finish button are shown. It runs from both onCreateView and onResume, and repeating it
     * changes nothing further.
     */
    private void enableFinishButton() {
      // Show the extra options layout to first-time users
      SharedPreferences sp = getContext().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
      boolean firstTimeUser = sp.getBoolean("new_firstTimeUser", true);

      // The units and language options appear only for first-time users, using the same flag and
      // true default as onBackPressed.
      if (firstTimeUser) {
        locationLayout.setVisibility(View.VISIBLE);
      }

      grantButton.setText(getString(R.string.s6_11));
      grantButton.setTextColor(Color.GRAY);
      grantButton.setEnabled(false);
      titleText.setVisibility(View.VISIBLE);
      finishButton.setVisibility(View.VISIBLE);
      finishButton.setOnClickListener(this::finishOnboarding);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View pgview = inflater.inflate(R.layout.pgr_location, container, false);

      String[] permissions;
      // From API 33 notifications need a runtime grant, so they join the request; older versions
      // ask for fine location only.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissions = new String[]{
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION
        };
      } else {
        permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
        };
      }

      permissionLauncher =
          registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
              results -> onPermissionResult(results));

      TextView notifTv = pgview.findViewById(R.id.nap_req_hint_2);

      // The notification hint is hidden where that permission is not requested.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        notifTv.setVisibility(View.GONE);
      }

      analytics = FirebaseAnalytics.getInstance(getContext());
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString("screen_name", "TipsRequestPermission");
      firebaseBundle.putString("screen_class", "TipsActivity");
      analytics.logEvent("screen_view", firebaseBundle);

      grantButton = pgview.findViewById(R.id.bt_grant_permission);
      finishButton = pgview.findViewById(R.id.pgr_finish);
      unitsSpinner = pgview.findViewById(R.id.page4_settings_units_spinner);
      titleText = pgview.findViewById(R.id.lp_tips_tv);
      locationLayout = pgview.findViewById(R.id.pgr_loc_ll);

      View openLocationRationale = pgview.findViewById(R.id.nap_location_explain);
      // The rationale link is shown and wired only from API 29; below that it keeps whatever
      // visibility the layout gives it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        openLocationRationale.setVisibility(View.VISIBLE);
        openLocationRationale.setOnClickListener(this::showLocationExplanation);
      }

      SharedPreferences sp = getActivity().getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = sp.edit();
      // Stored units index, 0 by default; it matches the two spinner rows below, and the analytics
      // label reports 0 as metric and 1 as imperial.
      int keyIndex = sp.getInt("alarm_units", 0);

      List<String> spinnerData = new ArrayList<>();

      spinnerData.add(getString(R.string.s6_14));
      spinnerData.add(getString(R.string.s6_15));

      ArrayAdapter<String> unitsAdapter =
          new ArrayAdapter<>(getContext(),
              R.layout.spinner_item_only_white_layout,
              spinnerData);

      unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      unitsSpinner.setAdapter(unitsAdapter);
      // The spinner can still report this initial selection to the listener after layout, which
      // writes the same index back.
      unitsSpinner.setSelection(keyIndex);
      unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

          // The editor is created once and reused for every selection; apply saves asynchronously.
          ed.putInt("alarm_units", i);
          ed.apply();

          Bundle firebaseBundle = new Bundle();
          firebaseBundle.putString("option_chosen", i == 0 ? "Metric System (m/km)" : "Imperial System (ft/mi)");
          firebaseBundle.putString("trigger_location", "Settings");
          analytics.logEvent("units_change", firebaseBundle);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });


      languageSpinner = pgview.findViewById(R.id.page4_lang_spinner);

      ArrayAdapter<String> langAdapter = new ArrayAdapter<>(getContext(),
          R.layout.spinner_item_only_white_layout, AppUtils.getLanguageNames(getContext()));
      langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      languageSpinner.setAdapter(langAdapter);

      // Reads the system configuration rather than this context's, so the first locale is the
      // device's language even when an app language is set.
      Configuration config = Resources.getSystem().getConfiguration();

      Locale deviceDefaultLocale = ConfigurationCompat.getLocales(config).get(0);
      boolean isLangSupported = false;

      // If no application language is set,
      // app language will change with OS language
      if (!AppCompatDelegate.getApplicationLocales().isEmpty()) {
        // Selects the row whose code equals the app language and, separately, notes whether the
        // device language is supported; this relies on spinner row i matching LANGUAGE_CODES[i].
        for (int i = 0; i < AppUtils.LANGUAGE_CODES.length; ++i) {
          String langCode = AppUtils.LANGUAGE_CODES[i];

          if (langCode.equals(AppCompatDelegate.getApplicationLocales().get(0).getLanguage())) {
            languageSpinner.setSelection(i);
          }
          if (langCode.equals(deviceDefaultLocale.getLanguage())) {
            isLangSupported = true;
          }

        }

      } else {
        // With no app language set, row 0 is selected; choosing row 0 later clears the app
        // language, so that row means following the device.
        languageSpinner.setSelection(0);

        for (String langCode : AppUtils.LANGUAGE_CODES) {
          if (langCode.equals(deviceDefaultLocale.getLanguage())) {
            isLangSupported = true;
          }
        }

      }

      // The prompt appears only when the device language matches no supported code, e.g. a device
      // language absent from LANGUAGE_CODES.
      if (!isLangSupported) {
        TextView translationPromptTv = pgview.findViewById(R.id.pgr_translate_prompt);
        translationPromptTv.setText("We're working on making Naplarm available in " + deviceDefaultLocale.getDisplayLanguage() + ". Speed up the process by helping us translate!");
        translationPromptTv.setVisibility(View.VISIBLE);
      }

      // App language code, or null while following the device; compared below so that choosing the
      // current language again changes nothing.
      String currentLocale = AppCompatDelegate.getApplicationLocales().isEmpty() ? null : AppCompatDelegate.getApplicationLocales().get(0).getLanguage();
      LogUtils.logInfo(logTag, "CurrentLocale:" + currentLocale);

      // One-element array so the touch lambda and the selection listener can share a mutable flag;
      // only a selection that follows a touch changes the language, while setSelection calls and
      // the initial callback find it false.
      final boolean[] languageSpinnerTouchIndicator = new boolean[]{false};
      // Returning false leaves the touch unconsumed, so the spinner still opens normally.
      languageSpinner.setOnTouchListener((v, event) -> {
        languageSpinnerTouchIndicator[0] = true;
        return false;
      });

      languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

          if (!languageSpinnerTouchIndicator[0])
            return;

          // Cleared so a later selection not preceded by a touch is ignored.
          languageSpinnerTouchIndicator[0] = false;
          if (!AppUtils.LANGUAGE_CODES[i].equals(currentLocale)) {
            Bundle firebaseBundle = new Bundle();
            firebaseBundle.putString("option_chosen", AppUtils.LANGUAGE_CODES[i]);
            firebaseBundle.putString("trigger_location", "TipsRequestPermission");
            analytics.logEvent("language_change", firebaseBundle);

            if (i == 0) {
              // An empty locale list makes the app follow the device language again;
              // setApplicationLocales applies the change to running activities, recreating them.
              AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
            } else {
              LogUtils.logInfo(logTag, "Trying to change language to:" + AppUtils.LANGUAGE_CODES[i]);
              AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(AppUtils.LANGUAGE_CODES[i]));
            }
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
      });

      // If all the required permissions are already granted,
      // Then disable the grant button
      if (AppUtils.hasRequiredPermissions(getContext())) {
        enableFinishButton();
      } else {
        finishButton.setVisibility(View.GONE);
        grantButton.setOnClickListener(button -> launchPermissionRequest(permissions, button));
      }

      return pgview;
    }

    /**
     * Below API 33 POST_NOTIFICATIONS is not in the request, so it defaults to TRUE and only
     * location decides. Location is read with get, so a missing entry counts as denied.
     */
    private void onPermissionResult(Map permissionMap) {

      // Check if the requested permissions are granted
      if (
          Boolean.TRUE.equals(permissionMap.getOrDefault(Manifest.permission.POST_NOTIFICATIONS, Boolean.TRUE))
              && (Boolean.TRUE.equals(permissionMap.get(Manifest.permission.ACCESS_FINE_LOCATION)))
      ) {
        enableFinishButton();

      } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

        // && binds tighter than ||, so this reads as (API 33+, notifications denied and no
        // rationale) or (location denied and no rationale); a granted permission offers no
        // rationale either. A false rationale right after a denial means the system will
        // not show the prompt again. In that case the button is switched to open the app settings
        // page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !Boolean.TRUE.equals(permissionMap.getOrDefault(Manifest.permission.POST_NOTIFICATIONS, Boolean.TRUE))
            && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            || !Boolean.TRUE.equals(permissionMap.get(Manifest.permission.ACCESS_FINE_LOCATION))
            && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {

          // permission is denied (and never ask again is  checked)
          // shouldShowRequestPermissionRationale will return false
          grantButton.setText(getString(R.string.s6_12));
          // From now on the grant button opens the app settings page instead of launching the
          // request again.
          grantButton.setOnClickListener(this::openAppSettings);
        }
      }

    }

    @Override
    public void onResume() {
      // Rechecks on every resume, for example after returning from the app settings page, so a
      // grant made there reaches the done state.
      super.onResume();

      if (AppUtils.hasRequiredPermissions(getContext())) {
        enableFinishButton();
      }

    }

    private void showLocationExplanation(View v) {
      // The dialog only explains; its single button just closes it.
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
          .setMessage(getString(R.string.s6_18))
          .setPositiveButton("Ok", null);

      AlertDialog dialog = builder.create();
      dialog.show();
    }

  }

  /**
   * Standard boilerplate code
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only forwards to the superclass; the permission request on the last page goes through the
    // fragment's result launcher instead.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only forwards to the superclass; this activity starts nothing here that expects a result.
    super.onActivityResult(requestCode, resultCode, data);

  }
}
