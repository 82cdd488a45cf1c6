/*
 * Builds JavaScript call strings for the consultation web page. Every public factory pairs a fixed
 * page function name with its arguments in a ScriptCall, whose toScriptString yields a URL of the
 * form javascript:name(arg1,arg2). JsArguments turns each argument into a JS literal: Boolean and
 * Integer stay bare, and everything else is quoted and escaped so page text cannot end the literal
 * early. The objects share no state, and the call string is rebuilt from the stored values each
 * time toScriptString is called.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import com.torletro.beautycircle.utility.js.JsBridge;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

/**
 * 提供和 JavaScript 溝通的 script call
 */
public final class ConsultationJsCalls {
    public static JsBridge.Script createShowQrCodeCall(String qrCodeUrl, String qrRefreshMode) {
        return new ScriptCall("showQRCode", new JsArguments(qrCodeUrl, qrRefreshMode));
    }

    public static JsBridge.Script createSetSomeThingCall(String bubbleInfo, String layoutType) {
        return new ScriptCall("setSomeThing", new JsArguments(bubbleInfo, layoutType));
    }

    public static JsBridge.Script createSetConsultantCall(String targetId, String consultantName) {
        return new ScriptCall("setConsultant", new JsArguments(targetId, consultantName));
    }

    public static JsBridge.Script createSetImageCall(String layoutType, String image) {
        return new ScriptCall("setImage", new JsArguments(layoutType, image));
    }

    public static JsBridge.Script createSetAllCollageCall(String bubbleInfo, String resultPath) {
        return new ScriptCall("setAllCollage", new JsArguments(bubbleInfo, resultPath));
    }

    public static JsBridge.Script createSetAllCollageOnlineCall(String bubbleInfo, String resultPath) {
        return new ScriptCall("setAllCollageOnline", new JsArguments(bubbleInfo, resultPath));
    }

    public static JsBridge.Script createSetAllCollageOnlineFailureCall() {
        // An empty JsArguments yields empty parentheses, e.g.
        // javascript:setAllCollageOnlineFailure().
        return new ScriptCall("setAllCollageOnlineFailure", new JsArguments());
    }

    public static JsBridge.Script createRefreshQrCodeCall(String qrCodeUrl, String switchToQrPageMode) {
        // Produces the same showQRCode call as createShowQrCodeCall, differing only in which value
        // the caller passes second.
        return new ScriptCall("showQRCode", new JsArguments(qrCodeUrl, switchToQrPageMode));
    }

    public static JsBridge.Script createStopGenerateQrCodeCall(String param) {
        return new ScriptCall("stopGenerateQRCode", new JsArguments(param));
    }

    public static JsBridge.Script createIsEuCall(String brandId, boolean isEu) {
        // The boolean stays a bare literal: ("b1", true) gives javascript:isEU('b1',true).
        return new ScriptCall("isEU", new JsArguments(brandId, isEu));
    }

    public static JsBridge.Script createShowFreeDialogCall(String extra) {
        return new ScriptCall("showFreeDialog", new JsArguments(extra));
    }

    public static JsBridge.Script createSetIbonQrCodeCall(String eventPrefix, String extra) {
        return new ScriptCall("setIbonQRCode", new JsArguments(eventPrefix, extra));
    }

    public static JsBridge.Script createCloseDialogCall() {
        return new ScriptCall("closeDialog", new JsArguments());
    }

    public static JsBridge.Script createSetLookDetailCall(String lookDetail) {
        return new ScriptCall("setLookDetail", new JsArguments(lookDetail));
    }

    public static JsBridge.Script createSetLookDetailOnlineCall(String lookDetail) {
        return new ScriptCall("setLookDetailOnline", new JsArguments(lookDetail));
    }

    public static JsBridge.Script createSetLookDetailOnlineFailureCall() {
        return new ScriptCall("setLookDetailOnlineFailure", new JsArguments());
    }

    public static JsBridge.Script createSetProductInfoCall(String productInfo, int productGroupIndex) {
        // productGroupIndex is boxed to Integer and written unquoted, e.g. ("p", 2) gives
        // javascript:setProductInfo('p',2).
        return new ScriptCall("setProductInfo", new JsArguments(productInfo, productGroupIndex));
    }

    public static JsBridge.Script createSetAiRecommendSettingCall(String recommendSetting, String cls, String productGroup, String price, String extra, int productGroupIndex) {
        return new ScriptCall("setAIRecommendSetting", new JsArguments(recommendSetting, cls, productGroup, price, extra, productGroupIndex));
    }

