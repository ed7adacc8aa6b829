/*
 * Maps plugin activity class names to stub activity class names through one StubGroup per key. The
 * four launch modes each have a plain group of eight slots and a "_T" group of four. findStubName
 * asks the groups in HashMap iteration order and returns the first non-empty value, or null when
 * no group has an entry for the class.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubActivityMapper {

    class StubEntry {
        String key;
        String value;
    }

    /**
     * indices starts as the numbers 1 to maxCount, for example 1 to 8 for the plain groups;
     * entries starts empty.
     */
    class StubGroup {
        private List<StubEntry> entries;
        private List<Integer> indices;

        public StubGroup(String name, String activityFormat, int maxCount) {
            entries = new ArrayList<>(maxCount);
            indices = new ArrayList<>(maxCount);
            for (int i = 1; i <= maxCount; i++) {
                indices.add(i);
            }
        }
        /**
         * Linear scan that returns the value of the first entry whose key equals className, or
         * null; a null className throws NullPointerException.
         */
        public String lookup(String className) {
            for (StubEntry entry : this.entries) {
                if (className.equals(entry.key)) {
                    return entry.value;
                }
            }
            return null;
        }
    }

    private Map<String, StubGroup> stubGroups = new HashMap<>();

    public StubActivityMapper(Context context) {
        stubGroups.put("standard", new StubGroup("standard", "com.noah.ngplugin.stub.Act_%s_%d", 8));
        stubGroups.put("singleTop", new StubGroup("singleTop", "com.noah.ngplugin.stub.Act_%s_%d", 8));
        stubGroups.put("singleInstance", new StubGroup("singleInstance", "com.noah.ngplugin.stub.Act_%s_%d", 8));
        stubGroups.put("singleTask", new StubGroup("singleTask", "com.noah.ngplugin.stub.Act_%s_%d", 8));
        // The "_T" keys reuse the launch-mode names with the "_T" class-name pattern and four
        // slots instead of eight.
        stubGroups.put("standard_T", new StubGroup("standard", "com.noah.ngplugin.stub.Act_%s_T_%d", 4));
        stubGroups.put("singleTop_T", new StubGroup("singleTop", "com.noah.ngplugin.stub.Act_%s_T_%d", 4));
        stubGroups.put("singleInstance_T", new StubGroup("singleInstance", "com.noah.ngplugin.stub.Act_%s_T_%d", 4));
        stubGroups.put("singleTask_T", new StubGroup("singleTask", "com.noah.ngplugin.stub.Act_%s_T_%d", 4));
    }

    /**
     * A prefix test only; a null name throws.
     */
    public static boolean isStubClass(String className) {
        return className.startsWith("com.noah.ngplugin.stub");
    }

    public String findStubName(String pluginClassName) {
        String targetActivity = null;
        for (StubGroup stubGroup : stubGroups.values()) {
            targetActivity = stubGroup.lookup(pluginClassName);
            // TextUtils.isEmpty treats an empty mapped value as a miss, so the search moves on to
            // the next group.
            if (!TextUtils.isEmpty(targetActivity)) {
                break;
            }
        }

        return targetActivity;
    }
}
