/*
 * Builds a send-message request and a converter for its reply. The provider lambda captures
 * sender, receivers, subject and text and calls createRequest on each get(). The receiver
 * collection is therefore read and joined at that time, not when urlProvider is called. The reply
 * is parsed with the plain JsonFactory into an untyped Object, so callers get no typed fields.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IdListUtils;
import com.google.gson.reflect.TypeToken;
import com.pf.common.json.JsonFactory;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlParser;

import java.util.Collection;

public final class MessageRequests {
    public static UrlProvider urlProvider(String sender, Collection<String> receiverGuids, String subject, String text) {
        return () -> createRequest(sender, receiverGuids, subject, text);
    }

    private static UrlParser createRequest(String sender, Collection<String> receiverGuids, String subject, String text) {
        UrlParser urlParser = new UrlParser(YMKNetworkAPI.getSendMessageUrl());
        urlParser.addParameter("sender", sender);
        // All receiver ids go into one parameter, as the single string that IdListUtils.join makes
        // of them.
        urlParser.addParameter("receviers", IdListUtils.join(receiverGuids));
        urlParser.addParameter("subject", subject);
        urlParser.addParameter("text", text);
        return urlParser;
    }

    public static ResponseConverter<Object> responseConverter() {
        TypeToken<Object> type = new TypeToken<Object>() {};
        return new ResponseConverter.JsonConverter<>(JsonFactory.INSTANCE, type);
    }
}
