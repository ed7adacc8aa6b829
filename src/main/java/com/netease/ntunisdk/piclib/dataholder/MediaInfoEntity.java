/*
 * Describes one media item. The loader fills the uri, path, name, mime type and media type. The
 * selection and preview code change selectedIndex and previewListSelected on the shared instance,
 * so every list that holds it sees the change.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;

import com.netease.ntunisdk.piclib.Constant;

/**
 * One picture or video of the device's media store.
 */
public class MediaInfoEntity {
    public Uri uri;
    public String absolutePath;
    public String name;
    public String mimeType;
    public Constant.MediaType mediaType;
    /**
     * Position in the selection, from 1; 0 when not selected.
     */
    public int selectedIndex;
    /**
     * The item the preview pager shows, marked in the preview's selection list.
     */
    public boolean previewListSelected;
}
