/*
 * doMatrix decodes the picture, builds a blocky copy for mosaic, and fits the picture into the
 * view with a matrix that it also stores in the PicUnit. Touches are mapped back through that
 * matrix to picture pixels. When paint is enabled in DRAW or MOSAICS, a touch grows a path in the
 * PicUnit's strokes or mosaics. Otherwise a short tap picks a text for the DrawingCallback to
 * edit. onDraw and getEditPic share drawEdits, so the screen and the exported bitmap show the same
 * edits.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.netease.ntunisdk.piclib.unit.PicUnit;
import com.netease.ntunisdk.piclib.unit.TextUnit;

import java.io.InputStream;

/**
 * Shows the picture being edited and draws on it: strokes in the chosen colour (DRAW), mosaic
 * (MOSAICS) and texts. Everything drawn is kept in the PicUnit in picture pixels, so
 * getEditPic renders it at the picture's own size. Tapping a text asks to edit it.
 */
public class MatrixImageView extends ImageView {
    public static final int NOTHING = 0;
    public static final int DRAW = 1;
    public static final int MOSAICS = 2;

    public interface DrawingCallback {
        /**
         * A stroke started (true) or ended (false).
         */
        void callback(boolean isDrawing);

        /**
         * A text was tapped: open the text editor for it.
         */
        void EditTextCallBack();

        void setEditText(TextUnit textUnit);

        void setUndoEnable(boolean enable);
    }

    /**
     * A gesture that moves less than this many view pixels on both axes from its down point counts
     * as a tap.
     */
    private static final float TAP_SLOP = 12f;

