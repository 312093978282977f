/*
 * Data holder for one card: row id, name, description, coordinates, radius and favorite flag. The
 * constructor fills it from a database row, and NaplarmAdapter and FavoriteAlarmsFragment read it
 * through the getters. The favorite flag has no setter, so it changes only by building a new
 * model.
 */
package yash.naplarmuno.StoredAlarms;

/**
 * This class acts as a model class for the
 * information that will be displayed on the
 * custom RecyclerView CardViews
 */

public class NaplarmCardModel {

    /**
     * The _id of the naplarms row; FavoriteAlarmsFragment also uses it as the favorite id, the
     * shortcut key and the delete key.
     */
    int list_id;
    String list_name;
    String list_desc;
    double list_lat;
    double list_lng;
    double list_radius;
    /**
     * Whether the id was in the stored favorite set when the card was built; it sets the favorite
     * toggle on bind.
     */
    boolean list_fav;

    /**
     * Parameters run id, name, lat, lng, radius, desc, fav, unlike the field order; callers must
     * follow the parameter order.
     */
    public NaplarmCardModel(int id, String name, double lat,
                            double lng, double radius, String desc, boolean fav_status) {
        list_id = id;
        list_name = name;
        list_desc = desc;
        list_lat = lat;
        list_lng = lng;
        list_radius = radius;
        list_fav = fav_status;
    }

    public boolean getList_fav() {
        return list_fav;
    }

    public int getList_id() {
        return list_id;
    }

    public String getList_name() {
        return list_name;
    }

    public double getList_lat() {
        return list_lat;
    }

    public double getList_lng() {
        return list_lng;
    }

    public double getList_radius() {
        return list_radius;
    }

    public String getList_desc() {
        return list_desc;
    }

    public void setList_id(int list_id) {
        this.list_id = list_id;
    }

    public void setList_name(String list_name) {
        this.list_name = list_name;
    }

    public void setList_desc(String list_desc) {
        this.list_desc = list_desc;
    }

    public void setList_lat(double list_lat) {
        this.list_lat = list_lat;
    }

    public void setList_lng(double list_lng) {
        this.list_lng = list_lng;
    }

    public void setList_radius(double list_radius) {
        this.list_radius = list_radius;
    }
}
