/*
 * Lays out one diary record in a vertical column: the photo at originalUrl loaded by Glide, the
 * score chosen by the caller as text, and a delete button. Pressing delete flags the record and
 * saves it through SkinCareDaily.saveRecord, then closes the dialog, so a caller reading isChanged
 * after dismissal knows whether to reload.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;

/**
 * Full-screen preview of a skin diary photo with the score chosen in the diary. Deleting the
 * record marks it deleted in the diary store; isChanged then tells the diary to reload.
 */
public class DiaryPreviewDialog extends Dialog {
    private final SkinCareDaily.SkinRecord record;
    /**
     * Starts false and is only ever set to true, by deleteRecord.
     */
    private boolean changed;

    public DiaryPreviewDialog(Activity activity, SkinCareDaily.SkinRecord record,
                              SkinCareDaily.OnRecordsUpdateListener listener, SkinCareDaily.Score score) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.record = record;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView photo = new ImageView(activity);
        Glide.with(activity).load(record.originalUrl).into(photo);
        // Height 0 with weight 1 lets the photo take all height left over by the score text and
        // button.
        root.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView scoreText = new TextView(activity);
        scoreText.setText(String.valueOf(scoreOf(record, score)));
        root.addView(scoreText);
        Button delete = new Button(activity);
        delete.setText(R.string.dialog_Delete);
        delete.setOnClickListener(v -> deleteRecord());
        root.addView(delete);
        setContentView(root);
    }

    /**
     * SPOT, WRINKLE, TEXTURE and DARK_CIRCLE pick their own field; any other score, such as ALL,
     * shows totalScore.
     */
    private static int scoreOf(SkinCareDaily.SkinRecord record, SkinCareDaily.Score score) {
        switch (score) {
            case SPOT:
                return record.spot;
            case WRINKLE:
                return record.wrinkle;
            case TEXTURE:
                return record.texture;
            case DARK_CIRCLE:
                return record.darkCircle;
            default:
                return record.totalScore;
        }
    }

    /**
     * The record stays in the store, flagged, rather than being removed; changed is set before
     * dismiss so dismiss listeners already see it.
     */
    private void deleteRecord() {
        record.isDeleted = true;
        SkinCareDaily.saveRecord(record);
        changed = true;
        dismiss();
    }

    /** True once the previewed record was deleted. */
    public boolean isChanged() {
        return changed;
    }
}
