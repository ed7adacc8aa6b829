/*
 * Builds the icon, label and text color that login-channel buttons show. Each value comes from
 * ChannelConfig's display config first, and falls back to bundled resources chosen for the
 * channel. createLoginButton and createIconButton both map UNKNOWN to GUEST, ask the display
 * config for an icon sized from dimension resources, then pick a ButtonStyle whose resource ids
 * fill in whatever the config left null or empty. Lookups go through MpayContext's skin resource
 * manager: drawables come from skin resources when a skin is applied, strings and colors from the
 * original resources, and both use the Context's resources when the skin resources are null.
 * ChannelButton pairs a channel with caller data, while ButtonHolder and ButtonState wrap a
 * ButtonInfo for callers.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayContext;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config.ChannelConfig;
import com.netease.mpay.oversea.model.login.LoginChannel;
import com.netease.mpay.oversea.widget.ColorHelper;

/**
 * Pairs a login channel with a payload whose type the caller chooses; Data has no bound, so any
 * object type can ride along with the channel.
 */
public class ChannelButton<Data> {

    /**
     * Fixed at construction; the static factories below take the channel as an argument and never
     * read this field.
     */
    public final LoginChannel channel;

    /**
     * Public and non-final, so callers may replace the payload after construction while the
     * channel stays the same.
     */
    public Data data;

    /**
     * Stores both arguments as given, with no null check on either.
     */
    public ChannelButton(LoginChannel channel, Data data) {
        this.data = data;
        this.channel = channel;
    }

    /**
     * Result of both factory methods: an icon, a label and a color, set only in the constructors
     * and exposed only through getters.
     */
    public static class ButtonInfo {
        private Drawable icon;
        private String label;
        private int color;

        /**
         * Delegates with color -1; createIconButton uses this form, so icon buttons always carry
         * -1 rather than a resolved font color.
         */
        public ButtonInfo(String label, Drawable icon) {
            this(label, icon, -1);
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        /**
         * For buttons from createLoginButton this is the resolved label color; for buttons from
         * createIconButton it is the -1 set by the two-argument constructor.
         */
        public int getColor() {
            return color;
        }

        /**
         * Takes an int, so the Integer color that createLoginButton resolves is unboxed at the
         * call site.
         */
        public ButtonInfo(String label, Drawable icon, int color) {
            this.icon = icon;
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Resolves icon, label and color in three independent steps, each trying the display config
     * first and the ButtonStyle resource second. oldGameStyle is passed to every config lookup and
     * also selects the style table, so one flag keeps config values and fallbacks consistent.
     */
    public static ButtonInfo createLoginButton(Context ctx, LoginChannel channel, boolean oldGameStyle) {

        // Normalizing first means UNKNOWN gets the guest icon, text and color from config and
        // style alike, instead of reaching the default style entry with its unknown-channel
        // string.
        if (LoginChannel.UNKNOWN == channel) {
            channel = LoginChannel.GUEST;
        }

        // Both sizes are read from the original resources even when a skin is applied, so a skin
        // cannot change them. They go to getButtonIcon as the size and margin arguments.
        int channelButtonIconSize = MpayContext.getInstance().getSkinResManager().getOriginResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_135);
        int channelButtonMargin = MpayContext.getInstance().getSkinResManager().getOriginResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__channel_btn_size_42);

        // May return null, in which case the style's iconRes below supplies the drawable.
        Drawable providerIcon = ChannelConfig.getDisplayConfig().getButtonIcon(ctx, ChannelConfig.getGameConfig().getResourceConfig(), oldGameStyle, channel, channelButtonIconSize, channelButtonMargin);

        // Runs after the UNKNOWN remap, so pickStyle never sees UNKNOWN from this method.
        ButtonStyle style = ButtonStyle.pickStyle(channel, oldGameStyle);
        int defaultIconRes = style.iconRes;
        Resources skinSource;
        Resources originSource;
        // Drawables come from the skin when one is applied; texts and colors always from the original resources
        if (MpayContext.getInstance().getSkinResManager().getApplySkin()) {
            skinSource = MpayContext.getInstance().getSkinResManager().getSkinResources();
            originSource = MpayContext.getInstance().getSkinResManager().getOriginResources();
        } else {
            skinSource = ctx.getResources();
            originSource = skinSource;
        }

        // Covers a skin that is flagged as applied but whose resources are null. Both sources are
        // reset to the Context's resources, so the lookups below never dereference a null
        // Resources and texts and colors still come from one source.
        if (null == skinSource) {
            skinSource = ctx.getResources();
            originSource = skinSource;
        }

        Drawable buttonIcon = providerIcon;
        // Only a null config icon triggers the fallback; any non-null drawable from config is used
        // as is.
        if (providerIcon == null) {
            buttonIcon = skinSource.getDrawable(defaultIconRes);
        }

        String label = ChannelConfig.getDisplayConfig().getButtonLabel(oldGameStyle, channel);
        // TextUtils.isEmpty treats null and "" alike, so an empty configured label also falls back
        // to the style's titleRes string.
        if (TextUtils.isEmpty(label)) {
            label = originSource.getString(style.titleRes);
        }

        // Kept as Integer so null can mean "not configured". A configured value of 0 is not null
        // and is used as the color.
        Integer labelFontColor = ChannelConfig.getDisplayConfig().getButtonColor(oldGameStyle, channel);

        if (labelFontColor == null) {
            // Reads from originSource, so under a skin the fallback color still comes from the
            // original resources.
            labelFontColor = ColorHelper.getColor(originSource, style.colorRes);
        }

        // labelFontColor is non-null here on both paths, so unboxing into the int constructor
        // argument cannot throw.
        return new ButtonInfo(label, buttonIcon, labelFontColor);
    }

