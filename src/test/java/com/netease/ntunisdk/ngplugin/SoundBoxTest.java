/*
 * Checks SoundBox playback through the ShadowAssetSoundPool stub, which records each played sound
 * as a content key plus "@" and the volume in its static PLAYED list. With a loaded skin, click
 * and alert come from the skin; with none, the host asset plays, and volumes of 0 or above 1 play
 * nothing. setUp clears PLAYED before each test. resetVolume restores 1.0 through a fresh
 * SoundBox, which only undoes a test's change because the volume outlives one instance.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.ntunisdk.ngplugin.res.SoundBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.media.ShadowAssetSoundPool;

/** Click and alert sounds, skin first, host as fallback; volume rules. */
@RunWith(RobolectricTestRunner.class)
public class SoundBoxTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAssetSoundPool.PLAYED.clear();
    }

    @After
    public void resetVolume() {
        new SoundBox("any").setPlaySoundVolume(1.0f);
    }

    /**
     * Key of the skin's sound, computed from its source bytes so it matches what the stub records
     * for that file.
     */
    private static String key(String name) throws Exception {
        return ShadowAssetSoundPool.keyOf(SkinTestSupport.skinSound(name));
    }

    /**
     * Key of the host's own asset, used where no skin is applied.
     */
    private static String hostKey(Activity activity, String name) throws Exception {
        try (java.io.InputStream in = activity.getAssets().open("mpay_sounds/" + name)) {
            return ShadowAssetSoundPool.keyOf(in.readAllBytes());
        }
    }

    private SoundBox loaded(String plugin, String path) throws Exception {
        PluginManager manager = PluginManager.getInstance(plugin);
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        manager.initPlugin(activity, activity.getResources(), path, null, recorder);
        recorder.await();
        shadowOf(Looper.getMainLooper()).idle(); // delivers the load-complete reports
        return manager.getSoundBox();
    }

    @Test
    public void skinSoundsPlayWhenTheSkinIsApplied() throws Exception {
        SoundBox box = loaded("a7-skin", SkinTestSupport.skinFile(activity));
        box.playClickSound();
        box.playAlertSound();

        // Both sounds come from the skin and play at the default volume of 1.0.
        assertEquals(Arrays.asList(key("click.mp3") + "@1.0", key("alert.mp3") + "@1.0"), ShadowAssetSoundPool.PLAYED);
    }

    @Test
    public void volumeZeroOrAboveOneSilences() throws Exception {
        // A null path loads no skin, so only host sounds can play.
        SoundBox box = loaded("a7-volume", null);

        box.setPlaySoundVolume(0f);
        box.playClickSound();
        // 1.5 lies above the allowed range and silences playback just like 0.
        box.setPlaySoundVolume(1.5f);
        box.playAlertSound();
        assertTrue(ShadowAssetSoundPool.PLAYED.isEmpty());

        box.setPlaySoundVolume(0.5f);
        box.playAlertSound();
        // 0.5 is in range, so the host's alert plays at that volume.
        assertEquals(Arrays.asList(hostKey(activity, "alert.mp3") + "@0.5"), ShadowAssetSoundPool.PLAYED);
    }
}
