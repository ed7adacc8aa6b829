/*
 * Keeps the edit state of one picture. The editor appends to the public drawing lists, the image
 * matrix and save location are set from outside, and snapshotHistory empties all three lists at
 * once.
 */
package com.netease.ntunisdk.piclib.unit;

import android.graphics.Matrix;
import android.graphics.Path;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture being edited: how it is shown (image matrix), what was drawn on it, in picture
 * pixels and in order (strokes, mosaic strokes, texts), and where the result was saved.
 */
public class PicUnit {
    /**
     * A freehand line together with the color it was drawn in.
     */
    public static class Stroke {
        public final Path path;
        public final int color;

        public Stroke(Path path, int color) {
            this.path = path;
            this.color = color;
        }
    }

    public final List<Stroke> strokes = new ArrayList<>();
    public final List<Path> mosaics = new ArrayList<>();
    public final List<TextUnit> texts = new ArrayList<>();
    private Matrix imageMatrix;
    private String saveImagePath;
    private Uri saveImageUri;

    /**
     * Starts the edit history from the picture as it is now.
     */
    public void snapshotHistory() {
        // All three lists are cleared together, so no older edit remains in any of them.
        strokes.clear();
        mosaics.clear();
        texts.clear();
    }

    public Matrix getImageMatrix() {
        return imageMatrix;
    }

    public void setImageMatrix(Matrix imageMatrix) {
        // Stored as given, so later changes to the same Matrix object show here.
        this.imageMatrix = imageMatrix;
    }

    public void setSaveImagePath(String saveImagePath) {
        this.saveImagePath = saveImagePath;
    }

    public void setSaveImageUri(Uri saveImageUri) {
        this.saveImageUri = saveImageUri;
    }
}
