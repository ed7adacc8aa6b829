/*
 * Passes a null wrapper, so a back press cancels without reporting to any caller; it overrides
 * nothing from ActivityHandler.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.MpayActivity;

/**
 * A screen launched directly (launch type 20), with no caller data to report to.
 */
public class DirectLaunchHandler extends ActivityHandler {
    public DirectLaunchHandler(MpayActivity activity) {
        super(activity, null);
    }
}
