/*
 * Sends the YMK_Photo_Detail event through a builder that holds a mail and url pair. The event
 * constructor starts from createBaseParams, adds both strings, then copies every guid entry from
 * the current beautifier edit data before merging.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.Map;

public final class PhotoDetail extends CLFlurryEvent {

    @Override
    boolean skipsInitialSource() {
        return true;
    }

    public static final class PhotoDetailBuilder {
        private final String mail;
        private final String url;

        public PhotoDetailBuilder(String mail, String url) {
            this.mail = mail;
            this.url = url;
        }

        public void send() {
            (new PhotoDetail(this)).send();
        }
    }
    private PhotoDetail(PhotoDetailBuilder builder) {
        super("YMK_Photo_Detail", "1");


        Map<String,String> params = createBaseParams();
        params.put("mail", builder.mail);
        params.put("url", builder.url);
        // Runs after mail and url are put, so any guid key equal to either one replaces it.
        putItemGuids(params);
        mergeParams(params);
    }

    private static void putItemGuids(Map<String,String> params) {
        // BeautifierSession.getEditData must return non-null here, or constructing the event
        // throws NullPointerException.
        final DataEditCenter dataEditCenter = BeautifierSession.getEditData();
        Map<String, String> guidMap = dataEditCenter.getGuidMap(dataEditCenter.getEditData(), "_item_guid");
        params.putAll(guidMap);
    }

}
