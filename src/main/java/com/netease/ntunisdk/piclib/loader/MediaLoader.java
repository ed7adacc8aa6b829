/*
 * Loads media store entries off the main thread and returns them on it. Each call to loadMedia
 * starts a new thread that runs query and posts the result through a main-looper Handler. query
 * builds a filtered selection and walks the cursor newest first, adding each entity both to the
 * recent bucket and to its folder's bucket, so the two lists share instances. Folder buckets keep
 * the order in which each folder is first met, which is the order of each folder's newest item.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures and videos from the media store, newest first, into buckets: the
 * first holds everything ("recent"), then one per folder.
 */
public class MediaLoader {
    public interface LoadCallback {
        /**
         * On the main thread; null when the media store could not be read.
         */
        void onLoaded(List<MediaBucketEntity> buckets);
    }

    private final Context context;

    public MediaLoader(Context context) {
        // The application context is kept, so the loader never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public void loadMedia(final Constant.MediaType type, final String recentName, final boolean supportGif, final LoadCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the cursor is never used on the main thread.
                final List<MediaBucketEntity> buckets = query(type, recentName, supportGif);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called even when buckets is null.
                        callback.onLoaded(buckets);
                    }
                });
            }
        }, "piclib-media-loader").start();
    }

    private List<MediaBucketEntity> query(Constant.MediaType type, String recentName, boolean supportGif) {
        // Media types are compared as strings, because selection arguments are strings.
        String image = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        String video = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        List<String> args = new ArrayList<>();
        String selection;
        if (type == Constant.MediaType.SINGLE_FRAME_IMAGE) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(image);
        } else if (type == Constant.MediaType.VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(video);
        } else {
            // A null type, or any type other than the two above, asks for both images and videos.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
            args.add(image);
            args.add(video);
        }
        if (!supportGif) {
            // For example, images without GIFs gives "media_type=? AND mime_type!=?" with the
            // image type value and "image/gif" as arguments.
            selection += " AND " + MediaStore.MediaColumns.MIME_TYPE + "!=?";
            args.add("image/gif");
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        MediaBucketEntity recent = new MediaBucketEntity(recentName);
        Map<String, MediaBucketEntity> folders = new LinkedHashMap<>();
        // Queries the Files collection, so images and videos come back in one cursor sorted by
        // date added, newest first.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection, args.toArray(new String[0]), MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                // A null cursor and a RuntimeException both give null, which the callback has to
                // handle.
                return null;
            }
            while (cursor.moveToNext()) {
                // Column indexes follow the projection array, so index 4 is MEDIA_TYPE.
                boolean isVideo = video.equals(cursor.getString(4));
                // The uri is built from the row's id on the collection for its own type, not on
                // the Files collection.
                Uri collection = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                MediaInfoEntity entity = new MediaInfoEntity();
                entity.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                entity.absolutePath = cursor.getString(1);
                entity.name = cursor.getString(2);
                entity.mimeType = cursor.getString(3);
                entity.mediaType = isVideo ? Constant.MediaType.VIDEO : Constant.MediaType.SINGLE_FRAME_IMAGE;
                recent.mediaList.add(entity);
                String folder = cursor.getString(5);
                // A null folder name becomes a key and a bucket of its own, since LinkedHashMap
                // accepts null keys.
                MediaBucketEntity bucket = folders.get(folder);
                if (bucket == null) {
                    bucket = new MediaBucketEntity(folder);
                    folders.put(folder, bucket);
                }
                bucket.mediaList.add(entity);
            }
        } catch (RuntimeException e) {
            return null;
        }
        List<MediaBucketEntity> buckets = new ArrayList<>();
        // The recent bucket is always first, even when it is empty.
        buckets.add(recent);
        buckets.addAll(folders.values());
        return buckets;
    }
}
