package com.torletro.beautycircle.utility.doserver;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the consultation server's brand requests, sent through
 * DoNetworkManager to the server it names.
 */
public final class DoNetworkBrand {
    private DoNetworkBrand() {
    }

    /** A server answer holding one result. */
    public static class Result<T> {
        private T result;

        public T getResult() {
            return result;
        }
    }

    /** The brands a region offers, with its default brand. */
    public static class ListBrandResult {
        private List<BrandResult> brands = Collections.emptyList();
        private BrandResult defaultBrand;
        private int onlineCount;

        public List<BrandResult> getBrands() {
            return brands;
        }

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        public int getOnlineCount() {
            return onlineCount;
        }
    }

    /** One brand's consultation offer. */
    public static class BrandResult {
        private long id;
        private long brandId;
        private Info info;
        private PocInfo pocInfo;
        private int onlineCount;
        private int onlineBACount;
        private int price;
        private int coinPerMin;
        private String note;
        private String serviceHours;
        private String serviceTime;

        public long getId() {
            return id;
        }

        public long getBrandId() {
            return brandId;
        }

        public Info getInfo() {
            return info;
        }

        public PocInfo getPocInfo() {
            return pocInfo;
        }

        public int getOnlineCount() {
            return onlineCount;
        }

        public int getOnlineBACount() {
            return onlineBACount;
        }

        public int getPrice() {
            return price;
        }

        public int getCoinPerMin() {
            return coinPerMin;
        }

        public String getNote() {
            return note;
        }

        public String getServiceHours() {
            return serviceHours;
        }

        public String getServiceTime() {
            return serviceTime;
        }
    }

    /** A brand's name, description and logo. */
    public static class Info {
        private String name;
        private String description;
        private String logoUrl;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getLogoUrl() {
            return logoUrl;
        }
    }

    /** A brand's point-of-contact settings. */
    public static class PocInfo {
        private boolean enabled;
        private String brandKey;
        private String liveChatUrl;
        private String oneBrandImage;
        private String twoBrandImage;

        public boolean isEnabled() {
            return enabled;
        }

        public String getBrandKey() {
            return brandKey;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }

        public String getOneBrandImage() {
            return oneBrandImage;
        }

        public String getTwoBrandImage() {
            return twoBrandImage;
        }
    }

    /** The consultation service hours. */
    public static class ServiceHoursResult {
        private String serviceHours;

        public String getServiceHours() {
            return serviceHours;
        }
    }

    /** A look that a brand offers. */
    public static class Look {
        private String name;
        private String thumbnailUrl;

        public String getName() {
            return name;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }

    /** The products shown during a call. */
    public static class ProductObjects {
        private List<String> productIds = Collections.emptyList();
    }

    public static PromisedTask<Void, Void, ListBrandResult> listBrands(String accountKey, long offset, int limit) {
        return DoNetworkManager.get("/consult/brands", ListBrandResult.class, "token", accountKey,
                "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }

    public static PromisedTask<Void, Void, Result<BrandResult>> getBrand(long brandId) {
        return DoNetworkManager.get("/consult/brand", new TypeToken<Result<BrandResult>>() { }.getType(), "brandId", String.valueOf(brandId));
    }

    public static PromisedTask<Void, Void, ServiceHoursResult> getServiceHours() {
        return DoNetworkManager.get("/consult/serviceHours", ServiceHoursResult.class);
    }
}
