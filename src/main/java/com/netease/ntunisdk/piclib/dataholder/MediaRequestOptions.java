/*
 * Carries the picker's request settings; TakeMediaFragment reads type to choose between capturing
 * a video and a picture.
 */
package com.netease.ntunisdk.piclib.dataholder;

import com.netease.ntunisdk.piclib.Constant;

/**
 * What the game asked the picker for.
 */
public class MediaRequestOptions {
    /**
     * Null allows both pictures and videos.
     */
    public Constant.MediaType type;
    /**
     * Up to 9 items unless set otherwise.
     */
    public int maxNum = 9;
    public boolean supportCamera;
    public boolean supportGif;
    /**
     * Always return the original pictures; the original-image toggle is then hidden.
     */
    public boolean outputOriImage;
}
