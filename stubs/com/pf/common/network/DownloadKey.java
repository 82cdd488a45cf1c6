package com.pf.common.network;

import com.pf.common.network.key.Key;

/**
 * Stands in for the maker's download keys: value objects that name a download by an id
 * (a GUID, or a URL), equal when their kind and id are.
 */
public abstract class DownloadKey implements Key {
    private final String id;

    protected DownloadKey(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && id.equals(((DownloadKey) o).id);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ")";
    }

    /** Key of an item by GUID. */
    public static final class ItemKey extends DownloadKey {
        private ItemKey(String guid) {
            super(guid);
        }

        public static ItemKey of(String guid) {
            return new ItemKey(guid);
        }

        public String getGuid() {
            return getId();
        }
    }

    /** Key of a look by GUID. */
    public static final class LookKey extends DownloadKey {
        private LookKey(String guid) {
            super(guid);
        }

        public static LookKey of(String guid) {
            return new LookKey(guid);
        }
    }

    /** Key of anything by GUID. */
    public static final class Guid extends DownloadKey {
        private Guid(String guid) {
            super(guid);
        }

        public static Guid create(String guid) {
            return new Guid(guid);
        }

        public String getGuid() {
            return getId();
        }
    }

    /** Key of a URL. */
    public static final class UrlKey extends DownloadKey {
        private UrlKey(String url) {
            super(url);
        }
    }

    /** Makes item keys. */
    public static final class Factory {
        private Factory() {
        }

        public static ItemKey create(String guid) {
            return ItemKey.of(guid);
        }

        public static Key fromUrl(String url) {
            return new UrlKey(url);
        }
    }
}
