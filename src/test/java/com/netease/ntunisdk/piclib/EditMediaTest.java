/*
 * Drives the picture editor end to end on a test media store holding one 80x60 checkerboard PNG:
 * opening it from the picker grid, drawing, mosaic, undo and text, then saving it as a new
 * picture, plus a save that fails. Native graphics mode gives bitmaps real pixels, so the saved
 * file can be decoded and sampled. Touches are given in picture coordinates and mapped through the
 * image view's matrix before dispatch. Each edit lies on its own picture row: a kept red stroke at
 * 15, a stroke drawn and undone at 40, a mosaic at 45 and untouched pixels at 3. The final pixel
 * checks at x=40 tell from the saved file which edits survived.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.piclib.PickerTestSupport.cell;
import static com.netease.ntunisdk.piclib.PickerTestSupport.idle;
import static com.netease.ntunisdk.piclib.PickerTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.EditMediaFragment;
import com.netease.ntunisdk.piclib.view.MatrixImageView;
import com.netease.ntunisdk.piclib.view.TextEditDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import androidx.lifecycle.ViewModelProvider;

/** Editing a picture and saving it as a new one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMediaTest {
    /**
     * Picture size; every stroke and pixel sample below stays inside 80x60.
     */
    private static final int W = 80;
    private static final int H = 60;
    private ContentResolver resolver;
    private Uri board;

    @Before
    public void setUp() throws Exception {
        // Installed before inserting, so insert and openOutputStream reach the test media store.
        PickerTestSupport.installMediaStore();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // a 2-pixel black and white checkerboard: mosaic turns it grey
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "board.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // DATE_ADDED 100; the saved picture is later expected before it in the grid, at index 0.
        values.put(MediaStore.MediaColumns.DATE_ADDED, 100);
        board = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // (x/2 + y/2) % 2 flips every 2 pixels: (0,0) and (1,1) give 0, black; (2,0) gives
                // 1, white; so averaging a block lands near mid grey.
                bitmap.setPixel(x, y, ((x / 2 + y / 2) % 2 == 0) ? Color.BLACK : Color.WHITE);
            }
        }
        try (OutputStream out = resolver.openOutputStream(board)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private PicLibActivity activity;
    private MatrixImageView image;

    private void openEditor() throws Exception {
        activity = Robolectric.buildActivity(PicLibActivity.class, new Intent(RuntimeEnvironment.getApplication(), PicLibActivity.class)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_us_pic_lib_local_media);
        // The grid fills asynchronously; wait until it shows the one picture.
        PickerTestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        cell(grid, 0).performClick();
        idle();
        activity.findViewById(R.id.tv_us_pic_lib_edit).performClick();
        idle();
        image = activity.findViewById(R.id.miv_us_pic_lib_edit_image_recreate);
        // The edit picture loads asynchronously; idleFor advances the main looper clock 50 ms per
        // round so delayed posts run too, until getEditPic is set or 10 s pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (image.getEditPic() == null) {
            assertTrue("picture not loaded", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A stroke across the picture at picture row y. */
    private void stroke(float y) {
        // The image matrix maps picture coordinates to view coordinates, so the touch hits the
        // same picture row whatever the view's scale and offset.
        Matrix matrix = image.getImageMatrix();
        // From x=4 through 40 to 76, so the sample at x=40 lies on every stroke.
        float[] points = {4, y, 40, y, 76, y};
        matrix.mapPoints(points);
        long t = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP 10 ms apart make one stroke; the last argument is the meta state, 0.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, points[4], points[5], 0));
    }

    /**
     * A DOWN and UP at one point, used to tap the placed text.
     */
    private void tapAt(float x, float y) {
        float[] point = {x, y};
        image.getImageMatrix().mapPoints(point);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
    }

    private static int grey(int pixel) {
        // The channel average from 0 to 255: black gives 0, white 255, the mosaic's grey somewhere
        // between.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    }

    @Test
    public void drawMosaicTextAndSaveAsANewPicture() throws Exception {
        openEditor();

        activity.findViewById(R.id.iv_us_pic_lib_edit_command_graffiti).performClick();
        assertEquals(MatrixImageView.DRAW, image.getState());
        ((RadioGroup) activity.findViewById(R.id.rg_us_pic_edit_drawing_tools)).check(R.id.rb_us_pic_edit_snapshot_red);
        // Drawn and undone at once; the last check expects no red at (40,40).
        stroke(40);
        assertFalse(image.isHistoryEmpty());
        activity.findViewById(R.id.iv_us_pic_lib_edit_revoke).performClick();
        assertTrue("undo takes the stroke off", image.isHistoryEmpty());
        stroke(15);

        activity.findViewById(R.id.iv_us_pic_lib_edit_command_mosaic).performClick();
        assertEquals(MatrixImageView.MOSAICS, image.getState());
        // A mosaic over the red stroke at row 15 is undone at once, so the red survives in the
        // saved file.
        stroke(15);
        activity.findViewById(R.id.iv_us_pic_lib_edit_revoke).performClick();
        // After the undo, isMosaicHistory turns true while the draw history still holds the row-15
        // stroke.
        assertTrue("mosaic undo takes it off", image.isMosaicHistory());
        assertFalse("strokes stay", image.isHistoryEmpty());
        // This mosaic at row 45 is kept; tapping the mosaic command a second time sets the state
        // back to NOTHING.
        stroke(45);
        activity.findViewById(R.id.iv_us_pic_lib_edit_command_mosaic).performClick();
        assertEquals(MatrixImageView.NOTHING, image.getState());

        // text: typed in the dialog, then edited by tapping it
        activity.findViewById(R.id.iv_us_pic_lib_edit_command_edit_text).performClick();
        // The text command shows a TextEditDialog, read here as the latest dialog.
        TextEditDialog dialog = (TextEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_us_pic_lib_text_input)).setText("HI");
        dialog.findViewById(R.id.tv_us_pic_lib_text_done).performClick();
        idle();
        activity.findViewById(R.id.iv_us_pic_lib_edit_command_edit_text).performClick();
        // The text command is tapped again within a second and no new dialog appears.
        assertSame("a second tap within 1 s is dropped", dialog, ShadowDialog.getLatestDialog());
        // Waits past that one-second window before the next tap.
        Thread.sleep(1100);
        // The text sits at the picture's centre; tapping there reopens the dialog holding the
        // current text.
        tapAt(W / 2f, H / 2f);
        TextEditDialog again = (TextEditDialog) ShadowDialog.getLatestDialog();
        EditText input = again.findViewById(R.id.et_us_pic_lib_text_input);
        assertEquals("HI", input.getText().toString());
        input.setText("OK");
        again.findViewById(R.id.tv_us_pic_lib_text_done).performClick();
        idle();

        // The same factory as the app gives this activity's shared ViewModel, whose canBack is
        // read below.
        ViewModelPicLib viewModel = new ViewModelProvider(activity, Constant.VMPFactory).get(ViewModelPicLib.class);
        activity.findViewById(R.id.bt_us_pic_lib_edit_complete).performClick();
        // canBack goes false as soon as complete is pressed and is true again once the save has
        // finished.
        assertFalse("no back while saving", viewModel.canBack.getValue());
        RecyclerView grid = activity.findViewById(R.id.rv_us_pic_lib_local_media);
        // The saved picture arrives as a second grid item.
        PickerTestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertTrue(viewModel.canBack.getValue());
        // The editor fragment is gone once the save succeeds.
        assertTrue("editor closed", activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof EditMediaFragment));

        // Newest first, so index 0 is the saved picture, a different uri from the board.
        Uri saved = ((ShowLocalRecAdapter) grid.getAdapter()).getData().get(0).uri;
        assertNotEquals(board, saved);
        assertEquals("the new picture joins the selection", "1", text(cell(grid, 0), R.id.tv_us_pic_lib_item_sel_num));
        Bitmap result;
        try (InputStream in = resolver.openInputStream(saved)) {
            result = BitmapFactory.decodeStream(in);
        }
        // Same width as the source, so pixel coordinates line up with the edit rows.
        assertEquals(W, result.getWidth());
        // (40,15): the red stroke, kept despite the undone mosaic over it.
        int red = result.getPixel(40, 15);
        assertTrue("stroke: " + Integer.toHexString(red), Color.red(red) > 180 && Color.green(red) < 90 && Color.blue(red) < 90);
        // (40,45): the kept mosaic averaged the checker cells to a grey between 60 and 200.
        int mosaic = grey(result.getPixel(40, 45));
        assertTrue("mosaic: " + mosaic, mosaic > 60 && mosaic < 200);
        // (40,3): no edit touched this row, so it is still near black or white.
        int untouched = grey(result.getPixel(40, 3));
        assertTrue("untouched: " + untouched, untouched < 50 || untouched > 205);
        // (40,40): the stroke that was undone must leave no red.
        int undone = result.getPixel(40, 40);
        assertFalse("undone stroke left no trace", Color.red(undone) > 180 && Color.green(undone) < 90);
    }

    @Test
    public void aFailedWriteShowsTheFailureAndStays() throws Exception {
        openEditor();
        // storage for new pictures is not writable
        File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-store/Pictures");
        // createNewFile returns true only if no such entry existed before.
        assertTrue(pictures.createNewFile());

        activity.findViewById(R.id.bt_us_pic_lib_edit_complete).performClick();
        PickerTestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not save the picture", ShadowToast.getTextOfLatestToast());
        // A failed save leaves the editor open and adds nothing to the grid.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EditMediaFragment));
        RecyclerView grid = activity.findViewById(R.id.rv_us_pic_lib_local_media);
        assertEquals(1, grid.getAdapter().getItemCount());

        // Cancel closes the editor without saving
        activity.findViewById(R.id.tv_us_pic_lib_edit_cancel).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof EditMediaFragment));
        // Cancel only removes the editor; the picker activity keeps running.
        assertFalse(activity.isFinishing());
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
