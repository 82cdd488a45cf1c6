/*
 * Holds a message and a list of GUIDs, which default to an empty string and an empty list.
 * getGuids hands out the GUIDs as a read-only view, or an empty list when the field is null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class GuidsResponse extends BaseResult {

    private final String message;
    private final List<String> guids;

    public GuidsResponse() {
        message = "";
        guids = Collections.emptyList();
    }

    public List<String> getGuids() {
        return guids != null ? Collections.unmodifiableList(guids) : Collections.<String>emptyList();
    }
}
