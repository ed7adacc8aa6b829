/*
 * Listens to a screen's lifecycle and redraws its selection-number adapter in full on every
 * ON_RESUME, including the first one, so numbers changed on other screens show up.
 */
package com.netease.ntunisdk.piclib.observer;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

/**
 * Redraws an adapter when its screen comes back, since another screen may have changed the
 * selection numbers meanwhile.
 */
public class AdapterRefreshObserver implements LifecycleEventObserver {
    private final SelNumBaseAdapter<?> adapter;

    public AdapterRefreshObserver(SelNumBaseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            // A full redraw, because the positions that changed are not known here.
            adapter.notifyDataSetChanged();
        }
    }
}
