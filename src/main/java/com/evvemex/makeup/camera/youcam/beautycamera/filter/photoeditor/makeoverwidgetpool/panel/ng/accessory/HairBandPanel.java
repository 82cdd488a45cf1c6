/*
 * Hair band accessory panel: it fills in the AccessoryPanel hooks by reading and writing the
 * HAIR_BAND record of the panel's DataEditCenter and forwarding it to static LiveMakeupBasePanel
 * calls. Choosing a SKU or the default edit stores a HairBandDataEdit state in the center.
 * applyFeatures and reapplyStyle then push that center, with the session, to the live view. The
 * style-name and mask getters return null whenever the center holds no HAIR_BAND record, so
 * callers must handle that case.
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

public class HairBandPanel extends AccessoryPanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    protected void applyFeatures() {
        // The center and session are pushed first. The enabled flag and applied marker below are
        // set only when a HAIR_BAND record exists, so a center without one gets no further update.
        LiveMakeupBasePanel.applyHairBand(getEditCenter(), getSession());
        LiveMakeupBasePanel.getMask();
        if (getEditCenter().getRecord(BeautyMode.HAIR_BAND) != null) {
            boolean isEnabled = getEditCenter().getRecord(BeautyMode.HAIR_BAND).isEnabled();
            LiveMakeupBasePanel.updateHairBand(getStyleName(), isEnabled);
            LiveMakeupBasePanel.setApplied(true);
        }
    }

    @Override
    protected String getStyleName() {
        // Yields the record's item id, which createEditCenter may have blanked to an empty string;
        // null means there is no HAIR_BAND record at all.
        return getEditCenter().getRecord(BeautyMode.HAIR_BAND) == null ? null : getEditCenter().getRecord(BeautyMode.HAIR_BAND).getItemId();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        // The mask comes straight from the record, and is null when the record is absent.
        return getEditCenter().getRecord(BeautyMode.HAIR_BAND) == null ? null : getEditCenter().getRecord(BeautyMode.HAIR_BAND).getMask();
    }

    @Override
    protected void setupDownloadIntent(Intent intent) {
        // When getActivity() returns null, no class or extras are added to the intent here.
        if (getActivity() != null) {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            // The id, localized name and type extras all describe the HAIR_BAND category, and the
            // last extra sets the hide-top-new-tab flag to true.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAIR_BAND));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hair_band));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyStyle(String searchText) {
        // The texture is passed only when VenusHelper holds hair band data. Otherwise null is
        // passed and AccessoryDrawingCtrl.get is never called.
        LiveMakeupBasePanel.setHairBandDrawing(VenusHelper.getInstance().getHairBandData() == null ? null : AccessoryDrawingCtrl.get(getBeautyMode()).getTexture());
        // TextUtils.isEmpty is true for both null and "", so either one hides the accessory
        // drawing control.
        if (TextUtils.isEmpty(searchText)) {
            AccessoryDrawingCtrl.hide();
        }
    }

    @Override
    protected void applyDefaultEdit() {
        // The default state comes from LiveMakeupBasePanel and replaces this mode's state in the
        // edit center.
        DataEditCenter.HairBandDataEdit hairBandEdit = LiveMakeupBasePanel.getHairBandEdit();
        getEditCenter().setState(hairBandEdit);
    }

    @Override
    void applySku(SkuMetadata metadata) {
        // Each SKU selection builds a fresh AccessoryAttribute, so two states never share one
        // attribute object.
        AccessoryAttribute jniObject = new AccessoryAttribute();
        getEditCenter().setState(new DataEditCenter.HairBandDataEdit(metadata, "", jniObject, false));
    }

    @Override
    void logEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.HairBand).send();
    }

    @Override
    Stylist.AccessorySetting getStylistSetting() {
        return Stylist.getInstance().hairBand;
    }

    @Override
    DataEditCenter createEditCenter() {
        // Builds a new center from the current one. If the current center has a HAIR_BAND record,
        // the new center's record gets an empty item id, which assumes the new center carries that
        // record too.
        DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
        if (getEditState() != null) {
            dataEditCenter.getRecord(BeautyMode.HAIR_BAND).setItemId("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.DataEditState getEditState() {
        // May return null, and createEditCenter relies on that null to skip blanking the item id.
        return getEditCenter().getRecord(BeautyMode.HAIR_BAND);
    }

    @Override
    protected void setFeatureEnabled(boolean enabled) {
        // Only the live hair band is toggled; the record's enabled flag is not changed here.
        LiveMakeupBasePanel.toggleHairBand(enabled);
    }

    @Override
    void reapplyStyle() {
        // Unlike applyFeatures, this re-pushes only the center and session, without updating the
        // enabled state or setting the applied marker.
        LiveMakeupBasePanel.applyHairBand(getEditCenter(), getSession());
    }
}
