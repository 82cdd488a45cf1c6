/*
 * Parses a brand activation reply and turns a failed status into user-facing text. The constructor
 * lets BaseResponse parse the body, then maps its json into a Response holding the expiry time and
 * an address. getErrorMessage is static: it takes the status, expiry and address as arguments and
 * picks a localized string for each status.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;
import com.pf.common.utility.LocaleUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

public class BrandActivationResponse extends BaseResponse {

    private Response result;

    public BrandActivationResponse(String body) throws IOException, JSONException {
        super(body);
        // The mapping happens whatever the status is; this constructor has no OK check.
        this.result = Model.fromJson(Response.class, json);
    }

    public long getExpiredDate() {
        return result.expiredDate;
    }

    /** The address the server saw, shown with a not-allowed refusal. */
    public String getMessage() {
        return result.ip;
    }

    public static class Response extends Model {
        public long expiredDate;
        public String ip;
    }

    public static String getErrorMessage(YMKNetworkAPI.ResponseStatus status, long expiredDate, String ip) {
        switch (status) {
            case NOTFOUND:
                return Globals.getInstance().getString(R.string.consultation_error_not_found);
            case EXPIRED:
                // expiredDate is treated as epoch milliseconds and formatted in the default time
                // zone. For example, 0 in a UTC zone gives 1970/01/01 00:00:00, which is then
                // placed into the expired template.
                String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", LocaleUtils.getLocale()).format(expiredDate);
                return String.format(Globals.getInstance().getString(R.string.consultation_error_expired), date);
            case EXCEEDLIMITATION:
                return Globals.getInstance().getString(R.string.consultation_error_exceed_limitation);
            case NOTALLOWED:
                return Globals.getInstance().getString(R.string.consultation_error_not_allowed) + "\n" + ip;
            // Any status not listed above yields an empty string.
            default:
                return "";
        }
    }
}
