/*
 * Checks that PermissionTextUtils.getString reads the permission dialog strings in the locale
 * chosen with setLanguageAndRegion, and uses the app's own resources when none is chosen.
 * Localised Resources are cached under a "language_region" key, and reset clears both the choice
 * and the cache because both are static.
 */
package com.netease.ntunisdk.modules.permission.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Permission texts in the chosen locale. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTextUtilsTest {

    @After
    public void reset() {
        PermissionTextUtils.setLanguageAndRegion(null, null);
        PermissionTextUtils.resourcesCache.clear();
    }

    @Test
    public void stringsFollowTheChosenLocale() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Allow", PermissionTextUtils.getString(app, R.string.netease_permissionkit_sdk__dialog_ui_allow));
        // With no locale chosen, strings come straight from the app's resources and nothing is
        // cached.
        assertEquals(0, PermissionTextUtils.resourcesCache.size());

        PermissionTextUtils.setLanguageAndRegion("zh", "CN");
        assertEquals("允许", PermissionTextUtils.getString(app, R.string.netease_permissionkit_sdk__dialog_ui_allow));
        assertEquals("拒绝", PermissionTextUtils.getString(app, R.string.netease_permissionkit_sdk__dialog_ui_refuse));
        // Two lookups in zh_CN share one cached entry, the one stored under "zh_CN".
        assertEquals(1, PermissionTextUtils.resourcesCache.size());
        assertSame(PermissionTextUtils.resourcesCache.get("zh_CN"), PermissionTextUtils.resourcesCache.values().iterator().next());

        PermissionTextUtils.setLanguageAndRegion("en", "US");
        assertEquals("Refuse", PermissionTextUtils.getString(app, R.string.netease_permissionkit_sdk__dialog_ui_refuse));
        // en_US adds a second entry, so the zh_CN one is kept after switching.
        assertEquals(2, PermissionTextUtils.resourcesCache.size());
        // the app's own language again
        PermissionTextUtils.setLanguageAndRegion(null, null);
        // With the choice cleared, the app's default string is returned while the cache still
        // holds its two entries.
        assertEquals("The game needs this permission to continue.",
                PermissionTextUtils.getString(app, R.string.netease_permissionkit_sdk__dialog_ui_content));
    }
}
