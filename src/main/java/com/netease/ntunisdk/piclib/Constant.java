/*
 * Shared picker constants; the factory builds view models through their no-argument constructors,
 * so every view model used with it needs one.
 */
package com.netease.ntunisdk.piclib;

import androidx.lifecycle.ViewModelProvider;

/**
 * The picker's shared constants.
 */
public class Constant {
    /**
     * Makes the picker's view models; fragments get them from the activity's scope.
     */
    public static final ViewModelProvider.Factory VMPFactory = new ViewModelProvider.NewInstanceFactory();

    public enum MediaType {
        SINGLE_FRAME_IMAGE,
        VIDEO
    }
}
