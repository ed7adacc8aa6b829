/*
 * Immutable value read by the skin loader; SdkManager's settings hold one, and null there means
 * any skin is accepted.
 */
package com.netease.ntunisdk.ngplugin.skin;

/**
 * What a skin must satisfy to be applied: a minimum versionCode (or, where that cannot be read,
 * an exact versionName) and one of the accepted signer certificate MD5s.
 */
public class SkinCheckInfo {
    private final int minVersion;
    private final String skinSupportVersion;
    private final String[] signatures;

    public SkinCheckInfo(int minVersion, String skinSupportVersion, String... signatures) {
        this.minVersion = minVersion;
        this.skinSupportVersion = skinSupportVersion;
        // The varargs array is kept and returned as it is, so a caller who changes it afterwards
        // changes the accepted signers.
        this.signatures = signatures;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public String getSkinSupportVersion() {
        return skinSupportVersion;
    }

    public String[] getSignatures() {
        return signatures;
    }
}
