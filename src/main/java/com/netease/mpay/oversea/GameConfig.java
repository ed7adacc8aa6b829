/*
 * Holds one game's SDK settings. The game id, channel and host are fixed at construction, while
 * language, debug output and login-channel filtering can change later. setForbidChannels splits
 * its input: the guest channel only sets hiddenGuest, a few special channels are dropped, and the
 * rest go into forbidChannels.
 */
package com.netease.mpay.oversea;

import com.netease.mpay.oversea.model.login.LoginChannel;

import java.util.HashSet;
import java.util.Set;

public class GameConfig {

    /**
     * 渠道号
     */
    public final String appChannel;

    public final String host;

    public final String gameId;

    public GameLanguage language;

    public String jfGameId;

    public boolean debug;

    public boolean hiddenGuest = false;

    /**
     * Starts empty and only grows, since no method removes entries.
     */
    public Set<Integer> forbidChannels;

    public GameConfig(String gameId, String appChannel, String host, GameLanguage language, boolean debug) {
        this.appChannel = appChannel;
        this.host = host;
        this.gameId = gameId;
        this.language = language;
        this.debug = debug;
        this.forbidChannels = new HashSet<>();
    }

    public static GameConfig genDefaultConfig(String gameId, String appChannel, GameLanguage language, boolean debug) {
        return new GameConfig(gameId, appChannel, "https://sdk.example", language, debug);
    }

    /**
     * 控制Log.d输出
     *
     * @param debug true输出,false关闭
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * 配置不希望出现在登录列表里面的渠道，
     * 如果希望某个渠道不出现，请传入对应渠道的渠道号，
     * 传入游客渠道时隐藏游客登录，INHERIT、MORE、UNKNOWN 会被忽略
     */
    public void setForbidChannels(Integer... channels) {
        if (channels == null) {
            return;
        }
        // hiddenGuest is reset on every call, but forbidChannels keeps earlier entries. Calling
        // with (GUEST) and then with (5) shows guest again while still forbidding any channels
        // added before.
        hiddenGuest = false;
        // Each element is unboxed, so a null entry inside the array throws NullPointerException.
        for (int channel : channels) {
            if(channel == LoginChannel.GUEST.getChannelId()) {
                hiddenGuest = true;
            } else if(channel == LoginChannel.INHERIT.getChannelId() || channel == LoginChannel.MORE.getChannelId() || channel == LoginChannel.UNKNOWN.getChannelId()) {
                // ignore
            } else {
                this.forbidChannels.add(channel);
            }
        }
    }

    public void setJfGameId(String jfGameId) {
        this.jfGameId = jfGameId;
    }

    public void setLanguage(GameLanguage language) {
        // A null language is ignored and the previous one is kept.
        if (language == null) {
            return;
        }
        this.language = language;
    }

}
