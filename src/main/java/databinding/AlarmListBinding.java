/*
 * Wraps one inflated alarm_list row: the private constructor looks up the type icon, name text and
 * dismiss button by id once, and the public fields hand them to callers. inflate is the only way
 * to build one, and getRoot returns whatever view the inflater returned.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import yash.naplarmuno.R;

/** Binds the views of layout alarm_list. */
public final class AlarmListBinding {
   private final View rootView;
   public final ImageView alarmListAlarmTypeIcon;
   public final TextView alarmListAlarmName;
   public final ImageButton alarmListDismissIcon;

   /**
    * A field is null when its id is absent from the inflated hierarchy, since nothing here checks.
    */
   private AlarmListBinding(View rootView) {
      this.rootView = rootView;
      this.alarmListAlarmTypeIcon = rootView.findViewById(R.id.alarm_list_alarm_type_icon);
      this.alarmListAlarmName = rootView.findViewById(R.id.alarm_list_alarm_name);
      this.alarmListDismissIcon = rootView.findViewById(R.id.alarm_list_dismiss_icon);
   }

   public View getRoot() {
      return rootView;
   }

   public static AlarmListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new AlarmListBinding(inflater.inflate(R.layout.alarm_list, parent, attachToParent));
   }
}
