/*
 * Loads a test skin APK through PluginManager, wraps the resulting LoadedPlugin in a
 * PluginContext, and checks which answers come from the plug-in and which fall through to the
 * host. Resources, assets, class loader, content resolver, theme and application info come from
 * the plug-in. Its PackageManager answers for the skin's package and declared components, and
 * every other query goes to the host's PackageManager. The second test loads a skin declaring no
 * components, so component lookups fall back to the host; both tests read the loaded plugin only
 * after the recorder's await.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.ngplugin.loader.LoadedPlugin;
import com.netease.ntunisdk.ngplugin.loader.PluginContentResolver;
import com.netease.ntunisdk.ngplugin.loader.PluginContext;
import com.netease.ntunisdk.ngplugin.loader.PluginCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import dalvik.system.DexClassLoader;

/** A context over the loaded plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginContextTest {
    /**
     * Package name of the test skin, used for the lookups the plug-in is expected to answer.
     */
    private static final String SKIN = "com.netease.ngplugin.testskin";

    @Test
    public void pluginContextAnswersForThePlugin() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        PluginManager.getInstance("a8-context").initPlugin(activity, activity.getResources(),
                SkinTestSupport.skinFile(activity), null, recorder);
        recorder.await();
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        PluginContext context = new PluginContext(activity, plugin);

        // The skin overrides the guest string, so this text shows the resources are the plug-in's.
        assertEquals("Skin guest", context.getResources().getString(R.string.netease_mpay_oversea__guest));
        // Asset bytes are compared with the skin's sound file, showing the stream comes from the
        // plug-in's assets.
        try (InputStream in = context.getAssets().open("mpay_sounds/click.mp3")) {
            assertTrue(Arrays.equals(SkinTestSupport.skinSound("click.mp3"), in.readAllBytes()));
        }
        // The plug-in's classes come from a DexClassLoader, and content queries go through
        // PluginContentResolver.
        assertTrue(context.getClassLoader() instanceof DexClassLoader);
        assertTrue(context.getContentResolver() instanceof PluginContentResolver);
        TypedValue value = new TypedValue();
        // The theme resolves a platform attribute, and the application info carries
        // Theme_Material_Light as its theme.
        assertTrue(context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true));
        assertEquals(android.R.style.Theme_Material_Light, context.getApplicationInfo().theme);

        PackageManager pm = context.getPackageManager();
        // Version 3 and name 1.3 belong to the skin package, not the host.
        assertEquals(3, pm.getPackageInfo(SKIN, 0).versionCode);
        assertEquals("1.3", pm.getPackageInfo(SKIN, 0).versionName);
        ComponentName host = new ComponentName(activity, "unused");
        // The activity is found by class name even though the ComponentName carries the host's
        // package; services, receivers and providers are looked up under the skin's package.
        assertEquals(SKIN + ".SkinScreen", pm.getActivityInfo(new ComponentName(host.getPackageName(), SKIN + ".SkinScreen"), 0).name);
        assertEquals(SKIN + ".SkinService", pm.getServiceInfo(new ComponentName(SKIN, SKIN + ".SkinService"), 0).name);
        assertEquals(SKIN + ".SkinReceiver", pm.getReceiverInfo(new ComponentName(SKIN, SKIN + ".SkinReceiver"), 0).name);
        assertEquals(SKIN + ".provider", pm.getProviderInfo(new ComponentName(SKIN, SKIN + ".SkinProvider"), 0).authority);
        // Any package name gets the plug-in's own Resources object, checked by identity.
        assertSame(plugin.resources, pm.getResourcesForApplication("any.package"));
        // The skin's provider authority resolves back to its provider class.
        assertEquals(SKIN + ".SkinProvider", pm.resolveContentProvider(SKIN + ".provider", 0).name);

        // everything else is the host's
        assertEquals(activity.getPackageName(), pm.getPackageInfo(activity.getPackageName(), 0).packageName);
        // System features are answered by the host.
        assertEquals(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA),
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
        ComponentName mpay = new ComponentName(activity, MpayActivity.class);
        // A host activity's banner is the same as the host's PackageManager gives.
        assertEquals(activity.getPackageManager().getActivityBanner(mpay), pm.getActivityBanner(mpay));
        assertNotNull("the app's icon for an implicit intent", pm.getActivityIcon(new Intent(Intent.ACTION_VIEW)));
        try {
            // A name declared neither by the skin nor by the host throws NameNotFoundException.
            pm.getServiceInfo(new ComponentName(SKIN, SKIN + ".Missing"), 0);
            throw new AssertionError("the host has no such service");
        } catch (PackageManager.NameNotFoundException expected) {
            assertNotNull(expected);
        }
    }

    @Test
    public void componentlessSkinLeavesComponentsToTheHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        PluginManager.getInstance("a8-bare").initPlugin(activity, activity.getResources(),
                SkinTestSupport.skinFile(activity, "bare-skin.apk"), null, recorder);
        recorder.await();
        PackageManager pm = new PluginContext(activity, PluginCore.getInstance().getLoadedPlugin()).getPackageManager();

        // Package info still comes from the skin, even though it declares no components.
        assertEquals("1.0", pm.getPackageInfo("com.netease.ngplugin.bareskin", 0).versionName);
        ComponentName mpay = new ComponentName(activity, MpayActivity.class);
        // MpayActivity is declared by the host, so its info is found through the fallback.
        assertEquals(MpayActivity.class.getName(), pm.getActivityInfo(mpay, 0).name);
        // MpayActivity is only an activity in the host, so asking for it as a service, receiver or
        // provider must throw.
        List<Callable<?>> hostOnly = Arrays.asList(() -> pm.getServiceInfo(mpay, 0),
                () -> pm.getReceiverInfo(mpay, 0), () -> pm.getProviderInfo(mpay, 0));
        for (Callable<?> call : hostOnly) {
            try {
                call.call();
                throw new AssertionError("the host declares no such component");
            } catch (PackageManager.NameNotFoundException expected) {
                assertNotNull(expected);
            }
        }
    }
}
