/*
 * Holds a bucket's name and its media in the order MediaLoader adds them, newest first. The same
 * MediaInfoEntity objects are shared between the recent bucket and each folder bucket.
 */
package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of media (the first one holds all recent media).
 */
public class MediaBucketEntity {
    public String bucketName;
    public List<MediaInfoEntity> mediaList = new ArrayList<>();
    /**
     * How many entries were put in front of the loaded ones (new pictures).
     */
    public int offset;

    public MediaBucketEntity(String bucketName) {
        this.bucketName = bucketName;
    }
}
