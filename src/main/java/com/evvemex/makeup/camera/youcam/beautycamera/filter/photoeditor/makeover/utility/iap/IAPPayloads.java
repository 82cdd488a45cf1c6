package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Read access to the promotion payloads (collections and their looks) that IAPPromotionHelper
 * caches: copies taken under its lock.
 */
public final class IAPPayloads {
    private IAPPayloads() {
    }

    /** The payloads of the listed collections with the cached metadata of their items, copied. */
    public static Snapshot load() {
        return IAPPromotionHelper.snapshotCollections();
    }

    /** The payloads of the listed collections (a copy the caller may sort), read in the background. */
    public static Single<Collection<IAPPayload>> loadPayloads() {
        return Single.fromCallable(() -> (Collection<IAPPayload>) new ArrayList<>(IAPPromotionHelper.getCollectionItems()))
                .subscribeOn(Schedulers.io());
    }

    /** The listed collections the user already holds (downloaded), read in the background. */
    public static Single<Collection<IAPPayload>> getOwnedPayloads() {
        return loadPayloads().map(payloads -> filterOwned(payloads, true));
    }

    /**
     * The listed collections still to be had, for the modes. The listing holds no mode per
     * collection, so every listed collection counts for every mode.
     */
    public static Single<Collection<IAPPayload>> getPayloads(List<PanelDataCenter.SupportMode> modes) {
        return loadPayloads().map(payloads -> filterOwned(payloads, false));
    }

    /** The guids of the installed premium looks usable in the modes. */
    public static Single<Collection<String>> getPremiumLooks(List<PanelDataCenter.SupportMode> modes) {
        return Single.fromCallable(() -> (Collection<String>) PanelDataCenter.getLookGuidsBySource(
                ImmutableList.of(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM), modes)).subscribeOn(Schedulers.io());
    }

    private static Collection<IAPPayload> filterOwned(Collection<IAPPayload> payloads, boolean owned) {
        List<IAPPayload> result = new ArrayList<>();
        for (IAPPayload payload : payloads) {
            if (PanelDataCenter.hasPanelData(payload.getPayload().collectionGUID) == owned) {
                result.add(payload);
            }
        }
        return result;
    }

    /** One payload with whether it belongs to a listed collection. */
    public static final class IAPPayload {
        private final IAPWebStoreHelper.Payload payload;
        private final boolean inCollection;

        public IAPPayload(IAPWebStoreHelper.Payload payload, boolean inCollection) {
            this.payload = payload;
            this.inCollection = inCollection;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        public boolean isInCollection() {
            return inCollection;
        }
    }

    /** Payloads and the metadata by item guid, as they were when taken. */
    public static final class Snapshot {
        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        public Snapshot(Collection<IAPWebStoreHelper.Payload> payloads, Map<String, MakeupItemMetadata> metadataMap) {
            this.payloads = ImmutableList.copyOf(payloads);
            this.metadataMap = ImmutableMap.copyOf(metadataMap);
        }

        public Collection<IAPWebStoreHelper.Payload> getPayloads() {
            return payloads;
        }

        public Map<String, MakeupItemMetadata> getMetadataMap() {
            return metadataMap;
        }
    }
}
