package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop;

import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;

/** One shop look: its event (id, page, hot sale), its shop page and label icon, its metadata. */
public final class ShopItem {

    /** Where a shop look is promoted in the look list. */
    public enum PromotionPlace {
        PROMOTE_NATURAL
    }

    final String guid;
    final String eventId;
    final Uri eventUri;
    final Uri shopUri;
    final Uri labelUri;
    final boolean hotSale;
    final MakeupItemMetadata metadata;

    public ShopItem(String guid, String eventId, Uri eventUri, Uri shopUri, Uri labelUri, boolean hotSale,
                    MakeupItemMetadata metadata) {
        this.guid = guid;
        this.eventId = eventId;
        this.eventUri = eventUri;
        this.shopUri = shopUri;
        this.labelUri = labelUri;
        this.hotSale = hotSale;
        this.metadata = metadata;
    }

    public String getGuid() {
        return guid;
    }
}
