/*
 * Common base for the picker's fragments, letting them attach lifecycle observers such as
 * AdapterRefreshObserver.
 */
package com.netease.ntunisdk.piclib.fragment;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleObserver;

/**
 * Base of the picker's screens.
 */
public class PicLibBaseFragment extends Fragment {

    /**
     * Observes this screen's lifecycle.
     */
    protected void addObserver(LifecycleObserver observer) {
        getLifecycle().addObserver(observer);
    }
}
