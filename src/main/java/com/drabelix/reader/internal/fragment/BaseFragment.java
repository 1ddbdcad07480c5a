/*
 * Reports a page start to PageStatTracker in onResume and a page end in onPause, passing the host
 * activity and the fragment itself, for every subclass.
 */
package com.drabelix.reader.internal.fragment;

import com.lanlemex.widget.APFragment;
import com.drabelix.reader.internal.util.PageStatTracker;

public class BaseFragment extends APFragment {

    public void onResume() {
        super.onResume();
        register();
    }

    public void onPause() {
        super.onPause();
        unregister();
    }

    protected void register() {
        PageStatTracker.getInstance().onPageStart(getActivity(), this);
    }

    protected void unregister() {
        PageStatTracker.getInstance().onPageEnd(getActivity(), this);
    }
}
