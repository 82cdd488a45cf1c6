package ycl.socket.msg;

import java.util.List;

/** Stands in for the maker's socket library: what the host of a consultation sends: the makeup tried on. */
public final class HostMessage {
    private HostMessage() {
    }

    /** The makeup in use and the current feature type. */
    public static class Info {
        public String currentType;
        public List<Makeup> makeups;
    }

    /** One makeup item by SKU. */
    public static class Makeup {
        public String type;
        public String skuGuid;
        public String skuItemGuid;
        public String patternGuid;
    }
}
