/*
 * Checks a config built by genDefaultConfig: its host, how setForbidChannels filters and merges
 * channel ids and derives hiddenGuest, that a null language keeps the earlier one, and that
 * setDebug turns Logger output on and off once the config is registered with SdkManager.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.mpay.oversea.core.SdkManager;
import com.netease.mpay.oversea.model.login.LoginChannel;
import com.netease.mpay.oversea.widget.log.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/** The game's config. */
@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

    @After
    public void tearDown() {
        // SdkManager is a shared singleton, so clearing it keeps this test's config out of other
        // test classes in the same run.
        SdkManager.getInstance().init(null);
    }

    @Test
    public void defaultsForbiddenChannelsLanguageAndDebug() {
        GameLanguage ja = new GameLanguage("ja", "JP");
        GameConfig config = GameConfig.genDefaultConfig("game-01", "google_play", ja, false);
        assertEquals("https://sdk.example", config.host);
        assertFalse(config.hiddenGuest);

        // Of these five ids only STEAM ends up in forbidChannels: GUEST sets hiddenGuest instead,
        // and INHERIT, MORE and UNKNOWN are dropped.
        config.setForbidChannels(LoginChannel.GUEST.getChannelId(), LoginChannel.INHERIT.getChannelId(),
                LoginChannel.MORE.getChannelId(), LoginChannel.UNKNOWN.getChannelId(), LoginChannel.STEAM.getChannelId());
        assertTrue(config.hiddenGuest);
        assertEquals(Set.of(LoginChannel.STEAM.getChannelId()), config.forbidChannels);
        // A second call adds to the set (STEAM plus PSN) rather than replacing it, yet hiddenGuest
        // returns to false because GUEST is not passed this time.
        config.setForbidChannels(LoginChannel.PSN.getChannelId());
        assertFalse(config.hiddenGuest);
        assertEquals(Set.of(LoginChannel.STEAM.getChannelId(), LoginChannel.PSN.getChannelId()), config.forbidChannels);

        config.setLanguage(null);
        assertSame(ja, config.language);

        SdkManager.getInstance().init(config);
        // Clearing the log first means only lines logged in this test count: three calls, and only
        // the one made while debug is on is recorded.
        ShadowLog.clear();
        Logger.log("quiet");
        config.setDebug(true);
        Logger.log("loud");
        config.setDebug(false);
        Logger.log("quiet again");
        assertEquals(1, ShadowLog.getLogsForTag("MpayOversea").size());
        assertEquals("loud", ShadowLog.getLogsForTag("MpayOversea").get(0).msg);
    }
}
