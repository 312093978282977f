/*
 * Holds the views of the routines screen: the add button, the routine list, a banner with text,
 * action and dismiss controls, an empty-list layout and a more-schedules section with its button.
 * The constructor finds each of them by id once, and inflate builds the view and the binding
 * together.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import yash.naplarmuno.R;

/** Binds the views of layout fragment_routines. */
public final class FragmentRoutinesBinding {
   private final View rootView;
   public final View addRoutineButton;
   public final Button moreSchedulesButton;
   public final RecyclerView routinesRecyclerView;
   public final TextView bannerText;
   public final Button bannerActionButton;
   public final View bannerDismissButton;
   /**
    * The three containers are typed as plain Views, so only View methods such as visibility are
    * available on them without a cast.
    */
   public final View bannerLayout;
   public final View emptyRoutinesLayout;
   public final View moreSchedulesLayout;

   /**
    * A field is null when its id is absent from the inflated hierarchy, since nothing here checks.
    */
   private FragmentRoutinesBinding(View rootView) {
      this.rootView = rootView;
      this.addRoutineButton = rootView.findViewById(R.id.add_routine_button);
      this.moreSchedulesButton = rootView.findViewById(R.id.more_schedules_button);
      this.routinesRecyclerView = rootView.findViewById(R.id.routines_recycler_view);
      this.bannerText = rootView.findViewById(R.id.banner_text);
      this.bannerActionButton = rootView.findViewById(R.id.banner_action_button);
      this.bannerDismissButton = rootView.findViewById(R.id.banner_dismiss_button);
      this.bannerLayout = rootView.findViewById(R.id.banner_layout);
      this.emptyRoutinesLayout = rootView.findViewById(R.id.empty_routines_layout);
      this.moreSchedulesLayout = rootView.findViewById(R.id.more_schedules_layout);
   }

   public View getRoot() {
      return rootView;
   }

   public static FragmentRoutinesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return new FragmentRoutinesBinding(inflater.inflate(R.layout.fragment_routines, parent, attachToParent));
   }
}
