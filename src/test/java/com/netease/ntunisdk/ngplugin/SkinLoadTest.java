/*
 * Tests that PluginManager.initPlugin applies a skin APK given either an absolute file path or an
 * asset name, and that a too-high required version, an unknown signer, a missing file or a missing
 * asset each leave the skin off. Every case goes through load, which blocks until the Recorder
 * callback has fired. That way, getApplySkin and the skin's resources are read only after the load
 * has finished or failed. Each case uses its own getInstance key, so each assertion reads the
 * manager its own load filled.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.netease.ntunisdk.ngplugin.skin.SkinCheckInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Loading a skin APK, and the checks that keep a skin off (no path: SkinScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SkinLoadTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Passes the activity's own resources as the host resources. await idles the main looper until
     * onFinish has run at least once, so a load that never calls back fails here with a timeout.
     */
    private SkinTestSupport.Recorder load(String plugin, String path, SkinCheckInfo info) throws Exception {
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        PluginManager.getInstance(plugin).initPlugin(activity, activity.getResources(), path, info, recorder);
        recorder.await();
        return recorder;
    }

    @Test
    public void skinFromFilePathIsAppliedAndCallbackRunsOnUiThread() throws Exception {
        // as a device fills it for an arm64 install
        activity.getApplicationInfo().nativeLibraryDir = "/data/app/com.netease.mpay.oversea/lib/arm64";
        String path = SkinTestSupport.skinFile(activity);
        // This case passes four arguments and an upper-cased signer MD5, and the test expects the
        // skin to be applied; the asset case below passes the same MD5 in the case signerMd5
        // returns it.
        SkinTestSupport.Recorder recorder = load("a1-file", path,
                new SkinCheckInfo(3, "1.3", "0000", SkinTestSupport.signerMd5().toUpperCase()));

        PluginManager manager = PluginManager.getInstance("a1-file");
        assertTrue(manager.getApplySkin());
        assertTrue(recorder.onMainThread);
        // Exactly one call: the callback fires once per load, not once per step.
        assertEquals(1, recorder.calls);
        assertEquals("Skin guest", manager.getSkinResManager().getString("netease_mpay_oversea__guest"));
        // the skin's native library for some ABI was extracted beside the class loader's search path
        File libs = activity.getDir("valibs", Context.MODE_PRIVATE);
        assertTrue(new File(libs, "libskinnative.so").isFile());
    }

    @Test
    public void skinFromAssetNameIsCopiedOutAndApplied() throws Exception {
        // A bare name rather than an absolute path is taken as an asset name, and the test expects
        // the asset to be copied to the external files directory under that name.
        load("a1-asset", "test_skin.apk", new SkinCheckInfo(1, null, SkinTestSupport.signerMd5()));

        assertTrue(PluginManager.getInstance("a1-asset").getApplySkin());
        assertTrue(new File(activity.getExternalFilesDir(null), "test_skin.apk").isFile());
    }

    @Test
    public void rejectedSkinsStayOff() throws Exception {
        String path = SkinTestSupport.skinFile(activity);
        String md5 = SkinTestSupport.signerMd5();

        // The same skin is applied with 3 as the first argument and refused with 4, so that number
        // is a minimum the skin must reach.
        load("a1-old", path, new SkinCheckInfo(4, "1.3", md5));
        assertFalse("version too low", PluginManager.getInstance("a1-old").getApplySkin());

        load("a1-signer", path, new SkinCheckInfo(3, "1.3", "00112233445566778899aabbccddeeff"));
        assertFalse("unknown signer", PluginManager.getInstance("a1-signer").getApplySkin());

        // With a null check info the file is still missing, and the callback must still run, or
        // load would time out instead of the assertion failing.
        load("a1-missing", new File(activity.getFilesDir(), "nothing/here.apk").getAbsolutePath(), null);
        assertFalse("missing file", PluginManager.getInstance("a1-missing").getApplySkin());

        load("a1-no-asset", "no_such_skin.apk", null);
        assertFalse("missing asset", PluginManager.getInstance("a1-no-asset").getApplySkin());
    }
}
