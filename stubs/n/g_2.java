// Stand-in for the decode options (under their scrambled name) of the image library that z/ comes
// from. z.a_2 only passes them along, so the class holds nothing.
package n;

public final class g_2 {
}
