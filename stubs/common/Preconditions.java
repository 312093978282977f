// Stand-in for the argument checks of the image library that resource/ comes from: only
// checkNotNull, which resource.SimpleResource calls.
package common;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T arg) {
        if (arg == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return arg;
    }
}
