/*
 * Tracks which media entities are selected, in order, and tells the adapters showing them when an
 * entity's 1-based selection number changes. selectedList holds the order, removedList queues
 * entities being deselected, and map ties each entity to one record per adapter and data tag where
 * it appears. addEntity and removeEntity change the lists, call refreshIndex, and then post
 * selectedList to observers. refreshIndex first clears and notifies removed entries, then
 * renumbers the rest. Adapters are held weakly, so records whose adapter has been collected are
 * skipped or dropped.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Observers receive selectedList itself after each addEntity or removeEntity, not a copy, so they
 * also see later changes to that same list.
 */
public class SelectedHolder extends LiveData<LinkedList<MediaInfoEntity>> {

    private static final String TAG = "SelectedHolder";

    /**
     * Above 1 this is a hard cap on selections; exactly 1 makes a new pick replace the old one.
     */
    private final int maxSize;

    /**
     * Entities deselected but not yet processed; refreshIndex empties it after notifying their
     * adapters.
     */
    public final LinkedList<MediaInfoEntity> removedList = new LinkedList<>();

    public final LinkedList<MediaInfoEntity> selectedList = new LinkedList<>();

    /**
     * One entity can appear in several adapters or data sets, so each key maps to a list of
     * records.
     */
    private final ArrayMap<MediaInfoEntity, LinkedList<SelectedHolderEntityInfo>> map = new ArrayMap<>();

    public SelectedHolder(int maxSize) {
        this.maxSize = maxSize;
    }

    public void refreshIndex() {
        Log.d(TAG, "refreshIndex");
        // 先遍历移除项 更新状态
        if (removedList.size() > 0) {
            // A removed entity drops to index 0 and loses all its records, and each adapter that
            // is still alive is told through the record, now marked REMOVE.
            for (MediaInfoEntity entity : removedList) {
                entity.selectedIndex = 0;

                // 一个entity 可能在多个adapter中被选中
                LinkedList<SelectedHolderEntityInfo> list = map.remove(entity);
                if (list != null) {
                    for (SelectedHolderEntityInfo info : list) {
                        info.state = SelectedEntityState.REMOVE;
                        if (info.adapterRef.get() != null) {
                            info.adapterRef.get().notifyAdapter(info);
                        }
                    }
                }
            }
            removedList.clear();
        }

        // 再遍历已选中的项 更新位置
        int currentIndex = 0;
        // Renumbering follows selectedList order: with A, B and C at 1, 2 and 3 and B removed, A
        // stays 1 with no notify, while C moves to 2 and its adapters are notified.
        Iterator<MediaInfoEntity> it = selectedList.iterator();
        while (it.hasNext()) {
            MediaInfoEntity entity = it.next();
            LinkedList<SelectedHolderEntityInfo> list = map.get(entity);
            // An entity with no records leaves the selection, is reset to 0 and does not use up a
            // number.
            if (list == null) {
                map.remove(entity);
                entity.selectedIndex = 0;
                it.remove();
            } else {
                currentIndex++;
                if (currentIndex != entity.selectedIndex) {
                    entity.selectedIndex = currentIndex;
                    Iterator<SelectedHolderEntityInfo> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        SelectedHolderEntityInfo info = iterator.next();
                        if (info.adapterRef.get() != null) {
                            info.adapterRef.get().notifyAdapter(info);
                        } else {
                            // Records whose adapter has been collected are pruned here, but only
                            // when the entity's number changed.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Records where an entity sits in an adapter without touching selectedList. A record matches
     * on an equal dataTag and the very same adapter instance, and a match only gets its position
     * updated. Otherwise an UPDATE record is appended, and an entity with no records gets a new
     * list.
     */
    public void updateSelectedIndex(SelNumBaseAdapter<?> adapter, MediaInfoEntity entity, int adapterPosition, String dataTag) {
        LinkedList<SelectedHolderEntityInfo> list = map.get(entity);
        if (list != null) {
            boolean shouldAdd = true;
            for (SelectedHolderEntityInfo info : list) {
                if (info.dataTag.equals(dataTag) && adapter == info.adapterRef.get()) {
                    shouldAdd = false;
                    info.adapterPosition = adapterPosition;
                    info.dataTag = dataTag;
                }
            }
            if (shouldAdd) {
                list.add(new SelectedHolderEntityInfo(entity, adapter, adapterPosition, dataTag, SelectedEntityState.UPDATE));
            }
        } else {
            list = new LinkedList<>();
            list.add(new SelectedHolderEntityInfo(entity, adapter, adapterPosition, dataTag, SelectedEntityState.UPDATE));
            map.put(entity, list);
        }
    }

    public void addEntity(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String dataTag, SelectedEntityState state) {
        Log.d(TAG, "addEntity");
        int count = selectedList.size() + 1;
        // With maxSize 9 and 9 already selected, count is 10, so the call returns without posting.
        // The cap is skipped when maxSize is 1 or less.
        if (count > maxSize && maxSize > 1) {
            return;
        }
        // Single-pick mode: the current pick is queued for removal so that refreshIndex clears it
        // before it numbers the new one.
        if (maxSize == 1 && selectedList.size() == 1 && !selectedList.contains(entity)) {
            removedList.addAll(selectedList);
            selectedList.clear();
        }
        // Re-adding an entity that is already selected keeps its place in the list but appends
        // another record.
        addAdapter(entity, adapter, adapterPosition, dataTag, state, true);
        refreshIndex();
        postValue(selectedList);
    }

    public void removeEntity(MediaInfoEntity entity) {
        LinkedList<SelectedHolderEntityInfo> list = map.get(entity);
        // Entities that were never registered are ignored, and nothing is posted.
        if (list == null) {
            return;
        }
        selectedList.remove(entity);
        removedList.add(entity);
        refreshIndex();
        postValue(selectedList);
    }

    /**
     * With addToSelectedList false this only links another adapter to an entity. It neither
     * renumbers nor posts, and every call appends a fresh record, even for an adapter already
     * linked.
     */
    public void addAdapter(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String dataTag, SelectedEntityState state, boolean addToSelectedList) {
        Log.d(TAG, "addAdapter");
        if (addToSelectedList && !selectedList.contains(entity)) {
            selectedList.add(entity);
        }
        LinkedList<SelectedHolderEntityInfo> list = map.get(entity);
        if (list == null) {
            list = new LinkedList<>();
            map.put(entity, list);
        }
        list.add(new SelectedHolderEntityInfo(entity, adapter, adapterPosition, dataTag, state));
    }

    public static class SelectedHolderEntityInfo {
        public MediaInfoEntity entity;
        /**
         * Held weakly so the holder does not keep adapters alive.
         */
        public WeakReference<SelNumBaseAdapter<?>> adapterRef;
        public int adapterPosition;
        public String dataTag;
        public SelectedHolder.SelectedEntityState state;

        public SelectedHolderEntityInfo(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String dataTag, SelectedEntityState state) {
            this.entity = entity;
            this.adapterRef = new WeakReference<>(adapter);
            this.adapterPosition = adapterPosition;
            this.dataTag = dataTag;
            this.state = state;
        }
    }

    /**
     * refreshIndex sets REMOVE; callers pass the initial state.
     */
    public enum SelectedEntityState {
        UPDATE,
        ADD,
        REMOVE
    }
}
