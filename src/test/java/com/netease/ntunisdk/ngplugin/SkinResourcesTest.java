/*
 * Loads the test skin with no check info and verifies that SkinResManager answers host resource
 * names with the skin's string, color, dimension and drawable. It also checks that
 * PluginManager.getString resolves through the skin by host id, by id with format arguments and by
 * name. Host ids are translated to the skin's own ids by resource name and type, which getId and
 * getSkinId must agree on.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.ngplugin.skin.SkinResManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Skinned values by name and id (host values without a skin: SkinScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SkinResourcesTest {

    @Test
    public void skinValuesReplaceHostValuesByNameAndId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginManager manager = PluginManager.getInstance("a2-skin");
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        // Null check info: the assertions below require the skin to be applied even without
        // version or signer values.
        manager.initPlugin(activity, activity.getResources(), SkinTestSupport.skinFile(activity), null, recorder);
        recorder.await();

        SkinResManager res = manager.getSkinResManager();
        assertEquals("Skin guest", res.getString("netease_mpay_oversea__guest"));
        // The skin's color as an exact ARGB int; the host value for the same name, 0xFF232F3E, is
        // checked in SkinScreensTest.
        assertEquals(0xFF00AA00, res.getColor("netease_mpay_oversea__button_font_01"));
        assertEquals(44, res.getDimensionPixelSize("netease_mpay_oversea__icon_30"));
        // The skin's drawable is a bitmap 7 pixels wide, which tells it apart from the host's.
        assertEquals(7, ((BitmapDrawable) res.getDrawable("netease_mpay_oversea__channel_login_guest")).getBitmap().getWidth());
        // ids map to the skin's entry of the same name
        int skinId = res.getId(R.string.netease_mpay_oversea__guest);
        // The skin APK carries its own resource table, so the mapped id differs from the host's R
        // value.
        assertNotEquals(R.string.netease_mpay_oversea__guest, skinId);
        assertEquals(skinId, res.getSkinId("netease_mpay_oversea__guest", "string"));

        assertEquals("Skin guest", manager.getString(activity, R.string.netease_mpay_oversea__guest));
        // The "7" argument is formatted into the skin's format string, so both the text and the
        // formatting come from the skin.
        assertEquals("Skin steam 7", manager.getString(activity, R.string.netease_mpay_oversea__steam, "7"));
        assertEquals("Skin guest", manager.getString(activity, "netease_mpay_oversea__guest"));
    }
}
