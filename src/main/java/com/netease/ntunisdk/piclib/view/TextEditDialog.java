/*
 * Edits a caption's words and colour. initTextEdit may run before or after onCreate, so the values
 * are kept in fields and applied once the views exist. getText and getColor read the result after
 * done has dismissed the dialog.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.netease.ntunisdk.piclib.utils.ResUtil;

/**
 * Types a text for the picture and picks its colour; done closes it.
 */
public class TextEditDialog extends Dialog {
    /**
     * Each name is both a colour resource and the suffix of a radio button id, rb_us_pic_lib_text_
     * plus the name.
     */
    private static final String[] COLORS = {"pic_lib_white", "color_yellow", "color_green", "color_blue", "color_red", "color_purple", "color_black"};

    private EditText input;
    private int color = Color.WHITE;
    private String pendingText;

    public TextEditDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        setContentView(ResUtil.getLayoutId(context, "dialog_us_pic_lib_text_edit"));
        input = findViewById(ResUtil.getIdId(context, "et_us_pic_lib_text_input"));
        RadioGroup colors = findViewById(ResUtil.getIdId(context, "rg_us_pic_lib_text_colors"));
        // Compares the checked id with each button's id, looked up by name, and takes that
        // button's colour; an id that matches none leaves the colour as it is.
        colors.setOnCheckedChangeListener((group, checkedId) -> {
            for (String name : COLORS) {
                if (checkedId == ResUtil.getIdId(context, "rb_us_pic_lib_text_" + name)) {
                    setColor(ResUtil.getColorId(context, name));
                }
            }
        });
        findViewById(ResUtil.getIdId(context, "tv_us_pic_lib_text_done")).setOnClickListener(v -> dismiss());
        if (pendingText != null) {
            input.setText(pendingText);
        }
        // Applies a colour that was set before the views existed.
        input.setTextColor(color);
    }

    private void setColor(int color) {
        this.color = color;
        if (input != null) {
            input.setTextColor(color);
        }
    }

    /**
     * Starts from an existing text.
     */
    public void initTextEdit(String text, int color) {
        pendingText = text;
        if (input != null) {
            input.setText(text);
        }
        setColor(color);
    }

    public String getText() {
        // Before onCreate there is no input view, so an empty string is returned.
        return input == null ? "" : input.getText().toString();
    }

    public int getColor() {
        return color;
    }
}
