/*
 * Holds one module's on/off flag, set at construction and read through isEnabled by
 * TextCacheManager.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

public class TextSwitch {
    private boolean enabled;

    public TextSwitch(boolean enabled) {
        this.enabled = enabled;
    }

    public TextSwitch(boolean enabled, ResultCallback callback) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
