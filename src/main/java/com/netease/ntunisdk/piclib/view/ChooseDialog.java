/*
 * Shows a three-choice dialog built from a layout looked up by name. For each tapped choice it
 * first dismisses itself and then reports IMAGE, VIDEO or CANCEL to the listener given at
 * construction.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.netease.ntunisdk.piclib.utils.ResUtil;

/**
 * Asks whether to pick a picture or a video.
 */
public class ChooseDialog extends Dialog {
    public interface ChooseClickListener {
        enum ClickType {
            IMAGE,
            VIDEO,
            CANCEL
        }

        void onClick(ClickType type);
    }

    private final ChooseClickListener listener;

    public ChooseDialog(Context context, boolean cancelable, ChooseClickListener listener) {
        super(context);
        this.listener = listener;
        // When cancelable, back closes the dialog without calling the listener; only the cancel
        // view reports CANCEL.
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // setContentView must come before bind, which looks the three views up in this layout.
        setContentView(ResUtil.getLayoutId(context, "dialog_us_pic_lib_choose"));
        bind("tv_us_pic_lib_choose_image", ChooseClickListener.ClickType.IMAGE);
        bind("tv_us_pic_lib_choose_video", ChooseClickListener.ClickType.VIDEO);
        bind("tv_us_pic_lib_choose_cancel", ChooseClickListener.ClickType.CANCEL);
    }

    private void bind(String id, final ChooseClickListener.ClickType type) {
        View view = findViewById(ResUtil.getIdId(getContext(), id));
        view.setOnClickListener(v -> {
            dismiss();
            listener.onClick(type);
        });
    }
}
