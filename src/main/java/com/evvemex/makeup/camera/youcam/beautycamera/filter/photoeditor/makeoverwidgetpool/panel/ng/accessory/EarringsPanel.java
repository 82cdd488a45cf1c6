/*
 * Drives the earrings accessory panel by reading and replacing the EARRINGS record in the panel's
 * DataEditCenter and passing it on to LiveMakeupBasePanel's static earring calls. applyFeatures
 * applies the record, resets and clears the earring state, then copies the record's four flags
 * back under a key built from the style name and turns the preview visible. applyStyle forces the
 * third and fourth flags on, sets the left and right previews from AccessoryDrawingCtrl textures,
 * and shows or hides the drawing. applySku and applyDefaultEdit each replace the record with a new
 * EarringEditState. Each getter here returns null when the edit center has no earring record.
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

public class EarringsPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void applyFeatures() {
		// The edit is applied before the state is reset and cleared; the flags below are restored
		// only when a record exists, so without one the state stays reset and setVisible is not
		// called.
		LiveMakeupBasePanel.applyEarringEdit(getEditCenter(), getSession());
		LiveMakeupBasePanel.resetEarringState();
		LiveMakeupBasePanel.clearEarringState();
        if (getEditCenter().getRecord(BeautyMode.EARRINGS) != null) {
            boolean is1stNormal = getEditCenter().getRecord(BeautyMode.EARRINGS).isFirstFlag();
            boolean is2ndNormal = getEditCenter().getRecord(BeautyMode.EARRINGS).isSecondFlag();
            boolean is3rdNormal = getEditCenter().getRecord(BeautyMode.EARRINGS).isThirdFlag();
            boolean is4rdNormal = getEditCenter().getRecord(BeautyMode.EARRINGS).isFourthFlag();
            // The same key scheme as applyStyle, so both methods set flags under one key for a
            // given style name.
            String key = Stylist.buildKey(getStyleName());
            LiveMakeupBasePanel.setEarringFirstFlag(key, is1stNormal);
            LiveMakeupBasePanel.setEarringSecondFlag(key, is2ndNormal);
            LiveMakeupBasePanel.setEarringThirdFlag(key, is3rdNormal);
            LiveMakeupBasePanel.setEarringFourthFlag(key, is4rdNormal);
			LiveMakeupBasePanel.setVisible(true);
        }
    }

    @Override
    protected String getStyleName() {
        // Null when no earring edit has been recorded yet; the record is looked up twice.
        return getEditCenter().getRecord(BeautyMode.EARRINGS) == null ? null : getEditCenter().getRecord(BeautyMode.EARRINGS).getStyleName();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getRecord(BeautyMode.EARRINGS) == null ? null : getEditCenter().getRecord(BeautyMode.EARRINGS).getMask();
    }

    @Override
    protected void setupDownloadIntent(Intent intent) {
        // Without an activity the intent is left untouched.
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            // Earrings and hats set this extra; the eyewear panel does not.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyStyle(String styleName) {
        String key = Stylist.buildKey(styleName);
        // Only the third and fourth flags are forced on here; the first and second keep whatever
        // applyFeatures last set.
        LiveMakeupBasePanel.setEarringThirdFlag(key, true);
        LiveMakeupBasePanel.setEarringFourthFlag(key, true);
        // Each side's preview is null when VenusHelper has no earring for that side, otherwise the
        // texture of that side's drawing.
        LiveMakeupBasePanel.setLeftEarringPreview(VenusHelper.getInstance().getLeftEarring() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getTexture());
        LiveMakeupBasePanel.setRightEarringPreview(VenusHelper.getInstance().getRightEarring() == null ? null : AccessoryDrawingCtrl.get(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getTexture());
        // hide the accessory drawing when no style is selected
        if (TextUtils.isEmpty(styleName)) {
            AccessoryDrawingCtrl.hide();
        } else {
            // Unlike the eyewear and hat panels, a non-empty style name also shows the drawing,
            // not only hides it.
            AccessoryDrawingCtrl.show();
        }
    }

    @Override
    protected void applyDefaultEdit() {
        // The default earring state comes from LiveMakeupBasePanel and replaces the current
        // record.
        DataEditCenter.EarringEditState earringEditState = LiveMakeupBasePanel.createEarringEditState();
        getEditCenter().setState(earringEditState);
    }

    @Override
    void applySku(SkuMetadata skuMetadata) {
        AccessoryInfo earring0 = new AccessoryInfo();
        AccessoryInfo earring1 = new AccessoryInfo();
        // The new record carries the SKU, an empty style name, two blank AccessoryInfo objects and
        // four false flags.
        getEditCenter().setState(new DataEditCenter.EarringEditState(skuMetadata, "", earring0, earring1, false, false, false, false));
    }

    @Override
    void logEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Earrings).send();
    }

    @Override
    Stylist.StylistSetting getStylistSetting() {
        return Stylist.getInstance().earringSetting;
    }

    @Override
    DataEditCenter createEditCenter() {
        // getEditState reads the original edit center, so the copy's style name is blanked only
        // when the original holds an earring record.
        DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
        // the copy gets an empty earring style name
        if (getEditState() != null) {
            dataEditCenter.getRecord(BeautyMode.EARRINGS).setStyleName("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.DataEditState getEditState() {
        return getEditCenter().getRecord(BeautyMode.EARRINGS);
    }

    @Override
    protected void setFeatureEnabled(boolean enable) {
        LiveMakeupBasePanel.setEarringEnabled(enable);
    }

    @Override
    void reapplyStyle() {
        // Runs only the first step of applyFeatures, with no reset, clear, flag restore or
        // setVisible.
        LiveMakeupBasePanel.applyEarringEdit(getEditCenter(), getSession());
    }
}
