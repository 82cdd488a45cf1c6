package com.torletro.beautycircle.model.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the community SDK's feedback report and its settings.
 */
public final class NetworkFeedback {
    private NetworkFeedback() {
    }

    /** Where and as whom the app sends feedback. */
    public static class FeedbackConfig implements Serializable {
        public String apiUri;
        public String product;
        public String version;
        public String sr;
        public String hwid;
        public String phoneid;
        public String appversion;
        public String versionUpgradeHistory;
        public String osVersionUpgradeHistory;
        public String umaid;
        public String deviceMemory;
        public List<String> attachmentPath = new ArrayList<>();
    }

    /** One feedback report: the user's texts and the device's details. */
    public static class FeedbackInfo implements Serializable {
        public String email;
        public String description;
        public String product;
        public String version;
        public String timeZone;
        public String sr;
        public String language;
        public String vendor;
        public String model;
        public String resolution;
        public String umaId;
        public String codeName;
        public String rooted;
        public ArrayList<NetworkFile.UploadFile> attachments = new ArrayList<>();
    }

    /** The collected report and its files. */
    public static class FeedbackData extends FeedbackInfo {
    }
}
