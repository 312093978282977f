package yash.naplarmuno.foundation;

import androidx.fragment.app.Fragment;

/**
 * Overlay added over the intro pager under the tag "GP". The host hears about its actions through
 * OnFragmentActionListener.
 */
public class GetStartedFragment extends Fragment {

    public interface OnFragmentActionListener {
        void onFragmentAction(int viewID);
    }

    public GetStartedFragment() {
    }

    public boolean isOverlayShowing() {
        return isVisible();
    }

    public void dismissOverlay() {
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
