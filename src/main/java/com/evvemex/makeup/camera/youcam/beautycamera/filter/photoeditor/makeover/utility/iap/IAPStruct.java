/*
 * Defines the data shapes used in the in-app purchase and store flow. These cover item responses
 * with metadata, app and init settings, purchase, restore and state payloads, and request wrappers
 * that pair an eid with a payload. Every type extends Model and exposes public fields. Several
 * constructors replace null or empty strings with "", so those fields start out non-null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {

    public static final class TrialDay extends Model {
        public Integer trialDay;

        public Integer getTrialDayOrDefault() {
            // A missing trialDay reads as 0 days.
            return trialDay == null ? 0 : trialDay;
        }
    }

    public static final class FreeTryResponse extends Model {
        public String itemGUID;
        public String eid;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    public static final class UseItemResponse extends Model {
        public String guid;
        public String type;
        public String eid;
        public IAPWebStoreHelper.SubItemInfo subItem;
    }

    public static final class DownloadItemResponse extends Model {
        public String eid;
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    public static final class PayloadAppInfo extends Model {
        public AppInfo appInfo;
        /**
         * Pairs the device and app description with the init settings in one payload.
         */
        public InitObject initObj;
    }

    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;

        public PayloadDownload(String guid, String status) {
            // A null or empty guid or status is stored as "", so both fields start out non-null.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class AppInfo extends Model {
        public String appversion;
        public String platform;
        public String product;
        public String version;
        public String versiontype;
        public String buildType;
        public String lang;
        public String country;
        public String timezone;
        public boolean videoRecord;
        public String phoneid;
        public String vendor;
        public String model;
        public int osversion;
        public String sr;
        public String resolution;
        public boolean iap;
        public boolean hd;
        public String subscribeVer;
        public String umaId;
        public String hwid;
        public String templateVer;
        public String adUnitContetVer;
    }

    public static final class InitObject extends Model {
        public String status;
        public String testbeddomain;
        public String productiondomain;
        public String countryCode;
        public int adHours;
        public int pollMins;
        public String appVersion;
        public String sendFeedback;
        public String feedbackdomain;
        public String feedbacktestbeddomain;
        public String adDomain;
        public String adTestbedDomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String amazonCDNDomain;
        public String heServerDomain;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
    }

    public static final class IapPurchase extends Model {
        public String pid;
        public String status;

        /**
         * The no-argument constructor leaves pid and status null until the fields are set.
         */
        public IapPurchase() {
        }

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class PayloadIapRestore extends Model {
        public ArrayList<IapItem> pids;
        public PayloadIapState iapState;

        public PayloadIapRestore() {
        }

        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        /**
         * Holds the restored pid list. The constructor takes purchase, pids and state in that
         * order, while the fields are declared as restore, purchase and state.
         */
        public PidList restore;
        public IapPurchase purchase;
        public PayloadIapState iapState;

        public PayloadIapPurchase() {
        }

        public PayloadIapPurchase(IapPurchase purchase, PidList pids, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = pids;
            this.purchase = purchase;
        }
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;

        /**
         * Starts with an empty list, whereas the other constructor stores the given list as is,
         * null included.
         */
        public PidList() {
            pids = new ArrayList<>();
        }

        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }
    }

    public static final class PayloadIapState extends Model {
        public boolean subscribed;
        public boolean pro;

        /**
         * This is the only constructor, so every instance is built with both flags given
         * explicitly.
         */
        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class IapItem extends Model {
        public String pid;

        public IapItem() {
        }

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        public PayloadDeeplinkPreviewInfo payload;
    }

    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        /**
         * Package-private, so only this package builds it. An empty or null title becomes "",
         * while itemSize and selectedIndex are stored unchecked.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public boolean purchase;
        public String price;
        public String amount;

        /**
         * The purchased argument lands in the field named purchase. Price and amount are kept as
         * the given strings, null included.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchased) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = purchased;
        }
    }

    public static final class PayloadItemInfo extends Model {

        public String guid;
        public boolean purchase;
        public String download;

        /**
         * The status argument is stored in the download field, and a null or empty guid or status
         * becomes "".
         */
        public PayloadItemInfo(String guid, String status, boolean purchased) {
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(status) ? "" : status;
            purchase = purchased;
        }
    }

    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * Typed as Model, so any payload type in this file can be sent under one eid.
         */
        public Model payload;
    }

    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        /**
         * The guid argument is stored in the type field and version in ver.
         */
        public TemplateVerList(String guid, float version) {
            this.type = guid;
            this.ver = version;
        }
    }
}
