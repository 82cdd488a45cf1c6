/*
 * Model tree for an ads reply: a status and a list of results. Each result names one ad unit by id
 * and lists items, each with a source, a source id and two integer limits. The outer class adds no
 * fields of its own.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends BaseResponse {

    public static class Ads extends Model {

        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public AdUnit adUnit;

            public static class AdUnit extends Model {
                public String adUnitID;

            }

            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnitItem extends Model {
                public String adSource;
                public String adSourceId;
                public int showInTimes;
                public int showMaxTimesPerDay;

            }

        }

    }
}
