/*
 * Holds two startup network tasks: a product info version check and the collage template download.
 * checkProductInfoUpdate runs the product info request on the io scheduler. It maps the reply to
 * whether its version differs from the stored one, and saves the new version and content when it
 * does. downloadCollageTemplates asks CollageTemplateRequest for templates, passing the default
 * customer id and the stored template version.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class StartupRequests {
    public static Single<Boolean> checkProductInfoUpdate() {
       return RequestBuilderHelper.productInfoRequest().toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io()).map(new Function<ProductInfoResponse, Boolean>() {
            public Boolean apply(ProductInfoResponse response) throws Exception {
                // Example: a stored version of 3 and a reply of 3 give false and change nothing. A
                // reply of 4 gives true and stores 4, so the next check with the same reply
                // returns false.
                boolean versionUpdate = !PreferenceHelper.getProductInfoVersion().equals(response.getVersion());
                // A new product info version resets the quick launch data and stores the new info
                if (versionUpdate) {
                    QuickLaunchPreferenceHelper.LaunchFlags.clear();
                    // The version and content are saved together, after the launch flags are
                    // cleared, so the stored content always matches the stored version.
                    PreferenceHelper.setProductInfoVersion(response.getVersion());
                    PreferenceHelper.setProductInfoContent(response.getContent());
                }

                return versionUpdate;
            }
        });
    }

    public static Single<List<File>> downloadCollageTemplates() {
        return CollageTemplateRequest.requestTemplates(VendorEntry.SkuClock.getCustomerId(), "", "", null, PreferenceHelper.getCollageTemplateVersion());
    }
}
