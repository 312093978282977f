/*
 * Holds the views of one routine card: the name, when, what, status and repeat texts, the edit and
 * delete buttons and an on/off switch. The root is typed as CardView here, unlike the other
 * bindings, so getRoot hands callers the card without a cast.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import yash.naplarmuno.R;

/** Binds the views of layout routine. */
public final class RoutineBinding {
   private final CardView rootView;
   public final TextView routineName;
   public final TextView routineWhen;
   public final TextView routineWhat;
   public final ImageButton routineButtonDelete;
   public final ImageButton routineButtonEdit;
   public final SwitchMaterial routineStartSwitch;
   public final TextView routineStatus;
   public final TextView routineRepeat;

   private RoutineBinding(CardView rootView) {
      this.rootView = rootView;
      this.routineName = rootView.findViewById(R.id.routine_name);
      this.routineWhen = rootView.findViewById(R.id.routine_when);
      this.routineWhat = rootView.findViewById(R.id.routine_what);
      this.routineButtonDelete = rootView.findViewById(R.id.routine_button_delete);
      this.routineButtonEdit = rootView.findViewById(R.id.routine_button_edit);
      this.routineStartSwitch = rootView.findViewById(R.id.routine_start_switch);
      this.routineStatus = rootView.findViewById(R.id.routine_status);
      this.routineRepeat = rootView.findViewById(R.id.routine_repeat);
   }

   public CardView getRoot() {
      return rootView;
   }

   public static RoutineBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The cast needs the view that inflate returns to be a CardView. That view is the layout's
      // root when attachToParent is false, but the parent itself when it is true, so a parent of
      // any other type throws ClassCastException.
      return new RoutineBinding((CardView) inflater.inflate(R.layout.routine, parent, attachToParent));
   }
}
