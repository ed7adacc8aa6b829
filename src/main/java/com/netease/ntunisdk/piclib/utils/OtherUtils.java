/*
 * Static helpers for the picker with no state between calls: turning off a RecyclerView's change
 * animation, spotting symbol characters, splitting names at a separator, and saving media through
 * the media store. Saving runs createMediaUri to make an entry and get a uri to write into. It
 * then runs cancelPending to publish the entry if it was made pending. createEntityFromUri reads
 * such an entry back into a MediaInfoEntity.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

/**
 * Helpers of the picker: list animations, text checks and media store entries.
 */
public class OtherUtils {

    /**
     * Changes then redraw in place, without the default fade.
     */
    public static void cancelItemAnimator(RecyclerView recyclerView) {
        recyclerView.setItemAnimator(null);
    }

    /**
     * Walks by code point, not by char, so a pair such as U+1F600 is tested once as a whole. Any
     * OTHER_SYMBOL character (U+00A9 too) or anything at or above U+1F000 counts, and null or
     * empty text gives false.
     */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int type = Character.getType(codePoint);
            // SURROGATE can only match an unpaired half, since codePointAt joins a valid pair into
            // one code point.
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL || codePoint >= 0x1F000) {
                return true;
            }
            // Steps over two chars for a supplementary code point and one char otherwise.
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Splits at the last separator: ("/a/b.jpg", ".") gives {"/a/b", "jpg"}; without one the
     * suffix is "".
     */
    public static String[] getPreSufFix(String text, String separator) {
        if (text == null) {
            return new String[]{"", ""};
        }
        // lastIndexOf keeps earlier separators in the prefix: "a.b.c" with "." gives {"a.b", "c"}.
        int at = text.lastIndexOf(separator);
        if (at < 0) {
            return new String[]{text, ""};
        }
        return new String[]{text.substring(0, at), text.substring(at + separator.length())};
    }

    /**
     * The suffix is lower-cased first. Videos get "video/" plus the suffix, or mp4 when it is
     * empty. Images keep png, webp and gif and map every other suffix, jpg included, to
     * image/jpeg.
     */
    private static String mimeOf(Constant.MediaType mediaType, String suffix) {
        String ext = suffix == null ? "" : suffix.toLowerCase();
        if (mediaType == Constant.MediaType.VIDEO) {
            return "video/" + (TextUtils.isEmpty(ext) ? "mp4" : ext);
        }
        if (ext.equals("png") || ext.equals("webp") || ext.equals("gif")) {
            return "image/" + ext;
        }
        return "image/jpeg";
    }

    /**
     * Adds a new entry to the media store, named after the given one with a time stamp, and gives
     * its uri to write into (null when the store refuses). A pending entry stays hidden from other
     * apps until cancelPending.
     */
    public static Uri createMediaUri(Context context, String name, Constant.MediaType mediaType, boolean pending, String suffix) {
        // Only the last extension is dropped. "trip.2.jpg" with suffix "png" becomes "trip.2_",
        // then the current milliseconds, then ".png".
        String base = getPreSufFix(TextUtils.isEmpty(name) ? "media" : name, ".")[0];
        String ext = TextUtils.isEmpty(suffix) ? (mediaType == Constant.MediaType.VIDEO ? "mp4" : "jpg") : suffix;
        boolean video = mediaType == Constant.MediaType.VIDEO;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, base + "_" + System.currentTimeMillis() + "." + ext);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(mediaType, ext));
        // RELATIVE_PATH and IS_PENDING are columns from API 29 on, so older versions store only
        // name and type, and pending has no effect there.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            values.put(MediaStore.MediaColumns.IS_PENDING, pending ? 1 : 0);
        }
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            return context.getContentResolver().insert(collection, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Publishes an entry made pending by createMediaUri.
     */
    public static void cancelPending(Context context, Uri uri) {
        // Before API 29 there is nothing to publish, because createMediaUri never sets IS_PENDING
        // there.
        if (uri == null || Build.VERSION.SDK_INT < 29) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Reads a media store entry; null for a null uri or one the store does not know.
     */
    public static MediaInfoEntity createEntityFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // Columns are read by position, so this order must match the getString indexes below.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            MediaInfoEntity entity = new MediaInfoEntity();
            entity.uri = uri;
            entity.absolutePath = cursor.getString(0);
            entity.name = cursor.getString(1);
            entity.mimeType = cursor.getString(2);
            // Any MIME type not starting with video/, a missing one included, is treated as a
            // single-frame image.
            entity.mediaType = entity.mimeType != null && entity.mimeType.startsWith("video/")
                    ? Constant.MediaType.VIDEO : Constant.MediaType.SINGLE_FRAME_IMAGE;
            return entity;
        }
    }
}
