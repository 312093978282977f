/*
 * Shows a screen inviting help with translations. It builds clickable contributor and resource
 * links from string resources and adds the device language to a note when it is not English. The
 * translate button composes a prefilled email to the support address. The status bar is
 * transparent while the dialog is open and restored afterwards. Analytics events record the screen
 * view and each email attempt, and the email app is launched through safeStartActivity.
 */
package app.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.LogUtils;
import app.util.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import java.util.Locale;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import yash.naplarmuno.R;

public class TranslationDialog extends DialogFragment {
    public static final String TAG = TranslationDialog.class.getSimpleName() + "Logs";
    private FirebaseAnalytics analytics;
    /**
     * -1 marks that no color was saved, and onDestroyView skips the restore in that case.
     */
    int savedStatusBarColor = -1;

    /**
     * Send email to support email ID for the translation
     */
    private void sendTranslationEmail() {
        // Reads the system locale rather than the app's configuration, so the email names the
        // device language.
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        String language = "I will like to help with the translations for the ";
        // For English the language line is left blank for the sender to fill. For example, a
        // locale with language fr adds its display name and "Language Code: fr".
        if (locale.getLanguage().equals("en")) {
            language += "\nLanguage: " + "\n\n";
        } else {
            // Language name and code: if not en
            language += "\nLanguage: " + locale.getDisplayName();
            language += "\nLanguage Code: " + locale.getLanguage() + "\n\n";
        }

        // About me
        String about_me = "\n About Me (Optional)";
        String name = "\n Name: ";
        String social_media = "\n Link to any one social media profile: " + "\n\n";

        //Credits
        String contribute_mention = "\n I would like my name and social media profile to be mentioned in the app credits " +
                "for my contribution? (Yes/No) : ";

        //Pro mode
        String pro_mode = "";
        // Adds a pro-user line only when pro mode is on; otherwise the body ends with the credits
        // question.
        if (ThemeUtils.isProModeEnabled(getContext()))
            pro_mode += "\n\nPro User: Yes!";

        // email text
        String text = language + about_me + name + social_media + contribute_mention + pro_mode;

        // ACTION_SENDTO with a bare mailto: URI restricts handlers to email apps, while the
        // recipient, subject and body travel as extras.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        final String TO = getString(R.string.email_id);
        String[] to = {TO};

        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Contribute to Improve Translations!");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        Bundle bundle = new Bundle();
        bundle.putString("trigger_reason", "Translation Dialog");
        bundle.putString("email_type", "improve_translation");

        // If no app accepts the intent, startActivity throws, and the catch shows the address in a
        // dialog instead; success in the bundle records which path was taken.
        try {
            safeStartActivity(this, sendIntent);
            bundle.putLong("success", 1);
            analytics.logEvent("feedback", bundle);

        } catch (Exception e) { //No email client available
            new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Translations")
                    .setMessage("Please email us at support@translations.example")
                    .setPositiveButton("Okay", null)
                    .show();
            bundle.putLong("success", 0);
            LogUtils.logInfo(TAG, "No email client available glitch");
        }
        // Logged on both paths, with success set to 1 or 0 above.
        analytics.logEvent("send_email", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.translation_dialog, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.translate_toolbar);
        // Get Firebase Analytics instance
        if(getContext() != null) {
            analytics = FirebaseAnalytics.getInstance(getContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "TranslationDialog");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        toolbar.setTitle(getString(R.string.s17_1));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        //Transparent status bar
        if (getActivity() != null) {
            savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        //Dismiss button
        ImageButton dismiss = (ImageButton) rootView.findViewById(R.id.translate_dismiss);
        dismiss.setOnClickListener(this::onDismissClicked);

        TextView rsLinkView = (TextView) rootView.findViewById(R.id.tf_rs_link);
        // Each link is an HTML anchor built from a target/label string pair, and
        // LinkMovementMethod makes the anchor respond to taps.
        String rsLinkHtml = "<a href=\"mailto:" + getString(R.string.sdata1_2) + "\">" + getString(R.string.sdata1_1) + "</a>";
        rsLinkView.setText(Html.fromHtml(rsLinkHtml));
        rsLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView brLinkView = (TextView) rootView.findViewById(R.id.tf_br_link);
        String brLinkHtml = "<a href=\"" + getString(R.string.sdata1_4) + "\">" + getString(R.string.sdata1_3) + "</a>";
        brLinkView.setText(Html.fromHtml(brLinkHtml));
        brLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView noteView = (TextView) rootView.findViewById(R.id.tf_note_2);
        // Same system-locale lookup as the email, so the note and the email name the same
        // language; on English devices the note keeps its layout text.
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        if (!locale.getLanguage().equals("en"))
            noteView.setText(getString(R.string.s17_4) + " " + locale.getDisplayLanguage());


        //Translate button
        View translate = rootView.findViewById(R.id.translate_bt);
        translate.setOnClickListener(this::onSendClicked);

        //Contributors
        TextView thai, spanish, dutch, turkish, hungarian;
        thai = (TextView) rootView.findViewById(R.id.trans_thai_contributor);
        String thai_mail = "<a href=\"mailto:" + getString(R.string.sdata1_10) + "\">" + getString(R.string.sdata1_9) + "</a>";
        thai.setText(Html.fromHtml(thai_mail));
        thai.setMovementMethod(LinkMovementMethod.getInstance());

        spanish = (TextView) rootView.findViewById(R.id.trans_spanish_contributor);
        String spanish_mail = "<a href=\"mailto:" + getString(R.string.sdata1_12) + "\">" + getString(R.string.sdata1_11) + "</a>";
        spanish.setText(Html.fromHtml(spanish_mail));
        spanish.setMovementMethod(LinkMovementMethod.getInstance());

        // These entries link to a plain href target rather than a mailto: address, unlike the
        // first two contributors.
        turkish = (TextView) rootView.findViewById(R.id.trans_turkish_contributor);
        String turkish_mail = "<a href=\"" + getString(R.string.sdata1_14) + "\">" + getString(R.string.sdata1_13) + "</a>";
        turkish.setText(Html.fromHtml(turkish_mail));
        turkish.setMovementMethod(LinkMovementMethod.getInstance());

        hungarian = (TextView) rootView.findViewById(R.id.trans_hungarian_contributor);
        String hungarian_mail = "<a href=\"" + getString(R.string.sdata1_16) + "\">" + getString(R.string.sdata1_15) + "</a>";
        hungarian.setText(Html.fromHtml(hungarian_mail));
        hungarian.setMovementMethod(LinkMovementMethod.getInstance());

        dutch = (TextView) rootView.findViewById(R.id.trans_dutch_contributor);
        String dutch_mail = "<a href=\"" + getString(R.string.sdata1_24) + "\">" + getString(R.string.sdata1_23) + "</a>";
        dutch.setText(Html.fromHtml(dutch_mail));
        dutch.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Restores before super.onDestroyView(); a saved value of -1 is treated as nothing saved.
        if (getActivity() != null && savedStatusBarColor != -1) {
            getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
        }
        super.onDestroyView();
    }

    /**
     * click listener for the dismiss button
     *
     * @param view
     */
    private void onDismissClicked(View view) {
        dismiss();
    }

    /**
     * Click Listener for the translate button.
     *
     * @param view
     */
    private void onSendClicked(View view) {
        sendTranslationEmail();
    }

    /**
     * Logs the call, then starts the activity if there is an intent.
     */
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        // The call is logged first. A null intent then returns without starting anything;
        // otherwise startActivity may throw, and sendTranslationEmail catches that.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
