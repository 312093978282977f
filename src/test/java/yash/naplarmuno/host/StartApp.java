/*
 * Builds the launcher activity from the packaged manifest and follows any activity each one
 * starts, up to five hops. It then prints the landing activity, the current destination of each
 * NavHostFragment it holds, and every visible non-empty text. The window is drawn to a PNG when it
 * has a size. The returning-user system property must be read before the first activity is built,
 * because it changes the stored preferences and grants permissions that the activities see on
 * creation.
 */
package yash.naplarmuno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): Robolectric hosts the app here. It opens the manifest's launcher
 * activity as a device would, follows the activities it starts, and prints what the screen it lands
 * on shows; the screen is also written to target/start/screen.png. Not a test: it asserts nothing.
 * With -Dstart.returning=true the device is that of a returning user: the tips were finished on an
 * earlier run and the permissions the manifest asks for were granted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property, so without -Dstart.returning=true the
        // app starts as on a new device.
        if (Boolean.getBoolean("start.returning")) {
            app.getSharedPreferences("naplarm_file", 0).edit().putBoolean("new_firstTimeUser", false).commit();
            // Grants exactly the permissions the manifest requests, read from the installed
            // package info.
            String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each hop builds the intent's activity, lets the main looper run, then takes the next
        // activity it started. A null intent ends the walk, and the hop limit stops a loop of
        // activities opening each other.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            ComponentName component = intent.getComponent();
            System.out.println("start: " + component.getClassName());
            // The class is loaded by the name in the intent's component and must extend Activity,
            // or asSubclass throws.
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // activity stays null only when the package has no launch intent and the loop never runs.
        if (activity == null) {
            System.out.println("start: the manifest has no launcher activity");
            return;
        }
        System.out.println("screen: activity " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof FragmentActivity) {
            // Only NavHostFragments directly in the support fragment manager are reported, one
            // destination line each.
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof NavHostFragment) {
                    NavDestination d = ((NavHostFragment) f).getNavController().getCurrentDestination();
                    System.out.println("screen: destination "
                            + (d == null ? "none" : app.getResources().getResourceEntryName(d.getId())
                            + " (" + d.getLabel() + ")"));
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A decor view that has no size after layout cannot be drawn to a bitmap, so the picture
        // is skipped.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png");
            // Creates the output directory first, relative to the working directory.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: picture " + png.getAbsolutePath());
        }
    }

    /**
     * Hiding a view skips its whole subtree, so texts inside an invisible or gone parent are not
     * printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: text \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
