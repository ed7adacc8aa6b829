/*
 * Stand-in for the device's media store (authority "media"), which Robolectric does not provide:
 * a small ContentProvider over SQLite and real files under the app's cache folder. It keeps what
 * the picker reads and writes there: rows of the external "file", "images/media" and
 * "video/media" collections (_id, _data, _display_name, mime_type, bucket_display_name,
 * relative_path, date_added, media_type, is_pending), an insert that makes the row and its empty
 * file, update, delete, and the file itself through openFile. As on a device, collection queries
 * leave out pending rows. The "images/thumbnails" and "video/thumbnails" collections (_data,
 * image_id, video_id, kind) hold no stored thumbnail, so a caller decodes the picture itself.
 * Tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final String THUMBNAILS = "thumbnails";
    private SQLiteDatabase db;
    private File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getCacheDir(), "media-store");
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, bucket_display_name TEXT, relative_path TEXT, date_added INTEGER,"
                + " media_type INTEGER, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + THUMBNAILS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " video_id INTEGER, kind INTEGER)");
        return true;
    }

    /** media_type of the collection the uri names; 0 for "file". */
    private static int mediaType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.contains("images")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if (path.contains("video")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return 0;
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private String where(Uri uri, String selection, String[] args, List<String> outArgs) {
        List<String> clauses = new ArrayList<>();
        if (isItem(uri)) {
            clauses.add("_id=?");
            outArgs.add(uri.getLastPathSegment());
        } else {
            clauses.add("is_pending=0");
        }
        int type = mediaType(uri);
        if (type != 0) {
            clauses.add("media_type=?");
            outArgs.add(String.valueOf(type));
        }
        if (!TextUtils.isEmpty(selection)) {
            clauses.add("(" + selection + ")");
            if (args != null) {
                outArgs.addAll(Arrays.asList(args));
            }
        }
        return TextUtils.join(" AND ", clauses);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().contains(THUMBNAILS)) {
            return db.query(THUMBNAILS, projection, selection, selectionArgs, null, null, sortOrder);
        }
        List<String> args = new ArrayList<>();
        String clause = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, clause, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = mediaType(uri);
        if (type == 0 || isItem(uri)) {
            throw new IllegalArgumentException("insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (TextUtils.isEmpty(relative)) {
            relative = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "Movies" : "Pictures";
        }
        File folder = new File(root, relative);
        folder.mkdirs();
        File file = new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            // A name already in the folder makes this stub return null, whereas a device's media
            // store gives the new item a unique name, with a number in brackets, and returns its
            // uri.
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert(TABLE, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String clause = where(uri, selection, selectionArgs, args);
        return db.update(TABLE, values, clause, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only an item uri removes a file here: deleting through a collection uri drops the
        // matching rows but leaves their files on disk, whereas a device's media store deletes the
        // file of every row it removes.
        File file = file(uri);
        if (file != null) {
            file.delete();
        }
        List<String> args = new ArrayList<>();
        return db.delete(TABLE, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    private File file(Uri uri) {
        if (!isItem(uri)) {
            return null;
        }
        try (Cursor cursor = db.query(TABLE, new String[]{"_data"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri)) {
            return null;
        }
        try (Cursor cursor = db.query(TABLE, new String[]{"mime_type"}, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
