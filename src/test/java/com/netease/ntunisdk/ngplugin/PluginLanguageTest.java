/*
 * Checks that a language set with setPluginLanguage before initPlugin applies to the skin's
 * strings and typeface without changing the host activity's locale, and that updatePluginLanguage
 * switches the strings after loading. The second test covers how ViewSkinUtil.loadTypeface picks a
 * font path from a PluginLocale and what getLocale returns for an empty region.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.AssetManager;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.ngplugin.loader.PluginLocale;
import com.netease.ntunisdk.ngplugin.util.ViewSkinUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The plug-in's language and font. */
@RunWith(RobolectricTestRunner.class)
public class PluginLanguageTest {

    @Test
    public void languageSetBeforeLoadingAndUpdatedAfter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale hostLocale = activity.getResources().getConfiguration().getLocales().get(0);
        PluginManager manager = PluginManager.getInstance("a4-lang");
        // Set before initPlugin so the skin is loaded with ja_JP strings; the font path points
        // into the skin's assets.
        manager.setPluginLanguage("ja", "JP", "assets/fonts/font.ttf");
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        manager.initPlugin(activity, activity.getResources(), SkinTestSupport.skinFile(activity), null, recorder);
        recorder.await();

        // Both the skin resource manager and the manager's getString return the skin's Japanese
        // text.
        assertEquals("スキンゲスト", manager.getSkinResManager().getString("netease_mpay_oversea__guest"));
        assertEquals("スキンゲスト", manager.getString(activity, R.string.netease_mpay_oversea__guest));
        assertNotNull(manager.getSkinResManager().getTypeface());
        assertEquals("the host keeps its own locale", hostLocale, activity.getResources().getConfiguration().getLocales().get(0));

        // The font path may be null on update; the skin's guest text switches to its en_US value.
        manager.updatePluginLanguage("en", "US", null);
        assertEquals("Skin guest", manager.getSkinResManager().getString("netease_mpay_oversea__guest"));
    }

    @Test
    public void fontPathComesFromTheVariant() {
        AssetManager assets = Robolectric.buildActivity(Activity.class).get().getAssets();
        // No locale loads no typeface; a locale without a path falls back to fonts/font.ttf, and a
        // path containing assets/ also resolves to the asset.
        assertNull("no locale, no font", ViewSkinUtil.loadTypeface(assets, "k", null));
        assertNotNull("fallback fonts/font.ttf", ViewSkinUtil.loadTypeface(assets, "k", new PluginLocale("en", "US", null)));
        assertNotNull("asset path", ViewSkinUtil.loadTypeface(assets, "k", new PluginLocale("en", "US", "/x/assets/fonts/font.ttf")));
        // zh with an empty region gives en_US, not a Chinese locale.
        assertEquals(new java.util.Locale("en", "US"), new PluginLocale("zh", "", null).getLocale());
    }
}
