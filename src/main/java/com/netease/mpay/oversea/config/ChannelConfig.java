/*
 * Holds two static configs that load replaces together. Until load runs, they default to an empty
 * JSON object and a null folder, so every lookup returns null or false. DisplayConfig finds a
 * channel's entry by its numeric id as a string. The icon getters join that entry's file name with
 * the folder they are given, decode the file and scale it to the requested size.
 */
package com.netease.mpay.oversea.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.model.login.LoginChannel;

import org.json.JSONObject;

import java.io.File;

/**
 * How the game wants the login channels shown (display config) and where its own icon files are
 * (game resource config). Without them every channel keeps the SDK's bundled style.
 */
public class ChannelConfig {
    private static DisplayConfig displayConfig = new DisplayConfig(new JSONObject());
    private static GameResourceConfig gameConfig = new GameResourceConfig(null);

    public static DisplayConfig getDisplayConfig() {
        return displayConfig;
    }

    public static GameResourceConfig getGameConfig() {
        return gameConfig;
    }

    /**
     * @param display     {"use_play_games": bool, "channels": {"<channel id>": {"label", "name",
     *                    "color" ("#AARRGGBB"), "icon", "small_icon" (file names)}}}
     * @param resourceDir the folder holding the icon files
     */
    public static void load(JSONObject display, File resourceDir) {
        displayConfig = new DisplayConfig(display);
        gameConfig = new GameResourceConfig(resourceDir);
    }

    public static class GameResourceConfig {
        private final File resourceDir;

        GameResourceConfig(File resourceDir) {
            this.resourceDir = resourceDir;
        }

        public File getResourceConfig() {
            return resourceDir;
        }
    }

    public static class DisplayConfig {
        private final JSONObject config;

        DisplayConfig(JSONObject config) {
            this.config = config;
        }

        private String value(LoginChannel channel, String key) {
            JSONObject channels = config.optJSONObject("channels");
            // Channel ids key the map as decimal strings; GOOGLE, for example, looks up "1".
            JSONObject entry = channels == null ? null : channels.optJSONObject(String.valueOf(channel.getChannelId()));
            // A missing key returns the null fallback rather than an empty string.
            return entry == null ? null : entry.optString(key, null);
        }

        private Drawable icon(Context ctx, File resourceDir, String file, int width, int height) {
            // No folder, as with the default before load, or no file name gives null.
            if (resourceDir == null || TextUtils.isEmpty(file)) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(new File(resourceDir, file).getAbsolutePath());
            // decodeFile returns null for a missing or undecodable file, and that null is passed
            // on.
            if (bitmap == null) {
                return null;
            }
            // Scaled to exactly width by height with filtering, without keeping the aspect ratio;
            // a 96x64 file requested at 48x48 becomes 48x48.
            return new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
        }

        public boolean usePlayGames() {
            // Defaults to false when the key is absent, including with the empty default config.
            return config.optBoolean("use_play_games", false);
        }

        public String getButtonLabel(boolean oldGameStyle, LoginChannel channel) {
            return value(channel, "label");
        }

        public String getChannelName(LoginChannel channel) {
            return value(channel, "name");
        }

        public Integer getButtonColor(boolean oldGameStyle, LoginChannel channel) {
            String color = value(channel, "color");
            // Color.parseColor turns "#80FF0000" into a half-transparent red ARGB int; a malformed
            // string throws IllegalArgumentException, and an absent one returns null.
            return TextUtils.isEmpty(color) ? null : Color.parseColor(color);
        }

        public Drawable getButtonIcon(Context ctx, File resourceDir, boolean oldGameStyle, LoginChannel channel, int width, int height) {
            return icon(ctx, resourceDir, value(channel, "icon"), width, height);
        }

        public Drawable getSmallIcon(Context ctx, File resourceDir, boolean oldGameStyle, LoginChannel channel, int width, int height) {
            return icon(ctx, resourceDir, value(channel, "small_icon"), width, height);
        }
    }
}
