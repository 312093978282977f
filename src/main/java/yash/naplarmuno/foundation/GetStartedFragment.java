package yash.naplarmuno.foundation;

import androidx.fragment.app.Fragment;

/**
 * Overlay added over the intro pager under the tag "GP". The host implements
 * OnFragmentActionListener; this fragment itself never calls it.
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
