/*
 * Base fragment that is kept across configuration changes and copies its title and subtitle into
 * the host activity's action bar.
 */
package com.elvivia.app;

import android.os.Bundle;

import com.peldelio.framework.Fragment;

public abstract class BaseFragment extends Fragment<App, Activity> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain Fragment across configuration changes; prevent recreation
        setRetainInstance(true);
    }

    @Override
    public void updateTitle() {
        // Does nothing when there is no action bar or the title is null; otherwise the subtitle is
        // passed through even when it is null.
        if (getFragmentActivity().getSupportActionBar() == null)
            return;

        final String title = getTitle();
        if (title == null)
            return;

        getFragmentActivity().setActionBarTitle(title);
        getFragmentActivity().setActionBarSubtitle(getSubtitle());
    }
}
