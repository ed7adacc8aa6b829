/*
 * Overrides nothing from ActivityHandler; HandlerFactory chooses it for LAUNCH_TYPE_TRANSPARENT
 * and keeps the caller's wrapper.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.MpayActivity;

/**
 * A screen shown over the game with a light dim.
 */
public class TransparentHandler extends ActivityHandler {
    public TransparentHandler(MpayActivity activity, HandlerFactory.TransmissionDataWrapper wrapper) {
        super(activity, wrapper);
    }
}
