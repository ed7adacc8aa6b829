/*
 * Exercises SkinActivity and SkinDialog subclasses against a skin loaded by PluginManager under
 * the shared KEY. Strings, theme, assets, setContentView, the layout inflater and
 * onCreatedViewGroup are served from the skin, with host values where the skin has no entry, and
 * the second test runs the same screens with no skin at all. GameScreen starts the load in its own
 * onCreate from the static skinPath, so each test must set skinPath before building the activity.
 * GameScreen and GameDialog reach the manager by returning a PluginHandler for KEY, while
 * PlainScreen returns null to cover a screen with no handler.
 */
package com.netease.ntunisdk.ngplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.ngplugin.skin.SkinActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinDialog;
import com.netease.ntunisdk.ngplugin.skin.SkinResManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** Skinned screens. */
@RunWith(RobolectricTestRunner.class)
public class SkinScreensTest {
    /**
     * Every screen and dialog here uses this one key, so they all read the same manager.
     */
    static final String KEY = "a3-screen";
    /**
     * Static because Robolectric constructs GameScreen itself and no constructor argument can
     * carry the path; a null path runs the no-skin case.
     */
    static String skinPath;

    /** A game screen: loads the skin on create, as the SDK's own activity does. */
    public static class GameScreen extends SkinActivity {
        final SkinTestSupport.Recorder loaded = new SkinTestSupport.Recorder();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Called before initPlugin, so the language is set by the time the load starts.
            PluginManager.getInstance(KEY).setPluginLanguage("en", "US", null);
            // getOriginResources, not getResources, is passed as the host resources, since a
            // SkinActivity's getResources is what the skin takes over.
            PluginManager.getInstance(KEY).initPlugin(this, getOriginResources(), skinPath, null, loaded);
        }

        @Override
        public PluginHandler getPluginHandler() {
            return new PluginHandler(KEY);
        }

        @Override
        public boolean isDynamicTextEnable() {
            return false;
        }
    }

    /** A screen whose plug-in handler is not there yet. */
    public static class PlainScreen extends SkinActivity {
        @Override
        public PluginHandler getPluginHandler() {
            // No handler: the second test still expects inflation to find host views.
            return null;
        }

        @Override
        public boolean isDynamicTextEnable() {
            return false;
        }
    }

    public static class GameDialog extends SkinDialog {
        public GameDialog(Context context) {
            super(context, 0);
        }

        @Override
        public PluginHandler getPluginHandler() {
            return new PluginHandler(KEY);
        }
    }

    @Test
    public void skinActivityAndDialogServeTheSkin() throws Exception {
        // The plain Activity is only built, not set up; it serves as the Context for copying the
        // skin file.
        skinPath = SkinTestSupport.skinFile(Robolectric.buildActivity(android.app.Activity.class).get());
        GameScreen screen = Robolectric.buildActivity(GameScreen.class).setup().get();
        // Blocks until the load started in onCreate has called back, so the lookups below see the
        // applied skin.
        screen.loaded.await();

        assertEquals("Skin guest", screen.getString(R.string.netease_mpay_oversea__guest));
        assertEquals("a string the skin lacks is the host's", "Facebook", screen.getString(R.string.netease_mpay_oversea__facebook));
        // Same object, not an equal one: the screen hands out the manager's skin theme itself.
        assertSame(PluginManager.getInstance(KEY).getSkinResManager().getSkinTheme(), screen.getTheme());
        // Assets also come from the skin: the bytes opened must match the skin's source sound file
        // exactly.
        try (InputStream in = screen.getAssets().open("mpay_sounds/click.mp3")) {
            assertTrue(java.util.Arrays.equals(SkinTestSupport.skinSound("click.mp3"), in.readAllBytes()));
        }

        // setContentView shows the skin's layout; the host id still finds its view
        screen.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        TextView shown = screen.findViewById(R.id.netease_mpay_oversea__loading);
        assertNotNull(shown);
        assertEquals("Skin guest", shown.getText().toString());

        // the skin inflater maps ids back to host ids and sets the skin typeface
        View inflated = screen.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, null);
        assertTrue(inflated instanceof LinearLayout);
        TextView text = inflated.findViewById(R.id.netease_mpay_oversea__loading);
        assertNotNull(text);
        assertSame(PluginManager.getInstance(KEY).getSkinResManager().getSkinTypeface(), text.getTypeface());
        assertNotNull(text.getTypeface());

        // The dialog gets the skin through its own handler for KEY; its content view must show the
        // skin's text as the activity's does.
        GameDialog dialog = new GameDialog(screen);
        dialog.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        TextView inDialog = dialog.findViewById(R.id.netease_mpay_oversea__loading);
        assertEquals("Skin guest", inDialog.getText().toString());

        // Inflates by host layout id with a null root and no attach; the first child of the
        // returned group must hold the skinned text.
        View created = PluginManager.getInstance(KEY).onCreatedViewGroup(screen, R.layout.netease_mpay_oversea__loading_layout, null, false);
        assertEquals("Skin guest", ((TextView) ((ViewGroup) created).getChildAt(0)).getText().toString());
    }

    /** Loading, values and screens without a skin: the callback runs at once, and host values serve. */
    @Test
    public void withoutSkinTheScreenKeepsHostResources() {
        skinPath = null;
        // With skinPath null the callback has already run when setup returns, so no await is
        // needed before reading calls.
        GameScreen screen = Robolectric.buildActivity(GameScreen.class).setup().get();
        PluginManager manager = PluginManager.getInstance(KEY);
        assertEquals(1, screen.loaded.calls);
        assertFalse(manager.getApplySkin());

        SkinResManager res = manager.getSkinResManager();
        assertEquals("Guest", res.getString("netease_mpay_oversea__guest"));
        // The host's color for the name the skin maps to 0xFF00AA00 in SkinResourcesTest.
        assertEquals(0xFF232F3E, res.getColor("netease_mpay_oversea__button_font_01"));
        // Without a skin getId returns the host id unchanged.
        assertEquals(R.string.netease_mpay_oversea__guest, res.getId(R.string.netease_mpay_oversea__guest));
        assertEquals("Steam", manager.getString(screen, R.string.netease_mpay_oversea__steam));
        // An unknown name yields an empty string rather than null or an exception.
        assertEquals("", manager.getString(screen, "no_such_string"));

        assertEquals("Guest", screen.getString(R.string.netease_mpay_oversea__guest));
        screen.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        assertNotNull(screen.findViewById(R.id.netease_mpay_oversea__loading));
        // No skin applied, so no theme is held.
        assertNull(res.getTheme());

        // The screen has a null handler and no skin, but its inflater must still find the host
        // view by id.
        PlainScreen plain = Robolectric.buildActivity(PlainScreen.class).setup().get();
        View inflated = plain.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__loading_layout, null);
        assertNotNull(inflated.findViewById(R.id.netease_mpay_oversea__loading));
    }
}
