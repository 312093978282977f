/*
 * Holds the views of the routine-editing layout: the linked-alarm list and its add control, seven
 * day toggles from sun to sat inside daysGroup, the name input and a time view. The constructor
 * resolves every id once, so callers read fields instead of searching the tree again, and inflate
 * is the only entry point.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import yash.naplarmuno.R;

/** Binds the views of layout routine_edit. */
public final class RoutineEditBinding {
   private final View rootView;
   public final RecyclerView alarmList;
   public final View addAlarmButton;
   public final MaterialButton sun;
   public final MaterialButton mon;
   public final MaterialButton tue;
   public final MaterialButton wed;
   public final MaterialButton thu;
   public final MaterialButton fri;
   public final MaterialButton sat;
   /**
    * timeButton is a TextView, not a Button, so callers get only TextView methods from it without
    * a cast.
    */
   public final TextView timeButton;
   public final EditText nameInput;
   public final MaterialButtonToggleGroup daysGroup;

   private RoutineEditBinding(View rootView) {
      this.rootView = rootView;
      this.alarmList = rootView.findViewById(R.id.alarm_list);
      this.addAlarmButton = rootView.findViewById(R.id.add_alarm_button);
      this.sun = rootView.findViewById(R.id.sun);
      this.mon = rootView.findViewById(R.id.mon);
      this.tue = rootView.findViewById(R.id.tue);
      this.wed = rootView.findViewById(R.id.wed);
      this.thu = rootView.findViewById(R.id.thu);
      this.fri = rootView.findViewById(R.id.fri);
      this.sat = rootView.findViewById(R.id.sat);
      this.timeButton = rootView.findViewById(R.id.time_button);
      this.nameInput = rootView.findViewById(R.id.name_input);
      this.daysGroup = rootView.findViewById(R.id.days_group);
   }

   public View getRoot() {
      return rootView;
   }

   /**
    * With attachToParent true the inflater returns the parent, so rootView and getRoot refer to
    * that parent rather than to the layout's own root.
    */
   public static RoutineEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new RoutineEditBinding(inflater.inflate(R.layout.routine_edit, parent, attachToParent));
   }
}
