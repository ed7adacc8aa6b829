/*
 * Exercises dynamic text: PluginManager.registerDynamic fetches a config from a local
 * TranslationServer, downloads a JSON text bundle, and TextCacheManager then serves those texts in
 * place of string resources, in getString calls and in inflated views. setUp trusts the test HTTPS
 * context and starts a server whose download host is the accepted portal host; tearDown stops it,
 * clears the shared text map and restores PRIMARY_CONFIG_URL. Tests use their own plugin keys and
 * appIds, because registration happens once per appId and the stored bundle outlives a test.
 * register blocks until the ResultCallback fires.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.HttpsTestSupport;
import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.ngplugin.dynamic.ResultCallback;
import com.netease.ntunisdk.ngplugin.dynamic.TextCacheManager;
import com.netease.ntunisdk.ngplugin.dynamic.TextLanguage;
import com.netease.ntunisdk.ngplugin.loader.ConfigConstants;
import com.netease.ntunisdk.ngplugin.skin.SkinActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.text.TranslationServer;

/** Dynamic text from the translation server (the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
public class DynamicTextTest {
    /**
     * Texts for en and pt-pt; only the guest key has a pt-pt text, which a pt/BR request is
     * expected to receive.
     */
    private static final String BUNDLE = "{\"en\":{\"netease_mpay_oversea__guest\":\"Play as guest\","
            + "\"netease_mpay_oversea__steam\":\"Steam account\"},"
            + "\"pt-pt\":{\"netease_mpay_oversea__guest\":\"Jogar como convidado\"}}";

    private Activity activity;
    private TranslationServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // textMap belongs to a singleton, so it is cleared before and after each test to stop one
        // test's texts from answering the next.
        TextCacheManager.getInstance().textMap.clear();
        HttpsTestSupport.trust();
        server = start("text.portal-one.example", true);
    }

    @After
    public void tearDown() {
        HttpsTestSupport.untrust();
        server.stop();
        TextCacheManager.getInstance().textMap.clear();
        // start rewrote the static PRIMARY_CONFIG_URL to the server's port, so it is put back
        // after each test.
        ConfigConstants.PRIMARY_CONFIG_URL = "https://translate.primary.example/api/config?project=";
    }

    /**
     * Port 0 lets the system choose a free port, and the config URL is built from the port
     * actually bound; https false makes the server hand out plain HTTP downloads.
     */
    private TranslationServer start(String downloadHost, boolean https) throws Exception {
        File bundle = new File(activity.getCacheDir(), "bundle.json");
        Files.write(bundle.toPath(), BUNDLE.getBytes(StandardCharsets.UTF_8));
        // downloadHost is the host the served config points downloads at, which decides whether
        // the client accepts them.
        TranslationServer started = new TranslationServer(downloadHost, https ? HttpsTestSupport.serverContext() : null)
                .serve("sample-game", bundle).start(0);
        ConfigConstants.PRIMARY_CONFIG_URL = "http://translate.primary.example:" + started.port() + "/api/config?project=";
        return started;
    }

    /**
     * Counts onFinish calls so a test can wait for the first one or check that one never came.
     */
    private static class Done implements ResultCallback {
        final AtomicInteger calls = new AtomicInteger();

        @Override
        public void onFinish() {
            calls.incrementAndGet();
        }
    }

    private PluginHandler register(String plugin, String appId) throws Exception {
        Done done = new Done();
        PluginHandler handler = PluginManager.getInstance(plugin).registerDynamic(activity, "sample-game", "1.0", appId,
                new TextLanguage("en", null), done);
        // The callback fires also when no text is loaded, as the refused and offline cases show,
        // so this wait ends in those cases too.
        SkinTestSupport.waitUntil(() -> done.calls.get() > 0);
        return handler;
    }

    /** A game screen with dynamic text, loading the skin on create as the SDK's activity does. */
    public static class TextScreen extends SkinActivity {
        /**
         * Static because Robolectric creates the activity itself; the test sets these fields
         * before building it.
         */
        static PluginHandler handler;
        static String skinPath;
        final SkinTestSupport.Recorder loaded = new SkinTestSupport.Recorder();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The skin is loaded against getOriginResources, and loaded lets the test wait until
            // loading is done.
            PluginManager.getInstance(handler.getPluginKey()).initPlugin(this, getOriginResources(), skinPath, null, loaded);
        }

        @Override
        public PluginHandler getPluginHandler() {
            return handler;
        }

        @Override
        public boolean isDynamicTextEnable() {
            return true;
        }
    }

    @Test
    public void downloadedTextReplacesResourcesAndViews() throws Exception {
        TextScreen.skinPath = SkinTestSupport.skinFile(activity);
        TextScreen.handler = register("a5-text", "app-a5");
        // isEnabled for the handler's url key is true after the bundle was loaded for it.
        assertTrue(TextCacheManager.getInstance().isEnabled(TextScreen.handler.getUrlKey()));

        TextScreen screen = Robolectric.buildActivity(TextScreen.class).setup().get();
        screen.loaded.await();
        PluginManager manager = PluginManager.getInstance("a5-text");
        // Both the manager's getString and the activity's own getString return the downloaded text
        // instead of the bundled string.
        assertEquals("Play as guest", manager.getString(screen, R.string.netease_mpay_oversea__guest));
        assertEquals("Steam account", screen.getString(R.string.netease_mpay_oversea__steam));

        // The layout's text view shows the downloaded guest text whether inflated by
        // setContentView or by onCreatedViewGroup.
        screen.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        TextView shown = screen.findViewById(R.id.netease_mpay_oversea__loading);
        assertEquals("Play as guest", shown.getText().toString());
        ViewGroup inflated = (ViewGroup) manager.onCreatedViewGroup(screen, R.layout.netease_mpay_oversea__loading_layout, null, false);
        assertEquals("Play as guest", ((TextView) inflated.getChildAt(0)).getText().toString());
        // One download for the project, stored under files/ngplugin, which later registrations
        // read when the config's hash is unchanged or the server is down.
        assertEquals(1, server.downloads("sample-game"));
        assertTrue(new File(activity.getFilesDir(), "ngplugin").list().length > 0);
    }

    @Test
    public void switchingLanguageReloadsTheCachedTexts() throws Exception {
        PluginManager manager = PluginManager.getInstance("a6-text");
        manager.initPlugin(activity, activity.getResources(), null, null, null);
        PluginHandler handler = register("a6-text", "app-a6");
        assertEquals("Play as guest", manager.getString(activity, R.string.netease_mpay_oversea__guest));

        // updateText switches to pt/BR using texts already downloaded: the string changes but the
        // download count stays at 1.
        manager.updateText(handler, new TextLanguage("pt", "BR"));

        assertEquals("Jogar como convidado", manager.getString(activity, R.string.netease_mpay_oversea__guest));
        assertEquals(1, server.downloads("sample-game"));
    }

    @Test
    public void unchangedHashReusesTheCacheAndServerDownUsesIt() throws Exception {
        register("a5-first", "app-cache");
        // Clearing the in-memory map forces the next registration to find the texts again.
        TextCacheManager.getInstance().textMap.clear();

        // Same appId under another plugin key: the unchanged hash makes it reload the stored
        // bundle instead of downloading again.
        PluginHandler again = register("a5-again", "app-cache");
        assertTrue(TextCacheManager.getInstance().isEnabled(again.getUrlKey()));
        assertEquals("Play as guest", TextCacheManager.getInstance().textMap.get("netease_mpay_oversea__guest"));
        assertEquals("no second download", 1, server.downloads("sample-game"));

        // With the server stopped the config request fails, yet the stored bundle still enables
        // the texts.
        server.stop();
        TextCacheManager.getInstance().textMap.clear();
        PluginHandler offline = register("a5-offline", "app-cache");
        assertTrue(TextCacheManager.getInstance().isEnabled(offline.getUrlKey()));
        assertEquals("Play as guest", TextCacheManager.getInstance().textMap.get("netease_mpay_oversea__guest"));
        // Restarted so the field again holds a running server for tearDown to stop.
        server = start("text.portal-one.example", true);
    }

    @Test
    public void downloadUrlOutsideThePortalLoadsNothing() throws Exception {
        server.stop();
        server = start("text.elsewhere.example", true);
        // A download host other than the portal host is refused: nothing is downloaded and no text
        // is enabled.
        PluginHandler handler = register("a5-refused", "app-refused");

        assertFalse(TextCacheManager.getInstance().isEnabled(handler.getUrlKey()));
        assertEquals(0, server.downloads("sample-game"));
        assertFalse(TextCacheManager.getInstance().textMap.containsKey("netease_mpay_oversea__guest"));

        server.stop();
        server = start("text.portal-one.example", false); // the portal's host, over plain http
        handler = register("a5-plain", "app-plain");

        // The portal host is also refused when the download is plain HTTP.
        assertFalse(TextCacheManager.getInstance().isEnabled(handler.getUrlKey()));
        assertEquals(0, server.downloads("sample-game"));
    }

    @Test
    public void registrationNeedsAllParametersAndHappensOncePerAppId() throws Exception {
        PluginManager manager = PluginManager.getInstance("a5-rules");
        Done done = new Done();
        // An empty version makes registration stop before any config request is made.
        PluginHandler empty = manager.registerDynamic(activity, "sample-game", "", "app-rules", new TextLanguage("en", null), done);
        assertFalse(TextCacheManager.getInstance().isEnabled(empty.getUrlKey()));
        assertEquals(0, server.configRequests());

        register("a5-rules", "app-rules");
        Done again = new Done();
        // A repeat of an appId already registered is ignored: its callback never fires and it
        // makes no request, so the count of 2 is app-rules plus app-other.
        manager.registerDynamic(activity, "sample-game", "1.0", "app-rules", new TextLanguage("en", null), again);
        register("a5-rules", "app-other"); // a new appId registers; waits for it
        assertEquals("the same appId registers once", 0, again.calls.get());
        assertEquals(2, server.configRequests());
    }

    @Test
    public void switchedOffDynamicTextLeavesResourcesAlone() throws Exception {
        PluginManager manager = PluginManager.getInstance("a5-off");
        manager.initPlugin(activity, activity.getResources(), null, null, null);
        register("a5-off", "app-off");
        assertEquals("Play as guest", manager.getString(activity, R.string.netease_mpay_oversea__guest));

        // With the switch off getString returns the bundled resource again; it is switched back on
        // at the end so later use of this manager isn't affected.
        manager.setDynamicTextSwitch(false);

        assertEquals("Guest", manager.getString(activity, R.string.netease_mpay_oversea__guest));
        manager.setDynamicTextSwitch(true);
    }
}
