/*
 * Base screen handler. Each lifecycle callback moves the LifecycleRegistry to the matching state,
 * so observers registered on the handler follow the activity's lifecycle. The input and result
 * hooks do nothing and report nothing consumed, which leaves subclasses to override them. A back
 * press reports ERROR_CANCELED through the wrapper, when there is one.
 */
package com.netease.mpay.oversea.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.netease.mpay.oversea.MpayActivity;

/**
 * Runs one SDK screen inside MpayActivity, which forwards its lifecycle, input and results here.
 * The handler's lifecycle follows the activity's; leaving with back tells the caller the screen
 * was cancelled.
 */
public class ActivityHandler implements LifecycleOwner {
    public static final int ERROR_CANCELED = 1;

    protected final MpayActivity activity;
    protected final HandlerFactory.TransmissionDataWrapper wrapper;
    /**
     * Has this handler as its owner; its state moves only when MpayActivity forwards the matching
     * callback.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private boolean hasWindowFocus;

    public ActivityHandler(MpayActivity activity, HandlerFactory.TransmissionDataWrapper wrapper) {
        this.activity = activity;
        this.wrapper = wrapper;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public boolean hasWindowFocus() {
        return hasWindowFocus;
    }

    public void onCreate(Bundle savedInstanceState) {
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    public void onStart() {
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
    }

    public void onRestart() {
    }

    public void onResume() {
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    public void onPause() {
        // Pause and stop step the state back down, mirroring the activity's path from RESUMED to
        // STARTED to CREATED.
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
    }

    public void onStop() {
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    public void onDestroy() {
        // LiveData observers bound to this owner are removed once it reaches DESTROYED.
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Cached for hasWindowFocus; nothing in this class acts on the value.
        hasWindowFocus = hasFocus;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Keys and touches are not consumed here; the activity dispatches them as usual.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * @return false, so the activity goes back (finishes) as usual
     */
    public boolean onBackPressed() {
        // Direct launches pass a null wrapper, so there is no caller to notify.
        if (wrapper != null) {
            wrapper.notifyFailure(ERROR_CANCELED, "canceled");
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
