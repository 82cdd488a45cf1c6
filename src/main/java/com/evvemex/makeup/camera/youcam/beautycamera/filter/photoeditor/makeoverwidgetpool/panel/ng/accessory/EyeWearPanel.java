/*
 * Drives the eyewear accessory panel by reading and replacing the EYE_WEAR record in the panel's
 * DataEditCenter and passing it on to LiveMakeupBasePanel's static eyewear calls. applyFeatures
 * applies the record, resets the eyewear state, then sets one flag from the record's third flag
 * and turns the preview visible. applyStyle sets the eyewear preview texture and hides the
 * accessory drawing for an empty style name. applySku and applyDefaultEdit each replace the record
 * with a new EyeWearEditState. Each getter returns null when there is no eyewear record.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.AccessoryInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadCategoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

public class EyeWearPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void applyFeatures() {
		// The edit is applied before the state is reset; the flag is restored only when a record
		// exists, and no clear step runs here, unlike earrings.
		LiveMakeupBasePanel.applyEyeWearEdit(getEditCenter(), getSession());
		LiveMakeupBasePanel.resetEyeWearState();
        if (getEditCenter().getRecord(BeautyMode.EYE_WEAR) != null) {
            boolean is3rdNormal = getEditCenter().getRecord(BeautyMode.EYE_WEAR).isThirdFlag();
            // The flag is keyed by the raw style name, not by a key from Stylist.buildKey as the
            // earrings panel does.
            LiveMakeupBasePanel.setEyeWearFlag(getStyleName(), is3rdNormal);
			LiveMakeupBasePanel.setVisible(true);
        }
    }

    @Override
    protected String getStyleName() {
        // Null when no eyewear edit has been recorded yet.
        return getEditCenter().getRecord(BeautyMode.EYE_WEAR) == null ? null : getEditCenter().getRecord(BeautyMode.EYE_WEAR).getStyleName();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getRecord(BeautyMode.EYE_WEAR) == null ? null : getEditCenter().getRecord(BeautyMode.EYE_WEAR).getMask();
    }

    @Override
    protected void setupDownloadIntent(Intent intent) {
        // Without an activity the intent is left untouched; this panel opens the category download
        // screen and does not hide the top new tab.
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_eyewear));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    @Override
    protected void applyStyle(String styleName) {
        // The preview is null when VenusHelper has no eyewear, otherwise the texture of the
        // drawing for this panel's beauty mode.
        LiveMakeupBasePanel.setEyeWearPreview(VenusHelper.getInstance().getEyeWear() == null ? null : AccessoryDrawingCtrl.get(getBeautyMode()).getTexture());
        // hide the accessory drawing when no style is selected
        if (TextUtils.isEmpty(styleName)) {
            // A non-empty name does not call show here; the drawing keeps whatever visibility it
            // had.
            AccessoryDrawingCtrl.hide();
        }
    }

    @Override
    protected void applyDefaultEdit() {
        // The default eyewear state comes from LiveMakeupBasePanel and replaces the current
        // record.
        DataEditCenter.EyeWearEditState eyeWearEditState = LiveMakeupBasePanel.createEyeWearEditState();
        getEditCenter().setState(eyeWearEditState);
    }

    @Override
    void applySku(SkuMetadata skuMetadata) {
        AccessoryInfo eyeWear = new AccessoryInfo();
        // The new record carries the SKU, an empty style name, one blank AccessoryInfo and a false
        // flag.
        getEditCenter().setState(new DataEditCenter.EyeWearEditState(skuMetadata, "", eyeWear, false));
    }

    @Override
    void logEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.EyeWear).send();
    }

    @Override
    Stylist.StylistSetting getStylistSetting() {
        return Stylist.getInstance().eyeWearSetting;
    }

    @Override
    protected void setFeatureEnabled(boolean enable) {
        LiveMakeupBasePanel.setEyeWearEnabled(enable);
    }

    @Override
    DataEditCenter createEditCenter() {
        // getEditState reads the original edit center, so the copy's style name is blanked only
        // when the original holds an eyewear record.
        DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
        // the copy gets an empty eyewear style name
        if (getEditState() != null) {
            dataEditCenter.getRecord(BeautyMode.EYE_WEAR).setStyleName("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.DataEditState getEditState() {
        return getEditCenter().getRecord(BeautyMode.EYE_WEAR);
    }

    @Override
    void reapplyStyle() {
        // Runs only the first step of applyFeatures, with no reset, flag restore or setVisible.
        LiveMakeupBasePanel.applyEyeWearEdit(getEditCenter(), getSession());
    }
}
