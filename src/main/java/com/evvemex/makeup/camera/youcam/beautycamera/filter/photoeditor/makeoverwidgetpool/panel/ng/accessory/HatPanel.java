/*
 * Drives the hat accessory panel by reading and replacing the HAT record in the panel's
 * DataEditCenter and passing it on to LiveMakeupBasePanel's static hat calls. applyFeatures
 * applies the record, resets the hat state, then sets one flag from the record's fourth flag and
 * turns the preview visible. applyStyle sets the hat preview texture and hides the accessory
 * drawing for an empty style name. applySku and applyDefaultEdit each replace the record with a
 * new HatEditState. Each getter returns null when there is no hat record.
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

public class HatPanel extends AccessoryPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAT;
    }

    @Override
    protected void applyFeatures() {
		// The edit is applied before the state is reset; the flag is restored only when a record
		// exists, so without one the state stays reset.
		LiveMakeupBasePanel.applyHatEdit(getEditCenter(), getSession());
		LiveMakeupBasePanel.resetHatState();
        if (getEditCenter().getRecord(BeautyMode.HAT) != null) {
            boolean is4thNormal = getEditCenter().getRecord(BeautyMode.HAT).isFourthFlag();
            // The hat flag comes from the record's fourth flag and is keyed by the raw style name.
            LiveMakeupBasePanel.setHatFlag(getStyleName(), is4thNormal);
			LiveMakeupBasePanel.setVisible(true);
        }
    }

    @Override
    protected String getStyleName() {
        // Null when no hat edit has been recorded yet.
        return getEditCenter().getRecord(BeautyMode.HAT) == null ? null : getEditCenter().getRecord(BeautyMode.HAT).getStyleName();
    }

    @Override
    protected YMKPrimitiveData.Mask getMask() {
        return getEditCenter().getRecord(BeautyMode.HAT) == null ? null : getEditCenter().getRecord(BeautyMode.HAT).getMask();
    }

    @Override
    protected void setupDownloadIntent(Intent intent) {
        // Without an activity the intent is left untouched; like earrings, the download screen is
        // told to hide its top new tab.
        if (this.getActivity() != null) {
            intent.setClass(this.getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void applyStyle(String styleName) {
        // The preview is null when VenusHelper has no hat, otherwise the texture of the drawing
        // for this panel's beauty mode.
        LiveMakeupBasePanel.setHatPreview(VenusHelper.getInstance().getHat() == null ? null : AccessoryDrawingCtrl.get(getBeautyMode()).getTexture());
        // hide the accessory drawing when no style is selected
        if (TextUtils.isEmpty(styleName)) {
            // A non-empty name does not call show here; the drawing keeps whatever visibility it
            // had.
            AccessoryDrawingCtrl.hide();
        }
    }

    @Override
    protected void applyDefaultEdit() {
        // The default hat state comes from LiveMakeupBasePanel and replaces the current record.
        DataEditCenter.HatEditState hatEditState = LiveMakeupBasePanel.createHatEditState();
        getEditCenter().setState(hatEditState);
    }

    @Override
    void applySku(SkuMetadata skuMetadata) {
        AccessoryInfo hat = new AccessoryInfo();
        // The new record carries the SKU, an empty style name, one blank AccessoryInfo and a false
        // flag.
        getEditCenter().setState(new DataEditCenter.HatEditState(skuMetadata, "", hat, false));
    }

    @Override
    void logEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Hat).send();
    }

    @Override
    Stylist.StylistSetting getStylistSetting() {
        return Stylist.getInstance().hatSetting;
    }

    @Override
    DataEditCenter createEditCenter() {
        // getEditState reads the original edit center, so the copy's style name is blanked only
        // when the original holds a hat record.
        DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
        // the copy gets an empty hat style name
        if (getEditState() != null) {
            dataEditCenter.getRecord(BeautyMode.HAT).setStyleName("");
        }
        return dataEditCenter;
    }

    @Override
    DataEditCenter.DataEditState getEditState() {
        return getEditCenter().getRecord(BeautyMode.HAT);
    }

    @Override
    protected void setFeatureEnabled(boolean enable) {
        LiveMakeupBasePanel.setHatEnabled(enable);
    }

    @Override
    void reapplyStyle() {
        // Runs only the first step of applyFeatures, with no reset, flag restore or setVisible.
        LiveMakeupBasePanel.applyHatEdit(getEditCenter(), getSession());
    }
}
