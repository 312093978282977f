/*
 * Inflates three layouts outside any activity and checks the view classes behind the ids the
 * screens look up. A layout edit that swaps a widget's type fails here instead of in a running
 * screen.
 */
package yash.naplarmuno;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' layouts inflate under the app theme with their views of the types the code casts to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private View inflate(int layout) {
        // Material and AppCompat widgets need the app theme's attributes to inflate, and the bare
        // application context does not carry that theme.
        ContextThemeWrapper context =
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Naplarm);
        // A null root with attachToRoot false returns the layout's own root view, which the
        // routine check depends on.
        return LayoutInflater.from(context).inflate(layout, null, false);
    }

    @Test
    public void screenLayoutsInflateWithTheViewTypesTheCodeUses() {
        View settings = inflate(R.layout.settings_layout);
        // Each lookup must find the id and find it on the expected class; a missing id gives null,
        // and null fails instanceof as well.
        assertTrue(settings.findViewById(R.id.settings_vibrate_switch) instanceof SwitchMaterial);
        assertTrue(settings.findViewById(R.id.settings_pip_layout) instanceof ConstraintLayout);
        assertTrue(settings.findViewById(R.id.settings_radio_group) instanceof RadioGroup);
        assertTrue(settings.findViewById(R.id.settings_volume_seekbar) instanceof SeekBar);
        assertTrue(settings.findViewById(R.id.settings_language_spinner) instanceof Spinner);
        assertTrue(settings.findViewById(R.id.settings_battery_optimizations) instanceof LinearLayout);

        View row = inflate(R.layout.mynaplarm_row);
        assertTrue(row.findViewById(R.id.card_button_start) instanceof SwitchMaterial);
        assertTrue(row.findViewById(R.id.card_button_fav) instanceof ToggleButton);

        // For the routine layout the root itself must be a CardView, so the returned view is
        // checked directly instead of a child.
        assertTrue(inflate(R.layout.routine) instanceof CardView);
    }
}
