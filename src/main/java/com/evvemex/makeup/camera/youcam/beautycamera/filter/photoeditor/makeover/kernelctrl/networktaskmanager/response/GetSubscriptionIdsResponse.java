/*
 * Model for a subscription ids reply: a status string and a list of id strings.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetSubscriptionIdsResponse extends Model {

    public String status;

    public ArrayList<String> result;
}