    /**
     * Edits go into whichever PicUnit is set, so set it before doMatrix, which stores the fitted
     * matrix in it.
     */
    private PicUnit picUnit = new PicUnit();
    private DrawingCallback drawCallback;
    private Bitmap picture;
    /**
     * Same size as picture but blocky. It is drawn only through mosaicPaint's shader, so a mosaic
     * path reveals it only where the path passes.
     */
    private Bitmap mosaicPicture;
    private int state = NOTHING;
    private boolean paintEnabled;
    private int color = Color.WHITE;
    /**
     * The path under the finger, or null when no stroke is in progress. It is the same object
     * already stored in the PicUnit, so lineTo on it changes the stored edit.
     */
    private Path current;
    private float downX;
    private float downY;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{strokePaint, mosaicPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    public void setPicUnit(PicUnit picUnit) {
        this.picUnit = picUnit;
    }

    public void setDrawCallback(DrawingCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void enablePaint(boolean enable) {
        paintEnabled = enable;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Loads the picture itself from its uri and fits it to the view; edits are drawn over it.
     */
    public void doMatrix(Uri uri) {
        // Any failure to open or decode leaves the previous picture and matrix as they were.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Bitmap loaded = BitmapFactory.decodeStream(in);
            if (loaded == null) {
                return;
            }
            picture = loaded;
        } catch (Exception e) {
            return;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        // The block size grows with the picture and is at least 4. A 2000 by 1000 picture gives
        // 2000 / 40 = 50, so the small copy is 40 by 20 and is stretched back to full size without
        // filtering, which keeps hard-edged blocks.
        int block = Math.max(4, Math.max(w, h) / 40);
        Bitmap small = Bitmap.createScaledBitmap(picture, Math.max(1, w / block), Math.max(1, h / block), true);
        mosaicPicture = Bitmap.createScaledBitmap(small, w, h, false);
        mosaicPaint.setShader(new BitmapShader(mosaicPicture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Widths are in picture pixels. A mosaic stroke is three blocks wide, a pen stroke is a
        // hundredth of the longer side but at least 3, and text is a twelfth of the width but at
        // least 12.
        mosaicPaint.setStrokeWidth(block * 3f);
        strokePaint.setStrokeWidth(Math.max(3f, Math.max(w, h) / 100f));
        textPaint.setTextSize(Math.max(12f, w / 12f));

        Matrix matrix = new Matrix();
        float viewW = getWidth();
        float viewH = getHeight();
        // Before layout the view size is 0 and the matrix stays identity. Otherwise the picture is
        // scaled to fit and centred: 2000 by 1000 in a 1000 by 1000 view gives scale 0.5 and a top
        // offset of (1000 - 500) / 2 = 250.
        if (viewW > 0 && viewH > 0) {
            float scale = Math.min(viewW / w, viewH / h);
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewW - w * scale) / 2f, (viewH - h * scale) / 2f);
        }
        // The matrix goes both into the PicUnit, which toPicture and onDraw read, and into the
        // ImageView, so the edits and the picture move together.
        picUnit.setImageMatrix(matrix);
        setImageBitmap(picture);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Uses the inverse of the stored matrix; with no matrix, or one that cannot be inverted, the
     * point comes back unchanged.
     */
    private float[] toPicture(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        Matrix matrix = picUnit.getImageMatrix();
        if (matrix != null && matrix.invert(inverse)) {
            inverse.mapPoints(point);
        }
        return point;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (picture == null) {
            return super.onTouchEvent(event);
        }
        float[] p = toPicture(event.getX(), event.getY());
        boolean drawing = paintEnabled && (state == DRAW || state == MOSAICS);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept in view pixels, so the tap test measures finger travel on
                // screen, not in the picture.
                downX = event.getX();
                downY = event.getY();
                if (drawing) {
                    current = new Path();
                    current.moveTo(p[0], p[1]);
                    if (state == DRAW) {
                        picUnit.strokes.add(new PicUnit.Stroke(current, color));
                    } else {
                        picUnit.mosaics.add(current);
                    }
                    notifyDrawing(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.lineTo(p[0], p[1]);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends a stroke just like up, so a stroke is never left open.
                if (current != null) {
                    current.lineTo(p[0], p[1]);
                    current = null;
                    notifyDrawing(false);
                    if (drawCallback != null) {
                        drawCallback.setUndoEnable(true);
                    }
                    invalidate();
                } else if (Math.abs(event.getX() - downX) < TAP_SLOP && Math.abs(event.getY() - downY) < TAP_SLOP) {
                    TextUnit tapped = textAt(p[0], p[1]);
                    if (tapped != null && drawCallback != null) {
                        drawCallback.setEditText(tapped);
                        drawCallback.EditTextCallBack();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyDrawing(boolean isDrawing) {
        if (drawCallback != null) {
            drawCallback.callback(isDrawing);
        }
    }

    private TextUnit textAt(float x, float y) {
        Rect bounds = new Rect();
        // Searches from the end, so where texts overlap, the one drawn last, on top, wins.
        for (int i = picUnit.texts.size() - 1; i >= 0; i--) {
            TextUnit unit = picUnit.texts.get(i);
            textPaint.getTextBounds(unit.getText(), 0, unit.getText().length(), bounds);
            // getTextBounds is relative to the baseline origin, so offsetting by x and y gives the
            // drawn box; all coordinates are truncated to ints.
            bounds.offset((int) unit.x, (int) unit.y);
            if (bounds.contains((int) x, (int) y)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Puts a new text in the middle of the picture.
     */
    public void addText(TextUnit unit) {
        if (unit.getText().isEmpty() || picture == null) {
            return;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(unit.getText(), 0, unit.getText().length(), bounds);
        // x centres the width. y is the baseline, so adding the height moves the box to the
        // middle: a 1000 high picture and 40 high text give baseline 520, with the box from about
        // 480 to 520.
        unit.x = (picture.getWidth() - bounds.width()) / 2f;
        unit.y = (picture.getHeight() + bounds.height()) / 2f;
        picUnit.texts.add(unit);
        invalidate();
    }

    /**
     * Shows an edited text; one emptied is taken off.
     */
    public void updateText(TextUnit unit) {
        // Changed words or colour show on the next draw because the unit is the same object held
        // in the list.
        if (unit.getText().isEmpty()) {
            picUnit.texts.remove(unit);
        }
        invalidate();
    }

    public void undo() {
        if (!picUnit.strokes.isEmpty()) {
            // Takes off only the newest stroke; mosaics have their own mosaicUndo.
            picUnit.strokes.remove(picUnit.strokes.size() - 1);
        }
        afterUndo(isHistoryEmpty());
    }

    public void mosaicUndo() {
        if (!picUnit.mosaics.isEmpty()) {
            picUnit.mosaics.remove(picUnit.mosaics.size() - 1);
        }
        afterUndo(isMosaicHistory());
    }

    private void afterUndo(boolean empty) {
        if (drawCallback != null) {
            drawCallback.setUndoEnable(!empty);
        }
        invalidate();
    }

    public boolean isHistoryEmpty() {
        return picUnit.strokes.isEmpty();
    }

    /**
     * True when there is no mosaic to undo.
     */
    public boolean isMosaicHistory() {
        return picUnit.mosaics.isEmpty();
    }

    private void drawEdits(Canvas canvas) {
        // List order sets the layering: mosaics at the bottom, strokes over them, texts on top.
        for (Path mosaic : picUnit.mosaics) {
            canvas.drawPath(mosaic, mosaicPaint);
        }
        for (PicUnit.Stroke stroke : picUnit.strokes) {
            // The shared paint takes each stroke's own colour, so a colour chosen later does not
            // recolour earlier strokes.
            strokePaint.setColor(stroke.color);
            canvas.drawPath(stroke.path, strokePaint);
        }
        for (TextUnit unit : picUnit.texts) {
            textPaint.setColor(unit.getColor());
            canvas.drawText(unit.getText(), unit.x, unit.y, textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (picture == null || picUnit.getImageMatrix() == null) {
            return;
        }
        int save = canvas.save();
        // Concatenating the image matrix puts edits stored in picture pixels where the picture
        // sits on screen.
        canvas.concat(picUnit.getImageMatrix());
        drawEdits(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * The picture with everything drawn on it, at the picture's size; null before it is loaded.
     */
    public Bitmap getEditPic() {
        if (picture == null) {
            return null;
        }
        // The edits are drawn on a mutable ARGB_8888 copy with no matrix, so they land at full
        // size at their picture-pixel positions and the shown picture is left untouched.
        Bitmap edited = picture.copy(Bitmap.Config.ARGB_8888, true);
        drawEdits(new Canvas(edited));
        return edited;
    }
}
