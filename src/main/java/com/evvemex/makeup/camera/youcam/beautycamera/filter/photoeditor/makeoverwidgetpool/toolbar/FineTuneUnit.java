/*
 * Gives the fine-tune toolbar a work unit that reads the current image's state from the
 * StatusManager singleton and saves a rebuilt copy of it through that image's provider. Reads and
 * writes both use StatusManager's current image id, so they act on whichever image is current at
 * the time of the call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BaseDirtyWorkUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;

public final class FineTuneUnit extends BaseDirtyWorkUnit {
    /**
     * Package-private, so only classes in this toolbar package can create one; the host fragment
     * is passed straight to the base class.
     */
    FineTuneUnit(EditViewActivity.BaseEditFragment host) {
        super(host);
    }

    @Override
    protected ImageStateInfo getCurrentState() {
        // The image id is looked up again on every call, so the returned state follows any change
        // of the current image.
        return StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getCurrentImageId());
    }

    // Stores a copy of the given state, marked as a fine-tune step.
    @Override
    protected boolean saveState(PhotoSession session, ImageStateInfo stateInfo) {
        // The provider is chosen by the current image id, not by stateInfo.imageId, although the
        // copy keeps stateInfo's own image id field.
        long imageId = StatusManager.getInstance().getCurrentImageId();
        // All fields are copied across except the type, which becomes FINE_TUNE. The tab type
        // passed is NONE, and the provider's boolean result is returned as is.
        return StatusManager.getInstance().getOrCreateProvider(imageId).saveState(ImageStateInfo.newBuilder().setImageId(stateInfo.imageId).setImageWidth(stateInfo.imageWidth).setImageHeight(stateInfo.imageHeight).setOrientation(stateInfo.orientation).setPrimaryItems(stateInfo.getPrimaryItems()).setSecondaryItems(stateInfo.getSecondaryItems()).setVenusPrimary(stateInfo.getVenusPrimary()).setVenusSecondary(stateInfo.getVenusSecondary()).setSelectedIndex(stateInfo.selectedIndex).setImagePath(stateInfo.getImagePath()).setEditCenterData(stateInfo.getEditCenterData()).setLabel(stateInfo.getLabel()).setType(ImageStateInfo.Type.FINE_TUNE).setFromCache(stateInfo.isFromCache()).build(), session, FineTuneToolBar.FineTuneTabType.NONE);
    }

    @Override
    protected BeautyMode getBeautyMode() {
        // No particular beauty mode is tied to fine-tune edits.
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean shouldSaveAsLook() {
        // Tells the base class to save the result as a look.
        return true;
    }
}
