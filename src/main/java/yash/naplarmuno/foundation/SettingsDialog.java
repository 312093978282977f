/*
 * Shows a settings dialog that takes over the screen from the host activity: when its view is
 * built it turns off status bar transparency, locks the drawer and hides the action bar. The save
 * button dismisses it and asks the host to show the action bar and the AS fragment. Tearing down
 * the view reverses all three screen changes. The host must be MainActivity, since every call
 * casts to it.
 */
package yash.naplarmuno.Foundation;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import yash.naplarmuno.MainActivity;
import yash.naplarmuno.R;

public class SettingsDialog extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false so the view is not attached to the container, because the dialog attaches
        // the returned view itself.
        View view = inflater.inflate(R.layout.settings_dialog, container, false);
        ((MainActivity) getActivity()).makeStatusBarTransparent(false);
        ((MainActivity) getActivity()).setDrawerLocked(true);
        ((MainActivity) getActivity()).hideActionBar();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button save = view.findViewById(R.id.settings_dialog_save);
        ImageView gear_img = view.findViewById(R.id.settings_gear);
        // Raises the gear image above sibling views that overlap it, so it is drawn on top.
        gear_img.bringToFront();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDestroyView also restores the action bar and status bar and unlocks the
                // drawer, so back and a tap outside undo them too.
                dismiss();
                ((MainActivity) getActivity()).showActionBar();
                ((MainActivity) getActivity()).showASFrag();
            }
        });
    }

    @Override
    public void onDestroyView() {
        ((MainActivity)getActivity()).setDrawerLocked(false);
        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).makeStatusBarTransparent(true);
        // The restore calls run on every view teardown, including one caused by recreation, so
        // each one leaves the host screen back in its normal state.
        super.onDestroyView();
    }
}
