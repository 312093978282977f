// Stand-in for android.support.v4.app.FragmentActivity (support library, replaced by AndroidX here):
// Glide 3 names it in its Glide.with overloads. The app's activities are AndroidX ones, so none is one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
