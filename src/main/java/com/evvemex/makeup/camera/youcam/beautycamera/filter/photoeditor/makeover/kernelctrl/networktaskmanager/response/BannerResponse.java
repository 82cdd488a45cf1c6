/*
 * Holds the banner groups of a reply as one list that starts empty; getBannerGroups returns it
 * without copying or wrapping.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class BannerResponse extends BaseResult {

    private final List<BannerGroup> result = Collections.emptyList();

    public List<BannerGroup> getBannerGroups() {
        return result;
    }
}
