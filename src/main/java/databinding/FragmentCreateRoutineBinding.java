/*
 * Holds the views of the routine-creation layout, each found by id once after inflation: the time
 * text, name input, a toggle group with one button per weekday from Sunday to Saturday, the alarm
 * list and the add-alarm control. inflate is the only entry point, and callers read the public
 * fields and attach the view getRoot returns.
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

/** Binds the views of layout fragment_create_routine. */
public final class FragmentCreateRoutineBinding {
   private final View rootView;
   public final TextView timeText;
   public final EditText routineNameInput;
   /**
    * The toggle group and the seven day buttons are looked up separately, so a caller can read the
    * checked days through either one; all of them come from the same hierarchy.
    */
   public final MaterialButtonToggleGroup daysToggleGroup;
   public final MaterialButton sundayButton;
   public final MaterialButton mondayButton;
   public final MaterialButton tuesdayButton;
   public final MaterialButton wednesdayButton;
   public final MaterialButton thursdayButton;
   public final MaterialButton fridayButton;
   public final MaterialButton saturdayButton;
   public final RecyclerView alarmsRecycler;
   /**
    * Typed as a plain View, so the layout may use any widget for this id, and callers get only
    * View methods from it without a cast.
    */
   public final View addAlarmButton;

   private FragmentCreateRoutineBinding(View rootView) {
      this.rootView = rootView;
      this.timeText = rootView.findViewById(R.id.time_text);
      this.routineNameInput = rootView.findViewById(R.id.routine_name_input);
      this.daysToggleGroup = rootView.findViewById(R.id.days_toggle_group);
      this.sundayButton = rootView.findViewById(R.id.sunday_button);
      this.mondayButton = rootView.findViewById(R.id.monday_button);
      this.tuesdayButton = rootView.findViewById(R.id.tuesday_button);
      this.wednesdayButton = rootView.findViewById(R.id.wednesday_button);
      this.thursdayButton = rootView.findViewById(R.id.thursday_button);
      this.fridayButton = rootView.findViewById(R.id.friday_button);
      this.saturdayButton = rootView.findViewById(R.id.saturday_button);
      this.alarmsRecycler = rootView.findViewById(R.id.alarms_recycler);
      this.addAlarmButton = rootView.findViewById(R.id.add_alarm_button);
   }

   public View getRoot() {
      return rootView;
   }

   /**
    * With attachToParent true, LayoutInflater returns the parent itself, so rootView becomes the
    * parent and every lookup searches its whole hierarchy.
    */
   public static FragmentCreateRoutineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new FragmentCreateRoutineBinding(inflater.inflate(R.layout.fragment_create_routine, parent, attachToParent));
   }
}
