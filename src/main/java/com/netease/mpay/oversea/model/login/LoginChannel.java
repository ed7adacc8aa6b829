/*
 * Enum whose fixed channel ids ChannelConfig uses, as strings, to key its display entries; the ids
 * run from -1 for UNKNOWN, then 0 to 21 with no gaps.
 */
package com.netease.mpay.oversea.model.login;

/**
 * The login channels and the channel ids a game uses to name them.
 */
public enum LoginChannel {
    UNKNOWN(-1),
    GUEST(0),
    GOOGLE(1),
    FACEBOOK(2),
    TWITTER(3),
    LINE(4),
    LINE_GAME(5),
    STEAM(6),
    PSN(7),
    NINTENDO(8),
    WECHAT(9),
    DMM(10),
    AMAZON(11),
    HUAWEI(12),
    KAKAO(13),
    NAVER(14),
    VK(15),
    TIKTOK(16),
    NT_EMAIL(17),
    HYDRA_EMAIL(18),
    QUICK_LOGIN(19),
    INHERIT(20),
    MORE(21);

    private final int channelId;

    LoginChannel(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
