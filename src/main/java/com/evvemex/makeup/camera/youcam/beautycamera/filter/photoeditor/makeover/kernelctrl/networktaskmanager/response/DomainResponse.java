/*
 * Parses the init service's JSON text once into a root object and four nested value objects, then
 * serves every field through getters. The scalar getters read the root on each call with org.json
 * opt accessors, so a missing key gives an empty string, 0 or false instead of an exception. The
 * info, business, upgrade and consultation objects are built in the constructor even when their
 * keys are absent, so their getters do not return null. Only the constructor throws, when the text
 * is not a JSON object.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The init service's response: the server's domains, ad and notification windows, the app's
 * latest version and upgrade prompt, store pages, business contact, consultation start date and
 * feature switches. The JSON keys are those of {@code IAPStruct.InitObject}.
 */
public class DomainResponse {

    /**
     * The raw text as received, kept so getResponseJson can hand it back unchanged.
     */
    private final String json;
    private final JSONObject root;
    private final InitInfo info;
    private final BusinessInfo business;
    private final UpgradeInfo upgradeInfo;
    private final ConsultationInfo consultation;

    /**
     * Parses the root first because each nested object reads a sub-object of it; optJSONObject
     * gives null for a missing or non-object key, and each nested constructor turns that null into
     * defaults.
     */
    public DomainResponse(String json) throws JSONException {
        this.json = json;
        root = new JSONObject(json);
        info = new InitInfo(root.optJSONObject("info"));
        business = new BusinessInfo(root.optJSONObject("business"));
        upgradeInfo = new UpgradeInfo(root.optJSONObject("upgradeInfo"));
        consultation = new ConsultationInfo(root.optJSONObject("consultation"));
    }

    public String getResponseJson() {
        return json;
    }

    /**
     * A missing status counts as "OK"; the text is upper-cased with Locale.US so the enum lookup
     * does not depend on the device locale, for example "ok" becomes "OK".
     */
    public YMKNetworkAPI.ResponseStatus getStatus() {
        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(root.optString("status", "OK").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // Any status name that matches no ResponseStatus constant lands here instead of
            // throwing.
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }
    }

    public String getProductionDomain() {
        return root.optString("productiondomain");
    }

    public String getTestbedDomain() {
        return root.optString("testbeddomain");
    }

    public String getAdDomain() {
        return root.optString("adDomain");
    }

    public String getAdTestbedDomain() {
        return root.optString("adTestbedDomain");
    }

    public String getFeedbackDomain() {
        return root.optString("feedbackdomain");
    }

    public String getFeedbackTestbedDomain() {
        return root.optString("feedbacktestbeddomain");
    }

    public String getPerfectcorpDomain() {
        return root.optString("perfectcorpdomain");
    }

    public String getPerfectcorpTestbedDomain() {
        return root.optString("perfectcorptestbeddomain");
    }

    public String getAmazonCdnDomain() {
        return root.optString("amazonCDNDomain");
    }

    public String getHeServerDomain() {
        return root.optString("heServerDomain");
    }

    public String getAiDomain() {
        return root.optString("aiDomain");
    }

    public String getCircleDomain() {
        return root.optString("circleDomain");
    }

    public String getRuleServer() {
        return root.optString("ruleServer");
    }

    public String getRuleKey() {
        return root.optString("ruleKey");
    }

    public String getAppVersion() {
        return root.optString("appVersion");
    }

    public String getSendFeedback() {
        return root.optString("sendFeedback");
    }

    /**
     * A missing or non-numeric value reads as 0, and the same holds for the other int getters
     * below.
     */
    public int getAdHours() {
        return root.optInt("adHours");
    }

    public int getPollMins() {
        return root.optInt("pollMins");
    }

    public int getAllowNotifyStartHour() {
        return root.optInt("allowNotifyStartHour");
    }

    public int getAllowNotifyEndHour() {
        return root.optInt("allowNotifyEndHour");
    }

    public String getServerDate() {
        return root.optString("serverDate");
    }

    /**
     * A missing key reads as false, here and in isNoticeEnabled.
     */
    public boolean getQuickLaunchSetting() {
        return root.optBoolean("quickLaunch");
    }

    public boolean isNoticeEnabled() {
        return root.optBoolean("notice");
    }

    /**
     * Never null: the constructor builds it even when the reply has no info object, and the same
     * holds for the other three nested getters.
     */
    public InitInfo getInfo() {
        return info;
    }

    public BusinessInfo getBusiness() {
        return business;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public ConsultationInfo getConsultation() {
        return consultation;
    }

    /** The web store, collection store and purchase pages, each with its test-bed twin. */
    public static final class InitInfo {
        public final String webStoreUrl;
        public final String webStoreTestbedUrl;
        public final String collectionStoreUrl;
        public final String collectionStoreTestbedUrl;
        public final String iapUrl;
        public final String iapTestbedUrl;

        public InitInfo(JSONObject json) {
            // A null sub-object is swapped for an empty one so every URL field ends up as an empty
            // string, not null.
            JSONObject o = json == null ? new JSONObject() : json;
            webStoreUrl = o.optString("webStoreUrl");
            webStoreTestbedUrl = o.optString("webStoreTestbedUrl");
            collectionStoreUrl = o.optString("collectionStoreUrl");
            collectionStoreTestbedUrl = o.optString("collectionStoreTestbedUrl");
            iapUrl = o.optString("iapUrl");
            iapTestbedUrl = o.optString("iapTestbedUrl");
        }
    }

    /** The business contact page. */
    public static final class BusinessInfo {
        public final String contactUrl;

        /**
         * With no business object the contact URL is empty, not null.
         */
        BusinessInfo(JSONObject json) {
            contactUrl = json == null ? "" : json.optString("contactUrl");
        }
    }

    /** The upgrade prompt: whether a new version exists or is required, and its texts. */
    public static final class UpgradeInfo {
        public final boolean hasNewVersion;
        public final boolean forceUpdate;
        public final String title;
        public final String description;
        public final String buttonText;

        UpgradeInfo(JSONObject json) {
            // With no upgradeInfo object both flags read as false and each text is empty.
            JSONObject o = json == null ? new JSONObject() : json;
            hasNewVersion = o.optBoolean("hasNewVersion");
            forceUpdate = o.optBoolean("forceUpdate");
            title = o.optString("title");
            description = o.optString("description");
            buttonText = o.optString("buttonText");
        }
    }

    /** The consultation service's start date, in {@code ConsultationModeUnit.dateFormat}. */
    public static final class ConsultationInfo {
        public final String startDate;

        /**
         * An absent consultation object gives an empty start date, so callers can test for
         * emptiness instead of null.
         */
        ConsultationInfo(JSONObject json) {
            startDate = json == null ? "" : json.optString("startDate");
        }
    }
}
