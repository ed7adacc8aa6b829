/*
 * Maps an integer launch type to a handler and passes the caller's wrapper through; the wrapper
 * sends results back through the caller's ResultReceiver.
 */
package com.netease.mpay.oversea.ui;

import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;

/**
 * Picks the handler of an SDK screen by its launch type.
 */
public class HandlerFactory {
    public static final int LAUNCH_TYPE_SCREEN = 1;
    public static final int LAUNCH_TYPE_TRANSPARENT = 2;

    /**
     * Reports to the caller that handed in the data.
     */
    public static class TransmissionDataWrapper {
        public final TransmissionData.BaseData data;

        public TransmissionDataWrapper(TransmissionData.BaseData data) {
            this.data = data;
        }

        public void notifyFailure(int errorCode, String error) {
            // The error text travels under KEY_ERROR in the bundle and the code as the receiver's
            // result code; a back press, for example, sends code 1 with "canceled".
            Bundle result = new Bundle();
            result.putString(TransmissionData.BaseData.KEY_ERROR, error);
            data.send(errorCode, result);
        }
    }

    /**
     * Null for an unknown launch type; the activity then closes.
     */
    public static ActivityHandler create(MpayActivity activity, int launchType, TransmissionDataWrapper wrapper) {
        switch (launchType) {
            case LAUNCH_TYPE_SCREEN:
                return new ActivityHandler(activity, wrapper);
            case LAUNCH_TYPE_TRANSPARENT:
                return new TransparentHandler(activity, wrapper);
            default:
                // Types other than 1 and 2, including the direct-launch type 20, get no handler
                // from here.
                return null;
        }
    }
}
