/*
 * Applies a plugin's skin to inflated views: replacement text from TextCacheManager, remapped view
 * ids and RelativeLayout rules, a typeface, a Samsung text-handle setting, and a SkinViewFactory
 * installed on a LayoutInflater. For text, collectResourceAttrs records which text attributes
 * reference a resource, and applySkinText then dispatches by view type to apply helpers. Each
 * helper turns the id into an entry name from the plugin's skin resources and looks that name up
 * in TextCacheManager.textMap. attrResIds is static state filled and cleared inside one
 * applySkinText call, so calls must not overlap across threads. md5 and bytesToHex give a
 * lowercase hex digest.
 */
package com.netease.ntunisdk.ngplugin.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toolbar;

import com.netease.ntunisdk.ngplugin.PluginLog;
import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.dynamic.TextCacheManager;
import com.netease.ntunisdk.ngplugin.loader.PluginLocale;
import com.netease.ntunisdk.ngplugin.skin.SkinViewFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewSkinUtil {

    /**
     * XML attribute names whose resource references are treated as replaceable text.
     */
    private static final List<String> textAttributeNames = new ArrayList<String>();

    /**
     * Maps attribute name to referenced resource id for the view being processed; a repeated name
     * keeps the last id.
     */
    private static final Map<String, Integer> attrResIds = new HashMap<String, Integer>();

    static {
        textAttributeNames.add("text");
        textAttributeNames.add("hint");
        textAttributeNames.add("title");
        textAttributeNames.add("textOn");
        textAttributeNames.add("textOff");
        textAttributeNames.add("subtitle");
        textAttributeNames.add("queryHint");
        textAttributeNames.add("completionHint");

    }

    /*
    如果未设置皮肤包的字体文件，那么默认使用assets/fonts/font.ttf
    */
    public static Typeface loadTypeface(AssetManager am, String relativePath, PluginLocale pl) {
        // The locale's variant is used as the font path; without a locale or an AssetManager no
        // font is loaded.
        if( null == pl ) return null;
        String fontConfigPath = pl.getVariant();
        if(am == null){
            return null;
        }
        Typeface tf = null;
        try {
            if(fontConfigPath != null && !TextUtils.isEmpty(fontConfigPath)){
                // A path containing "assets" is read through the AssetManager using the part after
                // the first "assets/", so "/x/assets/fonts/a.ttf" opens "fonts/a.ttf". If "assets"
                // appears without a following slash, the index throws and the empty catch returns
                // null without trying the default font.
                if(fontConfigPath.contains("assets")){
                    tf = Typeface.createFromAsset(am, fontConfigPath.split("assets/", 2)[1]);
                }
                else{
                    tf = Typeface.createFromFile(fontConfigPath);
                }
            }
            // tf is still null here when no variant path was given, so the bundled fonts/font.ttf
            // is tried.
            if (null == tf){
                tf = Typeface.createFromAsset(am, "fonts" + File.separator + "font.ttf");
            }
        } catch (Exception e) {}
        // Any exception, including one from the default font, is swallowed and tf is returned as
        // it stood, possibly null.
        return tf;
    }

    /**
     * Returns the 16-byte digest, or null where MD5 is not available.
     */
    public static byte[] md5(byte[] data) {
        MessageDigest msgDigest;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        msgDigest.update(data);
        return msgDigest.digest();
    }


    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hexSb = new StringBuilder();
        int aByte;
        String hexString;
        for (byte b : bytes) {
            aByte = b;
            // Masking makes the signed byte non-negative, so -1 becomes 255 and prints as "ff"
            // rather than "ffffffff".
            aByte &= 0xff;
            hexString = Integer.toHexString(aByte);
            // Single digits are zero-padded so that each byte takes two characters: 10 gives "a"
            // and then "0a", and a 16-byte MD5 gives 32 characters.
            if (hexString.length() == 1) {
                hexSb.append("0");
            }
            hexSb.append(Integer.toHexString(aByte));
        }
        return hexSb.toString();
    }

    /**
     * This is the pattern all the apply helpers share: id 0 is skipped, and an id unknown to the
     * skin resources makes getResourceEntryName throw Resources.NotFoundException, which is not
     * caught here.
     */
    private static void applyTitle(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            // The lookup key is the resource entry name without type or package, so an id for
            // string/login_title becomes "login_title".
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            // A key missing from textMap, or a null map, leaves the text set by inflation
            // unchanged.
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String title = TextCacheManager.getInstance().textMap.get(key);
                    ((Toolbar) view).setTitle(title);
                    PluginLog.detail("setTitle" + " key: " + key + " value: " + title);
                }
            }
        }
    }

    /**
     * Same lookup as applyTitle, but writes the Toolbar subtitle.
     */
    private static void applySubtitle(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String subtitle = TextCacheManager.getInstance().textMap.get(key);
                    ((Toolbar) view).setSubtitle(subtitle);
                    PluginLog.detail("setSubTitle" + " key: " + key + " value: " + subtitle);
                }
            }
        }
    }

    /**
     * Writes the off label of a Switch; the caller only passes Switch views.
     */
    private static void applyTextOff(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String textOff = TextCacheManager.getInstance().textMap.get(key);
                    ((Switch) view).setTextOff(textOff);
                    PluginLog.detail("setTextOffForSwitch" + " key: " + key + " value: " + textOff);
                }
            }
        }
    }

    /**
     * Writes the on label of a Switch from the same textMap lookup.
     */
    private static void applyTextOn(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String textOn = TextCacheManager.getInstance().textMap.get(key);
                    ((Switch) view).setTextOn(textOn);
                    PluginLog.detail("setTextOnForSwitch" + " key: " + key + " value: " + textOn);
                }
            }
        }
    }


    /**
     * Switch and ToggleButton need separate casts because neither class extends the other.
     */
    private static void applyTextOnToggle(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String textOnToggle = TextCacheManager.getInstance().textMap.get(key);
                    ((ToggleButton) view).setTextOn(textOnToggle);
                    PluginLog.detail("setTextOnForToggleButton" + " key: " + key + " value: " + textOnToggle);
                }
            }
        }
    }

    /**
     * Writes the off label of a ToggleButton from the same textMap lookup.
     */
    private static void applyTextOffToggle(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String textOffToggle = TextCacheManager.getInstance().textMap.get(key);
                    ((ToggleButton) view).setTextOff(textOffToggle);
                    PluginLog.detail("setTextOffForToggleButton" + " key: " + key + " value: " + textOffToggle);
                }
            }
        }
    }


    /*
    收集文本类属性中以 @ 引用的资源id
     */
    public static void collectResourceAttrs(AttributeSet attrs) {
        // Compiled layouts report a resource reference as "@" followed by the decimal id, such as
        // "@2131165184", which is parsed into the id. A literal text value has no "@" and is
        // skipped.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            if (textAttributeNames.contains(attrName)) {
                String value = attrs.getAttributeValue(i);
                if(value.startsWith("@")){
                    // Entries are only added here; applySkinText clears the map after use.
                    attrResIds.put(attrName, Integer.parseInt(value.substring(1)));
                }
            }
        }
    }

    /**
     * Does nothing unless a plugin key is given and its dynamic text switch is on. The type checks
     * are independent, not else-if: Switch, ToggleButton and AutoCompleteTextView are also
     * TextViews, so they get text and hint too.
     */
    public static void applySkinText(View view, AttributeSet attrs, String pluginKey) {
        if(pluginKey == null || TextUtils.isEmpty(pluginKey) || !PluginManager.getInstance(pluginKey).getDynamicTextSwitch()) {
            return;
        }
        // Must run before the type checks below, because they read only from attrResIds.
        collectResourceAttrs(attrs);
        if (view instanceof TextView) {
            if (attrResIds.containsKey("text")) {
                applyText(attrResIds.get("text"), view, pluginKey);
            }

            if (attrResIds.containsKey("hint")) {
                applyHint(attrResIds.get("hint"), view, pluginKey);
            }
        }
        if (view instanceof SearchView) {
            if (attrResIds.containsKey("queryHint")) {
                applyQueryHint(attrResIds.get("queryHint"), view, pluginKey);
            }
        }
        if (view instanceof Switch) {
            if (attrResIds.containsKey("textOn")) {
                applyTextOn(attrResIds.get("textOn"), view, pluginKey);
            }
            if (attrResIds.containsKey("textOff")) {
                applyTextOff(attrResIds.get("textOff"), view, pluginKey);
            }
        }
        if (view instanceof ToggleButton) {
            if (attrResIds.containsKey("textOn")) {
                applyTextOnToggle(attrResIds.get("textOn"), view, pluginKey);
            }
            if (attrResIds.containsKey("textOff")) {
                applyTextOffToggle(attrResIds.get("textOff"), view, pluginKey);
            }
        }
        if (view instanceof AutoCompleteTextView) {
            if (attrResIds.containsKey("completionHint")) {
                applyCompletionHint(attrResIds.get("completionHint"), view, pluginKey);
            }
        }
        // android.widget.Toolbar exists only from API 21, so older devices skip the Toolbar check.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            if (view instanceof Toolbar) {
                if (attrResIds.containsKey("title")) {
                    applyTitle(attrResIds.get("title"), view, pluginKey);
                }
                if (attrResIds.containsKey("subtitle")) {
                    applySubtitle(attrResIds.get("subtitle"), view, pluginKey);
                }
            }
        }
        // Clearing keeps ids collected for this view from being applied to the next view, since
        // collectResourceAttrs never removes entries.
        attrResIds.clear();
    }

    /**
     * Only AutoCompleteTextView has a completion hint; same lookup as the other helpers.
     */
    private static void applyCompletionHint(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String hint = TextCacheManager.getInstance().textMap.get(key);
                    ((AutoCompleteTextView) view).setCompletionHint(hint);
                    PluginLog.detail("setCompletionHint" + " key: " + key + " value: " + hint);
                }
            }
        }
    }

    /**
     * SearchView is a ViewGroup, not a TextView, so its hint is set through setQueryHint.
     */
    private static void applyQueryHint(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String text = TextCacheManager.getInstance().textMap.get(key);
                    ((SearchView) view).setQueryHint(text);
                    PluginLog.detail("setQueryHint" + " key: " + key + " value: " + text);
                }
            }
        }
    }

    /**
     * setText also runs for subclasses such as Button and EditText, since the caller checks only
     * for TextView.
     */
    private static void applyText(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String text = TextCacheManager.getInstance().textMap.get(key);
                    ((TextView) view).setText(text);
                    PluginLog.detail("setText" + " key: " + key + " value: " + text);
                }
            }
        }
    }


    /**
     * Sets the hint shown while the TextView is empty, using the same textMap lookup.
     */
    private static void applyHint(int pluginTextId, View view, String pluginKey) {
        if (pluginTextId != 0) {
            final String key = PluginManager.getInstance(pluginKey).getSkinResManager().getResources().getResourceEntryName(pluginTextId);
            if (TextCacheManager.getInstance().textMap != null) {
                if (TextCacheManager.getInstance().textMap.containsKey(key)) {
                    String text = TextCacheManager.getInstance().textMap.get(key);
                    ((TextView) view).setHint(text);
                    PluginLog.detail("setHint"+  "  key: " + key + " value: " + text);
                }
            }
        }
    }

    /**
     * getRules is indexed by rule verb, and each value is either an anchor id or a flag.
     */
    private static void updateRelativeLayoutIds(View view, String pluginKey) {
        //由于在layout_below，layout_toleftof 这些属性 引用的id为上个控件的id，而转换后，id跟之前的值已经不同，所以也需要更新id
        //需要判断当前的控件属性，得是relativeLayout，才有这些属性
        if(view.getLayoutParams() instanceof RelativeLayout.LayoutParams ) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int[] paramArray = layoutParams.getRules();
            for (int i = 0; i < paramArray.length; i++) {
                PluginLog.detail("updateRelativeLayoutLayoutParam: " + paramArray[i]);
                // Arithmetic shift keeps the sign, so an id like 0x7F0A0012 gives 0x7F and is
                // remapped, while RelativeLayout.TRUE (-1) gives -1 and 0 gives 0, so flags and
                // unset rules are left alone.
                if (paramArray[i] >> 24 >= 0x7F) {
                    int id = PluginManager.getInstance(pluginKey).getSkinResManager().antiGetIdentifier(paramArray[i]);
                    layoutParams.addRule(i, id);
                    PluginLog.detail("updateRelativeLayoutLayoutParams更新的控件id为 原来的ID: " + paramArray[i] + " 之后的ID: " + id);
                }
            }
            //API 23 及以上，把 RIGHT_OF / LEFT_OF 的值同时写入 END_OF / START_OF
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This runs after the loop, so getRule returns the already remapped anchor, and
                // END_OF and START_OF receive the new id.
                if (layoutParams.getRule(RelativeLayout.RIGHT_OF) >> 24 >= 0x7F) {
                    layoutParams.addRule(RelativeLayout.END_OF, layoutParams.getRule(RelativeLayout.RIGHT_OF));
                }

                if (layoutParams.getRule(RelativeLayout.LEFT_OF) >> 24 >= 0x7F) {
                    layoutParams.addRule(RelativeLayout.START_OF, layoutParams.getRule(RelativeLayout.LEFT_OF));
                }
            }
            // The modified params are assigned again so the view picks up the changed rules.
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Walks the tree depth-first, handling each view's layout rules before its own id and then
     * each child in order. A failure inside updateRelativeLayoutIds is not caught here and stops
     * the walk.
     */
    public static void replaceViewIds(View view, String pluginKey) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        updateRelativeLayoutIds(view, pluginKey);

        // Ids whose top byte is at least 0x7F are mapped through antiGetIdentifier, and other ids
        // such as View.NO_ID (-1) are kept.
        if (viewId >> 24 >= 0x7F) {
            try {
                int id = PluginManager.getInstance(pluginKey).getSkinResManager().antiGetIdentifier(viewId);
                PluginLog.detail("旧新id对比 findViewById: " + viewId + " " + id);
                view.setId(id);
            } catch (Exception e) {
                PluginLog.detail("replaceId 异常");
                e.printStackTrace();
            }
        }
        // Children are visited after the parent's own id has been replaced.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                replaceViewIds(group.getChildAt(i), pluginKey);
            }
        }
    }

    /**
     * LayoutInflater.from returns the inflater held by ctx, so later inflations through that
     * context use the new factory.
     */
    public static void installSkinFactory(Context ctx, String pluginKey) {
        // 通过反射将换肤 Factory 设置到 context 的 LayoutInflater 上
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        try {
            SkinViewFactory myFactory = new SkinViewFactory(pluginKey);
            // Writing the private fields directly goes around setFactory and setFactory2, which
            // refuse a second factory. If the second write fails, the first field may already hold
            // the new factory, and the failure is only printed.
            Field mFactory = LayoutInflater.class.getDeclaredField("mFactory");
            Field mFactory2 = LayoutInflater.class.getDeclaredField("mFactory2");
            mFactory.setAccessible(true);
            mFactory2.setAccessible(true);
            mFactory.set(layoutInflater, myFactory);
            mFactory2.set(layoutInflater, myFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same field writes as installSkinFactory, for a caller that already holds an inflater, such
     * as a cloned one.
     */
    public static void installSkinFactoryOn(LayoutInflater layoutInflater, String pluginKey) {
        // 通过反射将换肤 Factory 设置到指定的 LayoutInflater 上
        try {
            SkinViewFactory myFactory = new SkinViewFactory(pluginKey);
            Field mFactory = LayoutInflater.class.getDeclaredField("mFactory");
            Field mFactory2 = LayoutInflater.class.getDeclaredField("mFactory2");
            mFactory.setAccessible(true);
            mFactory2.setAccessible(true);
            mFactory.set(layoutInflater, myFactory);
            mFactory2.set(layoutInflater, myFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //三星设备 API 21 以下，为 TextView 设置系统的文本选择手柄资源
    public static void applySamsungSelectHandle(View view, String pluginKey) {
        // The brand must match the lowercase "samsung" exactly, and the plugin's applySkin flag
        // must be on.
        if (Build.BRAND.equals("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(pluginKey == null || TextUtils.isEmpty(pluginKey) || !PluginManager.getInstance(pluginKey).getApplySkin()){
                return;
            }
            if (view instanceof TextView) {
                TextView editText = (TextView) view;
                Class<?> clz = TextView.class;
                try {

                    Field field = clz.getDeclaredField("mTextSelectHandleRes");
                    Resources systemRes = editText.getContext().getApplicationContext().getResources();
                    // The id comes from the platform "android" package, and getIdentifier returns
                    // 0 if no such drawable exists; that 0 is still written to the field.
                    int resId = systemRes.getIdentifier("text_select_handle_middle", "drawable", "android");
                    field.setAccessible(true);
                    field.set(editText, resId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only ViewGroups are descended into, so a TextView subclass gets the typeface and its own
     * children are not visited.
     */
    public static void applyTypeface(View view, Typeface typeface ) {
        // 递归替换 TextView 的字体
        if ( view == null || typeface == null ) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTypeface(vg.getChildAt(i), typeface);
            }
        }
    }
}