    /**
     * Same flow as createLoginButton, with three differences: it uses the small icon and a square
     * size, takes the label from getChannelName, which ignores oldGameStyle, and sets no color, so
     * the result carries -1. The style table still follows oldGameStyle.
     */
    public static ButtonInfo createIconButton(Context ctx, LoginChannel channel, boolean oldGameStyle) {

        if (LoginChannel.UNKNOWN == channel) {
            channel = LoginChannel.GUEST;
        }

        // One dimension is passed as both size arguments to getSmallIcon, giving a square icon.
        int iconSize = MpayContext.getInstance().getSkinResManager().getOriginResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30);

        Drawable providerIcon = ChannelConfig.getDisplayConfig().getSmallIcon(ctx, ChannelConfig.getGameConfig().getResourceConfig(), oldGameStyle, channel, iconSize, iconSize);

        // Example: channel MORE with oldGameStyle false goes to switchStyle, which has no MORE
        // case. Its default entry is used, so the fallback title is the unknown-channel string.
        ButtonStyle style = ButtonStyle.pickStyle(channel, oldGameStyle);
        int smallIconRes = style.smallIconRes;
        Resources skinSource;
        Resources originSource;
        // Drawables come from the skin when one is applied; texts always from the original resources
        if (MpayContext.getInstance().getSkinResManager().getApplySkin()) {
            skinSource = MpayContext.getInstance().getSkinResManager().getSkinResources();
            originSource = MpayContext.getInstance().getSkinResManager().getOriginResources();
        } else {
            skinSource = ctx.getResources();
            originSource = skinSource;
        }

        // Same null-skin fallback as in createLoginButton, needed for the same reason before the
        // drawable lookup below.
        if (null == skinSource) {
            skinSource = ctx.getResources();
            originSource = skinSource;
        }

        Drawable buttonIcon = providerIcon;
        if (providerIcon == null) {
            // Uses smallIconRes rather than iconRes, the drawable column that matches this smaller
            // icon.
            buttonIcon = skinSource.getDrawable(smallIconRes);
        }

        // Independent of oldGameStyle, unlike getButtonLabel. A channel keeps its configured name
        // whichever style is active, and only the empty-name fallback depends on the flag.
        String label = ChannelConfig.getDisplayConfig().getChannelName(channel);
        if (TextUtils.isEmpty(label)) {
            label = originSource.getString(style.titleRes);
        }

        // Two-argument constructor, so this ButtonInfo's color is -1.
        return new ButtonInfo(label, buttonIcon);
    }

