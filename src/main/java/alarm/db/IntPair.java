/*
 * Holds two ints that cannot change after construction; RoutineDao uses it as a key for link
 * insertion and deletion.
 */
package alarm.db;

public final class IntPair {
   private int first;
   private int second;

   public IntPair(int first, int second) {
      super();
      this.first = first;
      this.second = second;
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getSecond() {
      return this.second;
   }
}
