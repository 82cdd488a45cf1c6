/*
 * When notices are enabled on the network side, reveals the notice text view and inflates its stub
 * on first use; otherwise the constructor does nothing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextUnit {

    public NoticeTextUnit(Activity activity) {
        if (YMKNetworkAPI.isNoticeEnabled()) {
            View viewStub = activity.findViewById(R.id.notice_text);
            // The id still points to a ViewStub only before the first inflation, so later
            // constructions reuse the already inflated view.
            if (viewStub instanceof ViewStub)
                viewStub = ((ViewStub) viewStub).inflate();
            viewStub.setVisibility(View.VISIBLE);
        }
    }
}
