/*
 * Shows a tip bubble placed from an anchor point in window coordinates. The bubble is shifted
 * vertically and its indicator horizontally from the anchor, and tapping the background dismisses
 * it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.ColorUtils;

import w.dialogs.BaseDialog;

public class AcneGeaTipBubbleDialog extends BaseDialog {

    /**
     * In AcneDetailDialog these are the tip view's centre x and top y.
     */
    private final int anchorX;
    private final int anchorY;
    /**
     * Both sizes are resolved to pixels from dimension resources when the dialog is constructed.
     */
    private final int bubbleWidth = ColorUtils.getDimensionPixelSize(R.dimen.t128dp);
    private final int indicatorWidth = ColorUtils.getDimensionPixelSize(R.dimen.t39dp);

    private View tipBubble;
    private View tipIndicator;
    private View tipBubbleBackground;

    /**
     * constructor
     *
     * @param activity parent
     * @param anchorX  showing x point
     * @param anchorY  showing y point
     */
    public AcneGeaTipBubbleDialog(Activity activity, int anchorX, int anchorY) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);

        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipBubble = findViewById(R.id.tipBubble);
        // Offsets the bubble by the anchor y minus bubbleWidth. For example, an anchor y of 600
        // with a bubbleWidth of 384 px gives 216.
        tipBubble.setTranslationY(anchorY - bubbleWidth);
        tipIndicator = findViewById(R.id.tipBubbleIndicator);
        // Offsets the indicator by the anchor x minus indicatorWidth. For example, 120 minus 117
        // px gives 3.
        tipIndicator.setTranslationX(anchorX - indicatorWidth);
        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        // The background covers the dialog, so tapping anywhere on it closes the bubble.
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
