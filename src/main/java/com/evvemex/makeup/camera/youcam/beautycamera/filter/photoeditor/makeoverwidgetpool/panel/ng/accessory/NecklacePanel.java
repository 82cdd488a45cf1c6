/*
 * Necklace accessory panel: it maps each AccessoryPanel hook onto the NECKLACE record of the
 * panel's DataEditCenter and onto static LiveMakeupBasePanel necklace calls. Choosing a SKU or the
 * default edit stores a NecklaceDataEdit state. applyFeatures and reapplyStyle then send that
 * center and the session to the live view. Missing NECKLACE records make the style-name and mask
 * getters return null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.AccessoryAttribute;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

public class NecklacePanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.NECKLACE;
    }

    @Override
    protected void applyFeatures() {
        // The necklace is applied before the static reapplyStyle call and before its enabled state
        // is read. Both the update and the applied marker are skipped when there is no NECKLACE
        // record.
        LiveMakeupBasePanel.applyNecklace(getEditCenter(), getSession());
        LiveMakeupBasePanel.reapplyStyle();
        if (getEditCenter().getRecord(BeautyMode.NECKLACE) != null) {
            boolean isEnabled = getEditCenter().getRecord(BeautyMode.NECKLACE).isEnabled();
            // updateNecklace receives only the enabled flag, not the style name.
            LiveMakeupBasePanel.updateNecklace(isEnabled);
            LiveMakeupBasePanel.setApplied(true);
        }
    }

    @Override
    protected String getStyleName() {
        // Returns null without a record, and otherwise returns the item id, which may be the empty
        // string set by createEditCenter.
        return getEditCenter().getRecord(BeautyMode.NECKLACE) == null ? null : getEditCenter().getRecord(BeautyMode.NECKLACE).getItemId();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        // Returns null without a record, and otherwise returns the record's stored mask.
        return getEditCenter().getRecord(BeautyMode.NECKLACE) == null ? null : getEditCenter().getRecord(BeautyMode.NECKLACE).getMask();
    }

    @Override
    protected void setupDownloadIntent(Intent intent) {
        // If getActivity() is null, the intent gets no target class or extras from this method.
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // All three category extras refer to NECKLACE, and the hide-top-new-tab flag is set to
            // true.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.NECKLACE));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_necklace));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyStyle(String searchText) {
        // Without necklace data in VenusHelper, a null drawing is set and no texture is fetched
        // from AccessoryDrawingCtrl.
        LiveMakeupBasePanel.setNecklaceDrawing(VenusHelper.getInstance().getNecklaceData() == null ? null : AccessoryDrawingCtrl.get(getBeautyMode()).getTexture());
        // A null or zero-length search text hides the accessory drawing control.
        if (TextUtils.isEmpty(searchText)) {
            AccessoryDrawingCtrl.hide();
        }
    }

    @Override
    protected void applyDefaultEdit() {
        // Replaces the NECKLACE state in the edit center with the edit supplied by
        // LiveMakeupBasePanel.
        DataEditCenter.NecklaceDataEdit necklaceEdit = LiveMakeupBasePanel.getNecklaceEdit();
        getEditCenter().setState(necklaceEdit);
    }

    @Override
    void applySku(SkuMetadata metadata) {
        // A new AccessoryAttribute is created for every SKU, so no attribute object is reused
        // between states.
        AccessoryAttribute jniObject = new AccessoryAttribute();
        getEditCenter().setState(new DataEditCenter.NecklaceDataEdit(metadata, "", jniObject, false));
    }

    @Override
    void logEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Necklace).send();
    }

    @Override
    Stylist.AccessorySetting getStylistSetting() {
        return Stylist.getInstance().necklace;
    }

    @Override
    DataEditCenter createEditCenter() {
        // The new center is built from the current one. When the current center has a NECKLACE
        // record, the copy's record must also exist, since its item id is set to "".
        DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
        if (getEditState() != null) {
            dataEditCenter.getRecord(BeautyMode.NECKLACE).setItemId("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.DataEditState getEditState() {
        // A null result here tells createEditCenter not to touch the new center's item id.
        return getEditCenter().getRecord(BeautyMode.NECKLACE);
    }

    @Override
    protected void setFeatureEnabled(boolean enabled) {
        // Toggles only the live necklace and leaves the edit record unchanged.
        LiveMakeupBasePanel.toggleNecklace(enabled);
    }

    @Override
    void reapplyStyle() {
        // Re-sends the center and session only. It does not refresh the enabled state, call the
        // static reapplyStyle, or mark the panel applied.
        LiveMakeupBasePanel.applyNecklace(getEditCenter(), getSession());
    }
}
