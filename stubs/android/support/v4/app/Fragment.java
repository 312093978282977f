// Stand-in for android.support.v4.app.Fragment (support library, replaced by AndroidX here): Glide 3
// names it in its Glide.with overloads. The app's fragments are AndroidX ones, so none is one of these.
package android.support.v4.app;

public class Fragment {
}
