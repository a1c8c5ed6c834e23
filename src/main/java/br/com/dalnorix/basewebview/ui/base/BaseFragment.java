package br.com.dalnorix.basewebview.ui.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @return true if back press was handled. False otherwise, so the activity's own back runs.
     */
    public boolean handleBackPress() {
        return false;
    }
}
