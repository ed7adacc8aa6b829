/*
 * Holds one sound's asset path, a name derived from it, its SoundPool sample id, and whether
 * loading has finished.
 */
package com.netease.ntunisdk.ngplugin.res;

public class SoundEntry
{
    private String path;

    private String name;

    private boolean loaded = false;

    private Integer soundId;

    /**
     * The name is the last path segment without .mp3 or .wav, e.g. "mpay_sounds/click.mp3" gives
     * "click".
     */
    public SoundEntry(String path)
    {
        this.path = path;
        String[] paths = path.split("/");
        this.name = paths[paths.length - 1].replace(".mp3", "").replace(".wav", "");
    }

    public String getPath()
    {
        return path;
    }

    public void setSoundId(Integer soundId)
    {
        this.soundId = soundId;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public String getName()
    {
        return name;
    }

    public Integer getSoundId()
    {
        return soundId;
    }

    public boolean isLoaded()
    {
        return loaded;
    }
}
