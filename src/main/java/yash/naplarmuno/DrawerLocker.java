/*
 * Callback through which callers ask an implementer to lock or unlock its drawer.
 */
package yash.naplarmuno;

public interface DrawerLocker {
    public void setDrawerLocked(boolean shouldLock);
}
