/*
 * Loads a click sound and an alert sound from an AssetManager into an Android SoundPool, and plays
 * them by type at one shared volume. init stores the context's assets as a fallback and calls
 * loadSounds. loadSounds tries the plugin skin manager's assets first, then that fallback.
 * initSoundPool skips reloading when the same assets, compared by hash, are already loaded;
 * otherwise it releases the old pool and builds a new one. Entries are indexed by type for
 * playback and by pool sample id, so the load-complete callback can mark them playable.
 */
package com.netease.ntunisdk.ngplugin.res;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.PluginManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SoundBox
{
    private final String pluginKey;
    private SoundPool soundPool;
    /**
     * Type 1 is click and 2 is alert, as set in initSoundPool; loading the same type again
     * replaces the earlier entry.
     */
    private Map<Integer, SoundEntry> soundsByType = new HashMap<>();
    /**
     * Keyed by the sample id that SoundPool.load returns, so the load listener can find which
     * entry finished.
     */
    private Map<Integer, SoundEntry> soundsById = new HashMap<>();
    
    /**
     * Static, so every SoundBox instance shares this volume; any value outside (0, 1], for example
     * 0, blocks both loading and playback.
     */
    private static float playSoundVolume=1.0f;
    
    /**
     * Context assets stored by init, used only as the second choice after the skin assets; null
     * until init runs.
     */
    private AssetManager assetManager;
    /**
     * Hash of the AssetManager whose sounds are in the current pool; -1 means nothing is loaded,
     * and release resets it.
     */
    private int loadedAssetsHash = -1;

    public SoundBox(String pluginKey)
    {
        this.pluginKey = pluginKey;
    }

    private boolean canPlaySound()
    {
        float soundVolume = playSoundVolume;
        PluginLog.detail("SoundBox: current soundVolume is " + soundVolume);
        return isValidVolume(soundVolume);
    }
    
    private boolean isValidVolume(float soundVolume)
    {
        return soundVolume > 0.0f && soundVolume <= 1.0f;
    }

    /**
     * Returns false without touching the pool while the volume blocks sound, so a volume of 0 at
     * init leaves nothing loaded until loadSounds is called again. Falls back to the stored
     * context assets, which also fail when init never ran; any exception counts as failure.
     */
    private boolean loadSoundsFrom(AssetManager assets)
    {
        if (!canPlaySound()) {
            PluginLog.detail("SoundBox: Could not load sound, reason: play sound not open");
            return false;
        }

        try {
            boolean ok = initSoundPool(assets);
            if (!ok) {
                ok = initSoundPool(assetManager);
            }

            return ok;
        }
        catch (Exception e) {
            PluginLog.logThrowable(e);
            return false;
        }
    }

    /**
     * Opens mpay_sounds/<soundPath> as a file descriptor, queues it into the pool and records the
     * entry in both maps. The entry is not playable until the load-complete callback marks it. On
     * an IOException, the listing of mpay_sounds and of the asset root is logged to help locate
     * the file, and false is returned.
     */
    private boolean loadSound(AssetManager assets, int soundType, String soundPath)
    {
        String soundRootPath = "mpay_sounds/";
        String filepath = soundRootPath + soundPath;

        try {
            SoundEntry soundEntry = new SoundEntry(filepath);
            AssetFileDescriptor afd = assets.openFd(soundEntry.getPath());
            int soundId = soundPool.load(afd, 1);
            afd.close();
            soundEntry.setSoundId(soundId);
            PluginLog.detail("SoundBox: load " + soundPath + " from " + assets + " succeed!");
            soundsByType.put(soundType, soundEntry);
            soundsById.put(soundId, soundEntry);
            return true;
        } catch (IOException e1) {
            try {
                PluginLog.debug("SoundBox: sounds: " + Arrays.toString(assets.list("mpay_sounds")) + "\nroot: " + Arrays.toString(assets.list("")));
            } catch (IOException ignored) {
                PluginLog.logThrowable(ignored);
            }
            PluginLog.logThrowable(e1);
            PluginLog.detail("SoundBox: load " + soundPath + " from " + assets + " failed!");
            return false;
        }
        catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * A repeat call with the same assets object, e.g. the same skin assets, returns true at once.
     * Otherwise release drops the old pool and both maps before the new pool is built, so a failed
     * reload leaves no sound playable.
     */
    private boolean initSoundPool(AssetManager assets)
    {
        if (assets == null) {
            return false;
        }

        if (assets.hashCode() == loadedAssetsHash) {
            String extra = "";
            if (assetManager != null && assetManager.hashCode() == loadedAssetsHash) {
                extra = "(默认音效)";
            }
            PluginLog.detail("SoundBox: sounds has been loaded in " + Integer.toHexString(loadedAssetsHash) + extra);
            return true;
        }

        // Has to come before the new pool is assigned, because release nulls soundPool and would
        // discard it.
        release();

        // Up to 5 simultaneous streams on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        // Results from any pool other than the current one are ignored, so a late completion from
        // a released pool cannot mark entries; status 0 means success.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override public void onLoadComplete(SoundPool sound, int sampleId, int status) {
                PluginLog.detail("SoundBoxonLoadComplete soundPool=" + (sound == soundPool) + ", sampleId=" + sampleId + ", success=" + (status == 0));
                if (sound == soundPool && status == 0) {
                    SoundEntry soundEntry = soundsById.get(sampleId);
                    if (soundEntry != null) {
                        soundEntry.setLoaded(true);
                    }
                }
            }
        });

        boolean ok = false;

        // the alert sound is only loaded when the click sound succeeded
        if (loadSound(assets, 1, "click.mp3") && loadSound(assets, 2, "alert.mp3")) {
            ok = true;
        }
        // The hash is recorded only when both sounds queued, so a partial load is redone on the
        // next call.
        if( ok){
            loadedAssetsHash=assets.hashCode();
        }

        return ok;
    }

    /**
     * Sets the fallback assets that loadSoundsFrom uses when the skin assets cannot be loaded.
     */
    public synchronized void init(Context context)
    {
        PluginLog.detail("SoundBox--------init--------");
        assetManager = context.getAssets();
        loadSounds();
    }

    /**
     * Any exception, e.g. while looking up the plugin's skin manager, is swallowed and reported as
     * false.
     */
    public synchronized boolean loadSounds()
    {
        try {
            PluginLog.detail("SoundBox--------loadSounds--------");
            return loadSoundsFrom(PluginManager.getInstance(pluginKey).getSkinResManager().getAssetManager());
        }
        catch (Exception e) {
            return false;
        }
    }

    public void playAlertSound()
    {
        playSound(2);
    }

    public void playClickSound()
    {
        playSound(1);
    }

    /**
     * Does nothing for an unknown type, for an entry whose load has not completed, or for a volume
     * outside (0, 1]. Plays at the same volume on both channels, priority 1, no loop and normal
     * rate.
     */
    public synchronized void playSound(int soundType)
    {
        if (soundsByType != null) {
            SoundEntry soundEntry = soundsByType.get(soundType);
            if (soundEntry != null && soundEntry.isLoaded()) {
                Integer soundId = soundEntry.getSoundId();
                if (soundId == null) {
                    PluginLog.detail("SoundBox: " + soundEntry.getName() + "'s soundId is null!");
                    return;
                }

                float playVolume=SoundBox.playSoundVolume;
                if(isValidVolume(playVolume)){
                    int resultId = soundPool.play(soundId, playVolume, playVolume, 1, 0, 1.0f);
                    PluginLog.detail("SoundBox: " + soundEntry.getName() + " has call played! volume is "+playVolume+", result is " + resultId);
                }
            }
        }
    }

    /**
     * Resetting the hash makes the next initSoundPool reload, even for the same assets.
     */
    public synchronized void release()
    {
        PluginLog.detail("SoundBox: soundbox release is called");
        if (soundsByType != null) {
            soundsByType.clear();
        }
        if (soundsById != null) {
            soundsById.clear();
        }
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
        loadedAssetsHash=-1;
    }

    /**
     * 设置点击音量，取值范围0-1 0为不播放
     * @param playSoundVolume
     */
    public void setPlaySoundVolume(float playSoundVolume) {
        // Read at call time by canPlaySound and playSound; setting 0 stops playback but leaves
        // sounds already loaded in the pool.
        SoundBox.playSoundVolume = playSoundVolume;
    }
}
