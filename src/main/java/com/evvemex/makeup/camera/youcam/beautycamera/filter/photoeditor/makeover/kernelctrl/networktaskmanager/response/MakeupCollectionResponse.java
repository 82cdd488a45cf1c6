package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped reply of the makeup collection service: one entry per look of the collection,
 * each with its store payload.
 */
public class MakeupCollectionResponse extends BaseResult {

    private List<Entry> entries;

    public List<Entry> getEntries() {
        return entries == null ? Collections.<Entry>emptyList() : entries;
    }

    /** A look of the collection. */
    public static class Entry {
        public IAPWebStoreHelper.Payload payload;
    }
}
