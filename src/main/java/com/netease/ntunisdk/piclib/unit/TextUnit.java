/*
 * Plain holder for one caption; its text is never null, and x and y are public so the code that
 * places the text sets them directly.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Color;

/**
 * A text put on the picture: its words, colour and where it stands (picture pixels; NaN until
 * placed).
 */
public class TextUnit {
    private String text = "";
    private int color = Color.WHITE;
    public float x = Float.NaN;
    public float y = Float.NaN;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Null is stored as empty, so getText never returns null.
        this.text = text == null ? "" : text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
