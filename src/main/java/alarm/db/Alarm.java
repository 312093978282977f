/*
 * Holds the values of one stored alarm as a plain bean with getters and setters. Several extra
 * getters (label, distance, note, alarm type) return the same fields as name, radius, description
 * and type. Equality and hash code come from the id alone.
 */
package alarm.db;

import java.io.Serializable;

/**
 * One row of the naplarms table (see AlarmDaoImpl). An id of 0 means the alarm is not stored yet.
 * type is 1 for an alarm on entry and 2 for one on exit; radius is in metres.
 */
public class Alarm implements Serializable {
   private int id;
   /**
    * Starts empty rather than null, but a row read with a NULL name can still set it to null.
    */
   private String name = "";
   private double latitude;
   private double longitude;
   private double radius;
   private String description = "";
   private boolean favorite;
   private int type = 1;

   public Alarm() {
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

   /**
    * Returns the name field, so setName changes this value too.
    */
   public String getLabel() {
      return name;
   }

   public double getLatitude() {
      return latitude;
   }

   public void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public void setLongitude(double longitude) {
      this.longitude = longitude;
   }

   public double getRadius() {
      return radius;
   }

   public void setRadius(double radius) {
      this.radius = radius;
   }

   /**
    * Returns the radius field unchanged; no distance is computed here.
    */
   public double getDistance() {
      return radius;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getNote() {
      return description;
   }

   public boolean isFavorite() {
      return favorite;
   }

   public void setFavorite(boolean favorite) {
      this.favorite = favorite;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public int getAlarmType() {
      return type;
   }

   /**
    * Compares ids only. Every alarm not yet stored (id 0) therefore equals every other unstored
    * alarm, whatever its name or place. Two loaded copies of one row stay equal even after they
    * are edited differently.
    */
   @Override
   public boolean equals(Object o) {
      return o instanceof Alarm && ((Alarm) o).id == id;
   }

   /**
    * Matches equals: a hash of the id alone, so alarms with equal ids always share a bucket.
    */
   @Override
   public int hashCode() {
      return id;
   }

   @Override
   public String toString() {
      return "Alarm{id=" + id + ", name=" + name + ", latitude=" + latitude + ", longitude=" + longitude
              + ", radius=" + radius + ", favorite=" + favorite + ", type=" + type + "}";
   }
}