    /**
     * Fallback resource ids for one channel: small drawable, large drawable, title string and
     * color. The two factories read different columns of it. Instances are built only inside
     * loginStyle and switchStyle.
     */
    public static class ButtonStyle {
        public final int smallIconRes;
        public final int iconRes;
        public final int titleRes;
        public final int colorRes;

        ButtonStyle(int smallIconRes, int iconRes, int titleRes, int colorRes) {
            this.smallIconRes = smallIconRes;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.colorRes = colorRes;
        }

        /**
         * true selects loginStyle's channel_login drawables; false selects switchStyle's
         * switch_login drawables. For each channel listed in both tables, titles and colors are
         * identical, so the flag changes only the drawables and which channels are listed.
         */
        private static ButtonStyle pickStyle(LoginChannel channel, boolean oldGameStyle) {
            return oldGameStyle ? loginStyle(channel) : switchStyle(channel);
        }

        /**
         * Builds a fresh ButtonStyle on every call, with no caching. Channels listed on adjacent
         * cases share one entry.
         */
        private static ButtonStyle loginStyle(LoginChannel channel) {

            switch (channel) {
                case GOOGLE:
                    // Read on every call, so the icon, title and color for this channel follow the
                    // display config's current setting rather than one fixed when the style was
                    // first built.
                    if (ChannelConfig.getDisplayConfig().usePlayGames()) {
                        return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_playgames_small,
                                R.drawable.netease_mpay_oversea__channel_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else {
                        // Unlike most channels here, this entry uses button_font_02 for its color.
                        return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_google_small,
                                R.drawable.netease_mpay_oversea__channel_login_google,
                                R.string.netease_mpay_oversea__google,
                                R.color.netease_mpay_oversea__button_font_02);
                    }

                case FACEBOOK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_facebook_small,
                            R.drawable.netease_mpay_oversea__channel_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                case TWITTER:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_twitter_small,
                            R.drawable.netease_mpay_oversea__channel_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_03);
                // Both LINE variants fall through to the same entry and so look identical.
                case LINE:
                case LINE_GAME:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_line_small,
                            R.drawable.netease_mpay_oversea__channel_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                case STEAM:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_steam_small,
                            R.drawable.netease_mpay_oversea__channel_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_03);
                case PSN:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_psn_small,
                            R.drawable.netease_mpay_oversea__channel_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                case NINTENDO:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__channel_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                case WECHAT:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_wechat_small,
                            R.drawable.netease_mpay_oversea__channel_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                case DMM:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_dmm_small,
                            R.drawable.netease_mpay_oversea__channel_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_03);
                // Uses button_font_01, the color the default entry also uses.
                case AMAZON:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_amazon_small,
                            R.drawable.netease_mpay_oversea__channel_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                case HUAWEI:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_huawei_small,
                            R.drawable.netease_mpay_oversea__channel_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                // Uses button_font_04, a color no other entry in this table uses.
                case KAKAO:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_kakao_small,
                            R.drawable.netease_mpay_oversea__channel_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_04);
                case NAVER:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_naver_small,
                            R.drawable.netease_mpay_oversea__channel_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                case VK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_vk_small,
                            R.drawable.netease_mpay_oversea__channel_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                case GUEST:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_guest_small,
                            R.drawable.netease_mpay_oversea__channel_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);
                // QUICK_LOGIN and MORE are listed only in this table; with oldGameStyle false they
                // reach switchStyle's default entry and its unknown-channel string.
                case QUICK_LOGIN:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            -1,
                            R.string.netease_mpay_oversea__quick_login,
                            R.color.netease_mpay_oversea__button_font_03);

                case TIKTOK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__channel_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_03);

                case MORE:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_more_small,
                            R.drawable.netease_mpay_oversea__channel_login_more,
                            R.string.netease_mpay_oversea__login_channel_more,
                            R.color.netease_mpay_oversea__button_font_03);

                // smallIconRes here is -1, while the large drawable uses the transfer resource.
                case INHERIT:
                    return new ButtonStyle(-1,
                            R.drawable.netease_mpay_oversea__channel_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);

                // Both email channels fall through to one entry and share the hydra_email title.
                case NT_EMAIL:
                case HYDRA_EMAIL:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__channel_login_email_small,
                            R.drawable.netease_mpay_oversea__channel_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);

                // Taken by every channel not listed above, including UNKNOWN if it ever arrives.
                // Both factories remap UNKNOWN to GUEST first, so through them it does not.
                default:
                    return new ButtonStyle(-1,
                            -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }
        }

        /**
         * Same mapping as loginStyle, channel for channel, but with switch_login drawables. It has
         * no QUICK_LOGIN or MORE case, so those two channels take the default entry here.
         */
        private static ButtonStyle switchStyle(LoginChannel channel) {

            switch (channel) {
                case GOOGLE:
                    // Same runtime check as in loginStyle, so both tables switch this channel's
                    // style together.
                    if (ChannelConfig.getDisplayConfig().usePlayGames()) {
                        return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_playgames_small,
                                R.drawable.netease_mpay_oversea__switch_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);
                    } else {
                        return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_google_small,
                                R.drawable.netease_mpay_oversea__switch_login_google,
                                R.string.netease_mpay_oversea__google,
                                R.color.netease_mpay_oversea__button_font_02);
                    }
                case FACEBOOK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_facebook_small,
                            R.drawable.netease_mpay_oversea__switch_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                case TWITTER:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_twitter_small,
                            R.drawable.netease_mpay_oversea__switch_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_03);
                // The two LINE variants share one entry here as well.
                case LINE:
                case LINE_GAME:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_line_small,
                            R.drawable.netease_mpay_oversea__switch_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                case STEAM:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_steam_small,
                            R.drawable.netease_mpay_oversea__switch_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_03);
                case PSN:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_psn_small,
                            R.drawable.netease_mpay_oversea__switch_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                case NINTENDO:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__switch_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                case WECHAT:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_wechat_small,
                            R.drawable.netease_mpay_oversea__switch_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                case DMM:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_dmm_small,
                            R.drawable.netease_mpay_oversea__switch_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_03);
                case AMAZON:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_amazon_small,
                            R.drawable.netease_mpay_oversea__switch_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                case HUAWEI:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_huawei_small,
                            R.drawable.netease_mpay_oversea__switch_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                case KAKAO:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_kakao_small,
                            R.drawable.netease_mpay_oversea__switch_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_04);
                case NAVER:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_naver_small,
                            R.drawable.netease_mpay_oversea__switch_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                case VK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_vk_small,
                            R.drawable.netease_mpay_oversea__switch_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                case GUEST:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_guest_small,
                            R.drawable.netease_mpay_oversea__switch_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);

                case TIKTOK:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__switch_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_03);

                case INHERIT:
                    return new ButtonStyle(-1,
                            R.drawable.netease_mpay_oversea__switch_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);

                // Both email channels again share the hydra_email title.
                case NT_EMAIL:
                case HYDRA_EMAIL:
                    return new ButtonStyle(R.drawable.netease_mpay_oversea__switch_login_email_small,
                            R.drawable.netease_mpay_oversea__switch_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);

                // Same values as loginStyle's default: -1 for both drawables, the unknown string
                // and button_font_01.
                default:
                    return new ButtonStyle(-1,
                            -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }
        }
    }

    /**
     * Holds one ButtonInfo in a final field for callers that pass buttons around.
     */
    public static class ButtonHolder {
        public final ButtonInfo button;
        public ButtonHolder(ButtonInfo button) {
            // Delegates to the two-argument constructor with null as its second argument.
            this(button, null);
        }

        public ButtonHolder(ButtonInfo button, String extraStuff) {
            this.button = button;
        }
    }

    /**
     * Bundles a ButtonInfo with its own label and the two flags flagOne and flagTwo, all final;
     * this label is a separate field from button.getLabel().
     */
    public static class ButtonState {
        public final ButtonInfo button;
        public final String label;
        public final boolean flagOne;
        public final boolean flagTwo;
        /**
         * Stores all four values as given, with no null checks and no link between label and the
         * button's own label.
         */
        public ButtonState(ButtonInfo button, String label, boolean flagOne, boolean flagTwo) {
            this.button = button;
            this.label = label;
            this.flagOne = flagOne;
            this.flagTwo = flagTwo;
        }
    }
}
