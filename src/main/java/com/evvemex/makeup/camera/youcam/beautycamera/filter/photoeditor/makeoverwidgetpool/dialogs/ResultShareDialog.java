package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;

/**
 * The share dialog of the result page (after a camera shot is made up): the common share list,
 * with the look it was made with and whether it runs for a campaign or a shared event, kept in its
 * arguments so they survive a re-creation.
 */
public class ResultShareDialog extends ShareDialog {
    private ViewSession savedSession = ViewSession.NO_OP;

    private Bundle args() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    public void setCampaignMode(boolean campaignMode) {
        args().putBoolean("IS_CAMPAIGN_MODE", campaignMode);
    }

    public void setTemplateGuid(String guid) {
        args().putString("TEMPLATE_GUID", guid);
    }

    public void setEventMode(boolean eventMode) {
        args().putBoolean("IS_EVENT_MODE", eventMode);
    }

    /** The saved-image view session shown with this dialog; it is closed with the dialog. */
    public void setSavedSession(ViewSession session) {
        savedSession = session;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        savedSession.close();
    }
}
