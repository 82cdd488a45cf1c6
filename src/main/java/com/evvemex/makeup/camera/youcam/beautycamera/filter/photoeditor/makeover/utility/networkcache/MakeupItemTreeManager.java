package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the makeup item tree the server last sent (categories, or "packs", and their items, each
 * with its last-modified time), and records per display type which tree status it was built from,
 * so a newer status makes the tree stale.
 */
public enum MakeupItemTreeManager {
    INSTANCE;

    /** The screens a tree is fetched for. */
    public enum DisplayMakeupType {
        All, Edit, Live;

        /** The preference cache that keeps this type's tree. */
        public com.pf.common.cache.provider.JsonPreferenceCache getCache() {
            CacheProviders.JSONCacheProviders providers = CacheProviders.JSONCacheProviders.INSTANCE;
            return this == Live ? providers.liveTree : this == Edit ? providers.editTree : providers.fullTree;
        }
    }

    /** A category (pack) of the tree. */
    public static class Category {
        public final long id;
        public final long version;

        public Category(long id, long version) {
            this.id = id;
            this.version = version;
        }
    }

    /** A makeup item of the tree. */
    public static class Item {
        public final long id;
        public final long version;

        public Item(long id, long version) {
            this.id = id;
            this.version = version;
        }
    }

    private final Map<Long, Long> itemVersions = new HashMap<>();
    private final Map<Long, Long> packVersions = new LinkedHashMap<>();

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("makeup_item_tree", Context.MODE_PRIVATE);
    }

    /** True when the tree of this type was built from a status with this update time and version. */
    public synchronized boolean isUpToDate(DisplayMakeupType type, long updateTime, long version) {
        SharedPreferences prefs = prefs();
        return prefs.getLong(type + "_UPDATE_TIME", -1L) == updateTime && prefs.getLong(type + "_VERSION", -1L) == version;
    }

    /** Takes a new tree for the type (none: an empty one), and the status it answers when there is one. */
    public synchronized void update(DisplayMakeupType type, NoticeRequest status, GetTreeResponse.MakeupItemTree tree) {
        itemVersions.clear();
        packVersions.clear();
        collect(tree == null ? null : tree.getCategories());
        if (status != null && status.getCategoryV2Status() != null && status.getMakeupTreeVersion() != null) {
            prefs().edit()
                    .putLong(type + "_UPDATE_TIME", status.getCategoryV2Status().getUpdateTime())
                    .putLong(type + "_VERSION", status.getMakeupTreeVersion().getVersion())
                    .apply();
        }
    }

    private void collect(List<GetTreeResponse.MakeupItemCategory> categories) {
        if (categories == null) {
            return;
        }
        for (GetTreeResponse.MakeupItemCategory category : categories) {
            if (category == null) {
                continue;
            }
            packVersions.put(category.getCategoryId(), category.getLastModified());
            if (category.getMakeupItems() != null) {
                for (GetTreeResponse.MakeupItem item : category.getMakeupItems()) {
                    if (item != null) {
                        itemVersions.put(item.getMkId(), item.getLastModified());
                    }
                }
            }
            collect(category.getSubCategories());
        }
    }

    /** Makeup item id to last-modified time, for the "new" badges. */
    public synchronized Map<Long, Long> getMakeupIdMap() {
        return new HashMap<>(itemVersions);
    }

    /** Pack (category) id to last-modified time. */
    public synchronized Map<Long, Long> getPackVersions() {
        return new HashMap<>(packVersions);
    }

    /** The tree's categories (packs), in the tree's order, each with its last-modified time. */
    public synchronized List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        for (Map.Entry<Long, Long> pack : packVersions.entrySet()) {
            categories.add(new Category(pack.getKey(), pack.getValue()));
        }
        return categories;
    }

    /** Forgets the tree held in memory. */
    public synchronized void clear() {
        itemVersions.clear();
        packVersions.clear();
    }

    /** Forgets the tree and which statuses it was built from, so the next request fetches anew. */
    public synchronized void cleanCache() {
        clear();
        prefs().edit().clear().apply();
    }
}
