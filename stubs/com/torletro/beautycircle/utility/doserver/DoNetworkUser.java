package com.torletro.beautycircle.utility.doserver;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for outside code: the consultation server's user requests. Sent through
 * DoNetworkManager to the server it names.
 */
public final class DoNetworkUser {
    private DoNetworkUser() {
    }

    /** A server answer holding one result or a list of them. */
    public static class Result<T> {
        private T result;
        private List<T> results = Collections.emptyList();
        private List<T> reviews = Collections.emptyList();

        public T getResult() {
            return result;
        }

        public List<T> getResults() {
            return results;
        }

        public List<T> getReviews() {
            return reviews;
        }
    }

    /** A user's public profile. */
    public static class User {
        private long id;
        private String displayName;
        private String avatarUrl;

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }

    /** A store. */
    public static class StoreInfo {
        private long id = -1L;

        public long getId() {
            return id;
        }
    }

    /** A beauty advisor. */
    public static class BAInfo {
        private User user;
        private StoreInfo storeInfo;
        private boolean online;
        private String savedLookInfo;

        public User getUser() {
            return user;
        }

        public StoreInfo getStoreInfo() {
            return storeInfo;
        }

        public boolean isOnline() {
            return online;
        }

        public String getSavedLookInfo() {
            return savedLookInfo;
        }
    }

    /** A customer of a beauty advisor. */
    public static class CustomerInfo {
        private long customerId;
        private User user;

        public long getCustomerId() {
            return customerId;
        }

        public User getUser() {
            return user;
        }
    }

    /** A user's rating totals. */
    public static class Stats {
        private int ratingCount;
        private float totalRating;

        public int getRatingCount() {
            return ratingCount;
        }

        public float getTotalRating() {
            return totalRating;
        }
    }

    /** A gift. */
    public static class Gift {
        private int amount;
        private String title;
        private String description;
        private String imageUrl;

        public int getAmount() {
            return amount;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** A gift granted to a user. */
    public static class GiftDetail {
        private long id;
        private Gift gift;
        private Condition condition;
        private boolean received;

        public Condition getCondition() {
            return condition;
        }

        public boolean isReceived() {
            return received;
        }

        public long getId() {
            return id;
        }

        public Gift getGift() {
            return gift;
        }
    }

    /** What grants a group of gifts. */
    public static class Condition {
        private String type;
        private String on;
        private int enterTimes;

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }

        public int getEnterTimes() {
            return enterTimes;
        }
    }

    /** A group of gifts and its condition. */
    public static class GiftGroup {
        private long id;
        private Condition condition;

        public long getId() {
            return id;
        }

        public Condition getCondition() {
            return condition;
        }
    }

    public static PromisedTask<Void, Void, Result<Stats>> getUserStats(long userId) {
        return DoNetworkManager.get("/consult/userStats", new TypeToken<Result<Stats>>() { }.getType(), "userId", String.valueOf(userId));
    }

    public static PromisedTask<Void, Void, Result<List<BAInfo>>> listCalledBA(Long userId, int limit, String next, boolean includeOffline) {
        return DoNetworkManager.get("/consult/calledBA", new TypeToken<Result<List<BAInfo>>>() { }.getType(), "userId", String.valueOf(userId),
                "limit", String.valueOf(limit), "next", next, "includeOffline", String.valueOf(includeOffline));
    }

    public static PromisedTask<Void, Void, Result<List<CustomerInfo>>> getCustomerReviews(String accountId) {
        return DoNetworkManager.get("/consult/customerReviews", new TypeToken<Result<List<CustomerInfo>>>() { }.getType(), "accountId", accountId);
    }

    public static PromisedTask<Void, Void, Result<List<GiftGroup>>> listGiftGroup() {
        return DoNetworkManager.get("/consult/giftGroups", new TypeToken<Result<List<GiftGroup>>>() { }.getType());
    }

    public static PromisedTask<Void, Void, Result<List<GiftDetail>>> getGiftDetail(long groupId, long userId) {
        return DoNetworkManager.get("/consult/giftDetail", new TypeToken<Result<List<GiftDetail>>>() { }.getType(),
                "groupId", String.valueOf(groupId), "userId", String.valueOf(userId));
    }

    public static PromisedTask<Void, Void, GiftDetail> claimGift(String accountToken, long giftId) {
        return DoNetworkManager.post("/consult/claimGift", GiftDetail.class, "token", accountToken, "giftId", String.valueOf(giftId));
    }
}
