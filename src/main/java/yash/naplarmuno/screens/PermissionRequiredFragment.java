/*
 * Shows a screen that explains which permissions are missing and requests them when the button is
 * tapped. On Android 13 and up the request covers notifications and fine location; below that it
 * covers fine location only. onCreateView hides the explanation for each permission already held
 * and registers the multiple-permission launcher. It then either navigates straight to the create
 * screen when AppUtils.hasRequiredPermissions reports true, or wires the button to launch the
 * request. onPermissionResult navigates when both are granted, or else may repoint the button at
 * the system settings page. onResume repeats the check, so coming back from settings with
 * permissions granted moves on.
 */
package yash.naplarmuno.screens;

import static java.lang.Boolean.TRUE;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.util.AppUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import yash.naplarmuno.R;

public class PermissionRequiredFragment extends Fragment {

    FirebaseAnalytics analytics;
    private Button grantButton;
    /**
     * Assigned in onCreateView and fired only from launchPermissionRequest; its results arrive at
     * onPermissionResult.
     */
    private ActivityResultLauncher permissionLauncher;
    public static final String logTag = PermissionRequiredFragment.class.getSimpleName() + "Logs";

    private void navigateToCreate() {
        NavHostFragment.findNavController(this).navigate(R.id.action_global_nav_create);
    }

    /**
     * Opens this app's system details page through a "package:" URI built from the context's
     * package name. The View parameter matches the click-listener signature, so the method can be
     * passed as a method reference when the button is repointed.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
                requireContext().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The map is keyed by permission name with the granted flag as value. Each permission that is
     * not granted clears shouldGoToCreate, so navigation needs both.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        var shouldGoToCreate = true;

        // The default of TRUE makes a missing notification entry count as granted; below Android
        // 13 it is never requested, so location alone decides.
        if (!TRUE.equals(result.getOrDefault(Manifest.permission.POST_NOTIFICATIONS, TRUE))) {
            shouldGoToCreate = false;
        }

        // Plain get returns null for a missing key, and null is not TRUE, so an absent location
        // entry counts as denied.
        if (!TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
            shouldGoToCreate = false;
        }

        // Below Android M the else branch does nothing, and the button keeps launching the
        // request.
        if (shouldGoToCreate) {
            navigateToCreate();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //denied too many times, go to app settings to configure permission

            // A granted permission offers no rationale either, so only a denied one counts.
            var deniedNotificationPermission = !TRUE.equals(result.getOrDefault(Manifest.permission.POST_NOTIFICATIONS, TRUE))
                    && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            var deniedFineLocationPermission = !TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

            // The notification rationale is only consulted on Android 13 and up, where it was
            // actually requested; below that it would always read false. Once a denied permission
            // offers no rationale, the button switches to opening app settings, because a new
            // request would show no dialog.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && deniedNotificationPermission)
                    || deniedFineLocationPermission) {
                // Once repointed, the button stays on opening settings for the rest of this view;
                // onResume takes over when the user returns.
                grantButton.setText(R.string.s6_12);
                grantButton.setOnClickListener(this::openAppSettings);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.permission_revoked, container, false);
        // The screen view is logged each time the view is created, including after navigating back
        // here.
        analytics = FirebaseAnalytics.getInstance(getContext());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PermissionRequired");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        grantButton = v.findViewById(R.id.bt_pr_grant_permission);
        TextView locationExplain = v.findViewById(R.id.nap_explain);
        TextView notificationExplain = v.findViewById(R.id.nap_explain_2);

        // The location explanation is hidden only on Android 13 and up when location is already
        // granted; below 13 it always stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationExplain.setVisibility(View.GONE);
            }
        }

        // The notification explanation is hidden below Android 13, where notifications are not
        // part of the request, or when notifications are already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationExplain.setVisibility(View.GONE);
        }

        String[] requiredPermissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions = new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }

        // The launcher is created before the button listener below can use it, so a tap never
        // finds it null.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        // If permissions are already held, the button is never wired, because the screen navigates
        // away immediately.
        if (AppUtils.hasRequiredPermissions(getContext())) {
            navigateToCreate();
        } else {
            grantButton.setOnClickListener(button -> launchPermissionRequest(requiredPermissions, button));
        }

        return v;
    }

    private void launchPermissionRequest(String[] permissions, View view) {
        permissionLauncher.launch(permissions);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches permissions granted in system settings while this screen was in the background.
        if (AppUtils.hasRequiredPermissions(getContext())) {
            navigateToCreate();
        }
    }
}
