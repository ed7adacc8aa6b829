/*
 * Declares an empty type whose constructor takes a skin id and keeps nothing.
 */
package com.netease.ntunisdk.ngplugin.skin.d;

public class SkinContext {

    public SkinContext(String skinId){
    }
}
