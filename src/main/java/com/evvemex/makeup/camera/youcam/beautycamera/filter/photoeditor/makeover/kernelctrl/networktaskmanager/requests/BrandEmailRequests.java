/*
 * Describes a request asking the server to email a photo for a brand, and returns the reply as
 * plain text. Callers fill a BrandEmailParamsBuilder, which needs email, brand id and photo URL up
 * front and takes the receive flag, SKU array and mail server through setters. build() then copies
 * the fields into a BrandEmailParams. createRequest reads that object when the builder's get()
 * runs and adds each optional field only when it holds a value.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlParser;

import java.util.Objects;

import org.json.JSONArray;

/**
 * API for brand to send a photo by email
 */
public final class BrandEmailRequests {

    /**
     * Snapshot of the builder's fields. skus holds the same JSONArray reference the builder had,
     * so later changes to that array show up here.
     */
    public static final class BrandEmailParams {
        public final String email;
        public final String brandId;
        public final String photoUrl;
        public final String userName;
        public final String type;
        public final boolean receiveFlag;
        final JSONArray skus;
        public final String smtpServer;

        private BrandEmailParams(BrandEmailParamsBuilder builder) {
            this.email = builder.email;
            this.brandId = builder.brandId;
            this.photoUrl = builder.photoUrl;
            this.userName = builder.userName;
            this.type = builder.type;
            this.receiveFlag = builder.receiveFlag;
            this.skus = builder.skus;
            this.smtpServer = builder.smtpServer;
        }
    }
    public static final class BrandEmailParamsBuilder {
        private final String email;
        private String userName;
        private final String brandId;
        private final String photoUrl;
        private String type;
        /**
         * Stays false unless setReceiveFlag is called.
         */
        private boolean receiveFlag;
        private JSONArray skus;
        private String smtpServer;

        /**
         * A null email, brand id or photo URL fails here with NullPointerException, before any
         * request exists.
         */
        public BrandEmailParamsBuilder(String email, String brandId, String photoUrl) {
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoUrl = Objects.requireNonNull(photoUrl);
        }

        public BrandEmailParamsBuilder setReceiveFlag(boolean receiveFlag) {
            this.receiveFlag = receiveFlag;
            return this;
        }

        public BrandEmailParamsBuilder setSkus(JSONArray skus) {
            this.skus = skus;
            return this;
        }

        public BrandEmailParamsBuilder setSmtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        public BrandEmailParams build() {
            return new BrandEmailParams(this);
        }
    }

    static RequestBuilder createRequest(final BrandEmailParams params) {
        return new RequestBuilder() {
            @Override
            public UrlParser get() {
                UrlParser urlParser = new UrlParser(YMKNetworkAPI.getBrandEmailUrl());
                YMKNetworkAPI.addCommonParameters(urlParser);
                urlParser.addParameter("brandId", params.brandId);
                urlParser.addParameter("email", params.email);
                urlParser.addParameter("photoURL", params.photoUrl);
                if (!TextUtils.isEmpty(params.userName)) {
                    urlParser.addParameter("userName", params.userName);
                }
                // receiveFlag is sent on every request, false by default, unlike the optional
                // fields around it.
                urlParser.addParameter("receiveFlag", Boolean.valueOf(params.receiveFlag));
                if (!TextUtils.isEmpty(params.type)) {
                    urlParser.addParameter("type", params.type);
                }
                // A null or empty SKU array is omitted; otherwise the JSONArray itself is passed
                // as the value.
                if (params.skus != null && params.skus.length() > 0) {
                    urlParser.addParameter("skus", params.skus);
                }
                if (!TextUtils.isEmpty(params.smtpServer)) {
                    urlParser.addParameter("smtpServer", params.smtpServer);
                }
                return urlParser;
            }
        };
    }

    /**
     * Hands back the raw reply body without parsing.
     */
    static ResponseConverter<String> stringResponse() {
        return new ResponseConverter.StringConverter();
    }
}
