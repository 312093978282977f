package yash.naplarmuno.fragments;

import androidx.fragment.app.Fragment;

/**
 * The "learn more" page the intro pager adds over its content under the tag "GP".
 */
public class LearnMoreFragment extends Fragment {

    public LearnMoreFragment() {
    }

    /**
     * Back while this page is showing closes the page only.
     */
    public void onBackPressed() {
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
