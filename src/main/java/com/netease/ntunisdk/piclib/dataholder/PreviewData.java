/*
 * Pairs the list the preview pages through with the index of the page it opens on.
 */
package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * What the preview pages through, and where it opens.
 */
public class PreviewData {
    public final List<MediaInfoEntity> list = new ArrayList<>();
    public int position;
}
