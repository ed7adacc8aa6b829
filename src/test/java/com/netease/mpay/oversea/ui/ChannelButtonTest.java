/*
 * Checks how ChannelButton builds a ButtonInfo (label, color, icon) for a login channel from three
 * sources: the bundled per-channel style, a display config loaded into ChannelConfig, and a skin
 * loaded through PluginSupport. setUp starts the loader without a skin so bundled resources apply,
 * and tearDown loads an empty config so entries from one test don't reach the next. Icon bitmap
 * widths show which source, and which of its sizes, an icon came from.
 */
package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.netease.mpay.oversea.PluginSupport;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config.ChannelConfig;
import com.netease.mpay.oversea.model.login.LoginChannel;
import com.netease.ntunisdk.ngplugin.SkinTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Login buttons from the display config, else the channel's bundled style. */
@RunWith(RobolectricTestRunner.class)
public class ChannelButtonTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PluginSupport.getLoader().initPlugin(activity, activity.getResources(), null, null, null);
    }

    @After
    public void tearDown() {
        ChannelConfig.load(new JSONObject(), null);
    }

    /**
     * Assumes the icon is a BitmapDrawable; any other drawable type would throw ClassCastException
     * here.
     */
    private static int width(ChannelButton.ButtonInfo info) {
        return ((BitmapDrawable) info.getIcon()).getBitmap().getWidth();
    }

    /**
     * Converts a dimension resource to whole pixels, so expected sizes follow the test device's
     * density.
     */
    private int px(int dimen) {
        return activity.getResources().getDimensionPixelOffset(dimen);
    }

    @Test
    public void bundledStylesPerChannel() {
        // With true STEAM gets a 96-pixel-wide bitmap, while AMAZON with false below keeps the
        // bundled drawable's intrinsic width.
        ChannelButton.ButtonInfo steam = ChannelButton.createLoginButton(activity, LoginChannel.STEAM, true);
        assertEquals("Steam", steam.getLabel());
        assertEquals(0xFFFFFFFF, steam.getColor());
        assertEquals(96, width(steam));

        ChannelButton.ButtonInfo amazon = ChannelButton.createLoginButton(activity, LoginChannel.AMAZON, false);
        assertEquals("Amazon", amazon.getLabel());
        assertEquals(0xFF232F3E, amazon.getColor());
        assertEquals(activity.getResources().getDrawable(R.drawable.netease_mpay_oversea__switch_login_amazon, null).getIntrinsicWidth(),
                amazon.getIcon().getIntrinsicWidth());

        // createIconButton gives the small variant: color -1 and a 24-pixel icon for KAKAO.
        ChannelButton.ButtonInfo small = ChannelButton.createIconButton(activity, LoginChannel.KAKAO, true);
        assertEquals("Kakao", small.getLabel());
        assertEquals(-1, small.getColor());
        assertEquals(24, width(small));

        assertEquals("unknown is served as guest", "Guest", ChannelButton.createLoginButton(activity, LoginChannel.UNKNOWN, true).getLabel());
        assertEquals("Google", ChannelButton.createLoginButton(activity, LoginChannel.GOOGLE, true).getLabel());
        // GOOGLE's bundled color is 0xFF5F6368, not white as for STEAM.
        assertEquals(0xFF5F6368, ChannelButton.createLoginButton(activity, LoginChannel.GOOGLE, true).getColor());
    }

    @Test
    public void displayConfigComesFirst() throws Exception {
        // Icon names in the config are resolved against the directory passed to
        // ChannelConfig.load, so the PNG is written there first.
        File dir = new File(activity.getFilesDir(), "channel_icons");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "steam.png"))) {
            // The icon is only 10 by 10, so the widths asserted below show it is scaled to the
            // button's dimension resources rather than used at its own size.
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The entry under key 6 applies to STEAM: label and color feed the login button, name and
        // small_icon the icon button, and use_play_games changes GOOGLE's label.
        ChannelConfig.load(new JSONObject("{\"use_play_games\":true,\"channels\":{\"6\":{\"label\":\"My Steam\","
                + "\"name\":\"Steam ID\",\"color\":\"#FF112233\",\"icon\":\"steam.png\",\"small_icon\":\"steam.png\"}}}"), dir);

        ChannelButton.ButtonInfo steam = ChannelButton.createLoginButton(activity, LoginChannel.STEAM, true);
        assertEquals("My Steam", steam.getLabel());
        assertEquals(0xFF112233, steam.getColor());
        assertEquals(px(R.dimen.netease_mpay_oversea__channel_btn_size_135), width(steam));

        ChannelButton.ButtonInfo small = ChannelButton.createIconButton(activity, LoginChannel.STEAM, false);
        assertEquals("Steam ID", small.getLabel());
        assertEquals(px(R.dimen.netease_mpay_oversea__icon_30), width(small));

        assertEquals("Google Play Games", ChannelButton.createLoginButton(activity, LoginChannel.GOOGLE, false).getLabel());
        // what the config leaves out keeps the bundled style
        assertEquals("Facebook", ChannelButton.createLoginButton(activity, LoginChannel.FACEBOOK, true).getLabel());
    }

    @Test
    public void skinDrawablesWhenASkinIsApplied() throws Exception {
        SkinTestSupport.Recorder recorder = new SkinTestSupport.Recorder();
        // Loading a skin file and waiting on the recorder makes drawables come from the skin: the
        // guest icon is 7 pixels wide, while its label still comes from the host.
        PluginSupport.getLoader().initPlugin(activity, activity.getResources(), SkinTestSupport.skinFile(activity), null, recorder);
        recorder.await();

        ChannelButton.ButtonInfo guest = ChannelButton.createLoginButton(activity, LoginChannel.GUEST, true);
        assertEquals(7, width(guest));
        assertEquals("texts stay the host's", "Guest", guest.getLabel());
        // Re-initialise without a skin, since the loader is shared and would keep the skin for
        // later tests.
        PluginSupport.getLoader().initPlugin(activity, activity.getResources(), null, null, null);
    }
}
