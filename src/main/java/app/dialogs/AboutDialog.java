/*
 * Shows the about screen as a dialog fragment. onCreateView inflates the layout, logs a screen
 * view to Firebase Analytics, titles the toolbar, makes the status bar transparent and wires each
 * button to a private click handler. The host window's status bar color is state shared by
 * onCreateView, which saves it before overwriting it, and onDestroyView, which restores it only
 * when something was saved. Link handlers log a clicked_link event with a target label and then
 * open a web address through startFragmentActivity; the translation and feedback handlers call
 * into the hosting MainActivity instead.
 */
package app.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

/**
 * Must be hosted by MainActivity, because the translation and feedback handlers cast the host
 * activity to that class.
 */
public class AboutDialog extends DialogFragment {

    /**
     * Status bar color saved while the dialog is shown. Null means nothing was saved, so
     * onDestroyView leaves the window alone; every int, opaque white (-1) too, is a real color.
     */
    Integer savedStatusBarColor = null;
    /**
     * Evaluates to "AboutDialogLogs", the simple class name plus a suffix.
     */
    public static final String logTag = AboutDialog.class.getSimpleName() + "Logs";
    /**
     * Set only in onCreateView when a context is attached; every handler that logs a click reads
     * it, so those handlers rely on onCreateView having run with a context.
     */
    private FirebaseAnalytics analytics;

    /**
     * The fragment framework recreates dialogs through this no-argument constructor, so it has to
     * stay public and must not need any state.
     */
    public AboutDialog() {
        // Required empty public constructor
    }

    /**
     * The view is inflated without attaching it to container, because the dialog attaches it
     * itself. Each new view logs another screen_view and saves the status bar color again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.about_layout, container, false);

        // Obtain the FirebaseAnalytics instance.
        if(getContext()!=null) {
            // The screen_name and screen_class parameters report this dialog as a screen inside
            // MainActivity.
            analytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "AboutDialog");
            bundle.putString("screen_class", "MainActivity");
            analytics.logEvent("screen_view", bundle);
        }

        Toolbar abtToolbar = view.findViewById(R.id.about_toolbar);
        abtToolbar.setTitle(getString(R.string.s4_8));
        abtToolbar.setTitleTextColor(getResources().getColor(R.color.white));

        // Check if activity was attached
        if(getActivity() != null) {
            // The host's color is saved before it is overwritten so onDestroyView can put it back.
            savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
            // The host's color stays overwritten for as long as this view exists; onDestroyView
            // puts it back.
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Dismissing the dialog destroys its view, which runs onDestroyView and restores the
        // color.
        view.findViewById(R.id.about_dismiss).setOnClickListener(this::closeDialog);

        // Privacy policy link
        view.findViewById(R.id.abt_privacy_policy_bt).setOnClickListener(this::openPrivacyPolicy);

        // Translation request button
        view.findViewById(R.id.abt_translation_bt).setOnClickListener(this::openTranslateDialog);

        // App's twitter profile
        view.findViewById(R.id.abt_nap_twitter).setOnClickListener(this::openAppTwitter);

        // Developer's github profile
        view.findViewById(R.id.abt_yp_github).setOnClickListener(this::openDeveloperGithub);

        // Developer's linkedin profile
        view.findViewById(R.id.abt_yp_linkedin).setOnClickListener(this::openDeveloperLinkedin);

        // Developer's twitter profile
        view.findViewById(R.id.abt_yp_twitter).setOnClickListener(this::openDeveloperTwitter);

        // Feedback mail
        view.findViewById(R.id.abt_nap_mail).setOnClickListener(this::openFeedbackMail);

        // Changing logo for pro version
        if(getContext()!= null && ThemeUtils.isProModeEnabled(getContext())) {
            // The title image is replaced only in pro mode; otherwise the drawable set in the
            // layout stays.
            ImageView title = view.findViewById(R.id.abt_nap_title);
            Drawable d = getResources().getDrawable(R.drawable.name_pro_wo_logo);
            title.setImageDrawable(d);
        }

        // Setting build number to app version
        TextView version = view.findViewById(R.id.abt_version);
        // Joins two string resources with one space, so resources "A" and "B" give "A B".
        version.setText(getString(R.string.s11_1) + " " + getString(R.string.build));

        return view;
    }

    @Override
    public void onDestroyView() {
        // The color is restored only when one was saved and the activity is still attached, and
        // before super runs, while the fragment still has its host.
        if(getActivity() != null && savedStatusBarColor != null) {
            getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
        }
        super.onDestroyView();
    }

    /**
     * Takes a View only so it fits View.OnClickListener as a method reference.
     */
    private void closeDialog(View view) {
        this.dismiss();
    }

    /**
     * Logs the click under a readable target label, then opens the address read from a string
     * resource.
     */
    private void openPrivacyPolicy(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("link_target", "Privacy Policy");
        analytics.logEvent("clicked_link", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
        startFragmentActivity(this, intent);
    }

    /**
     * Does nothing when detached. Otherwise it logs, asks MainActivity to show TranslationDialog
     * under the tag "TF", and dismisses itself so only the new dialog remains.
     */
    private void openTranslateDialog(View view) {
        if(getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("trigger_reason", "Click button in AboutDialog");
            analytics.logEvent("translate_dialog_shown", bundle);
            ((MainActivity) getActivity()).showFragment(new TranslationDialog(), "TF");
            this.dismiss();
        }

    }

    /**
     * Uses the same log-then-open pattern as openPrivacyPolicy, with a fixed address for the app's
     * profile.
     */
    private void openAppTwitter(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("link_target", "Snoozo's Twitter Profile");
        analytics.logEvent("clicked_link", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/snoozo"));
        startFragmentActivity(this, intent);
    }

    /**
     * Uses the same log-then-open pattern, with a fixed address for a developer profile.
     */
    private void openDeveloperGithub(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("link_target", "Alex's GitHub Profile");
        analytics.logEvent("clicked_link", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.example/alexdev"));
        startFragmentActivity(this, intent);
    }

    /**
     * Uses the same log-then-open pattern, with a fixed address for a developer profile.
     */
    private void openDeveloperLinkedin(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("link_target", "Alex's LinkedIn Profile");
        analytics.logEvent("clicked_link", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://linkedin.example/in/alexdev/"));
        startFragmentActivity(this, intent);
    }

    /**
     * Uses the same log-then-open pattern, with a fixed address for a developer profile.
     */
    private void openDeveloperTwitter(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("link_target", "Alex's Twitter");
        analytics.logEvent("clicked_link", bundle);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.example/alexdev"));
        startFragmentActivity(this, intent);
    }

    /**
     * Hands the feedback mail to MainActivity together with a fixed label that names where it was
     * triggered; it expects an attached MainActivity host.
     */
    private void openFeedbackMail(View view) {
        MainActivity act = (MainActivity) getActivity();
        String type = "About Dialog Icon";
        act.sendFeedbackEmail(type);
    }

    /**
     * Static helper that every link handler calls: it writes a debug log line and then starts the
     * activity from the given fragment.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        // A null intent returns silently after the log line, so callers need no check of their
        // own.
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

}
