/*
 * Helpers for picker tests: they give each test a fresh device media store, fill it through the
 * ordinary content resolver as a camera or download would, pump the main looper, and lay out a
 * RecyclerView so its cells can be found and clicked. installMediaStore has to run before
 * addMedia, because the provider it registers is what addMedia's inserts and writes reach. idle
 * and cell run queued main-thread work, so clicks and adapter updates have taken effect before a
 * test reads the screen.
 */
package com.netease.ntunisdk.piclib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.netease.ntunisdk.ngplugin.SkinTestSupport;

import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import stubs.media.MediaStoreProvider;

/** The device's media store filled as a camera or download would, and screen helpers. */
public final class PickerTestSupport {
    private PickerTestSupport() {
    }

    /** A new device media store; Glide forgets what it cached of the last one. */
    public static void installMediaStore() {
        Glide.tearDown();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a picture (solid colour) or a video to the device's media store. */
    public static Uri addMedia(ContentResolver resolver, String folder, String name, String mime, long dateAdded, int color) throws Exception {
        // The mime prefix picks the collection: "video/mp4" goes to Video, and anything else, such
        // as "image/png", goes to Images.
        boolean video = mime.startsWith("video/");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        // The row stays pending while its bytes are written, and collection queries skip pending
        // rows, so a reader never lists a half-written item until the update below clears the
        // flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // Names must differ within one folder, because the media store gives no uri for a name
        // already there.
        Uri uri = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (video) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            } else {
                // A 40×30 picture filled with one colour; the colour lets a test tell pictures
                // apart by their pixels.
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    public static void idle() {
        // Runs the main-thread tasks that are already due without moving the clock, so work posted
        // with a delay stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        SkinTestSupport.waitUntil(condition);
    }

    /** The cell at an adapter position, laid out. */
    public static View cell(RecyclerView list, int position) {
        // An exact 1080×1920 measure and layout make the RecyclerView create and bind holders, and
        // idle then runs what binding posted. A position that is not laid out gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    public static String text(View root, int id) {
        // Fails with a ClassCastException when the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static View child(View root, int id) {
        return ((ViewGroup) root).findViewById(id);
    }
}