    public static JsBridge.Script createShowWebPageQrCodeCall(String label, String olpsId, String qrCode, int currentGroupIndex) {
        return new ScriptCall("showWebPageQRCode", new JsArguments(label, olpsId, qrCode, currentGroupIndex));
    }

    public static JsBridge.Script createReturnToQrCodeCall() {
        return new ScriptCall("returnToQRCode", new JsArguments());
    }

    public static JsBridge.Script createSetEventPrefixCall(String eventPrefix) {
        return new ScriptCall("setEventPrefix", new JsArguments(eventPrefix));
    }

    public static JsBridge.Script createSetEnvCall(String server) {
        return new ScriptCall("setEnv", new JsArguments(server));
    }

    public static JsBridge.Script createShowPrPageBtnCall(String server) {
        return new ScriptCall("showPRpageBtn", new JsArguments(server));
    }

    /** Hands the page this device's id. */
    public static JsBridge.Script createSetUniqueIdCall(String uniqueId) {
        return new ScriptCall("setUniqueId", new JsArguments(uniqueId));
    }

    /** Tells the page the uploaded collage's URL and this device's id. */
    public static JsBridge.Script createIbonUploadCall(String uploadUrl, String uniqueId) {
        return new ScriptCall("ibonUpload", new JsArguments(uploadUrl, uniqueId));
    }

    public static JsBridge.Script createSetVirtualTryOnTypeCall(String server) {
        return new ScriptCall("setVirtualTryOnType", new JsArguments(server));
    }

    /**
     * Pairs one page function name with its arguments; both must be non-null at construction, so a
     * missing piece fails when the factory runs rather than when the script is used.
     */
    private static final class ScriptCall implements JsBridge.Script {
        private final String functionName;
        private final JsArguments arguments;

        private ScriptCall(String functionName, JsArguments arguments) {
            this.functionName = Objects.requireNonNull(functionName);
            this.arguments = Objects.requireNonNull(arguments);
        }

        @Override
        public String toScriptString() {
            // No spaces and no trailing semicolon are added, and the argument part may be empty.
            return "javascript:" + functionName + "(" + arguments.toJsString() + ")";
        }
    }

    /**
     * String 參數表示為要換成 JavaScript 時，會用單引號 (') 括起來
     */
    public static class JsArguments {
        /**
         * Immutable list of the arguments in call order.
         */
        private final List<Object> values;

        public JsArguments(Object... arguments) {
            // ImmutableList.copyOf rejects null elements with a NullPointerException, so every
            // argument must be non-null, and passing a null String to any factory fails here.
            values = ImmutableList.copyOf(arguments);
        }

        private String toJsString() {
            // Lists.transform is a lazy view, so each argument is formatted while the join runs,
            // and Joiner puts a bare comma between them.
            return Joiner.on(",").join(Lists.transform(values, new Function() {
                @Override
                public Object apply(Object o) {
                    return formatArgument(o);
                }

                public String formatArgument(Object obj) {
                    // Only Boolean and Integer are written bare; any other type, including Long or
                    // Double, falls to the string branch and is quoted, so 3L becomes '3'.
                    if (obj instanceof Boolean) {
                        return String.valueOf((Boolean) obj);
                    } else if (obj instanceof Integer) {
                        return String.valueOf((Integer) obj);
                    } else {
                        // 當作是 String，回傳的結果會被單引號 (') 括起來
                        return '\'' + escapeJsString(String.valueOf(obj)) + '\'';
                    }
                }
            }));
        }

        private static String escapeJsString(String value) {
            // The extra 16 chars leave room for escapes, so short inputs rarely make the builder
            // grow.
            final StringBuilder sb = new StringBuilder(value.length() + 16);
            for (int i = 0; i < value.length(); i++) {
                final char c = value.charAt(i);
                switch (c) {
                    // Backslash is doubled so an input backslash cannot combine with the next
                    // character into an escape. Both quote kinds are escaped so the value cannot
                    // close the single-quoted literal.
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '%':
                    case '<':
                    case '>':
                    case '&':
                    case '\u2028':
                    case '\u2029':
                        sb.append(String.format("\\u%04x", (int) c));
                        break;
                    default:
                        if (c < 0x20 || c == 0x7f) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                        break;
                }
            }
            return sb.toString();
        }
    }
}
