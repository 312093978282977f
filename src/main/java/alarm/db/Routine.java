package alarm.db;

/**
 * One row of the routines table. time is the next trigger time in epoch milliseconds; days holds
 * one '0' or '1' per weekday, Sunday first, and "0000000" means the routine does not repeat.
 * Callers use several names for these fields (startTime, triggerTime, nextOccurrence, repeatDays,
 * active); each of them reads and writes the same field.
 */
public class Routine {
   private int id;
   private String name = "";
   private long time;
   private String days = "0000000";
   private boolean enabled = true;

   public Routine() {
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public long getTime() {
      return time;
   }

   public void setTime(long time) {
      this.time = time;
   }

   public long getStartTime() {
      return time;
   }

   public void setStartTime(long time) {
      this.time = time;
   }

   public long getTriggerTime() {
      return time;
   }

   public void setTriggerTime(long time) {
      this.time = time;
   }

   public long getNextOccurrence() {
      return time;
   }

   public void setNextOccurrence(long time) {
      this.time = time;
   }

   public String getDays() {
      return days;
   }

   public void setDays(String days) {
      this.days = days;
   }

   public String getRepeatDays() {
      return days;
   }

   public void setRepeatDays(String days) {
      this.days = days;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setActive(boolean enabled) {
      this.enabled = enabled;
   }
}
