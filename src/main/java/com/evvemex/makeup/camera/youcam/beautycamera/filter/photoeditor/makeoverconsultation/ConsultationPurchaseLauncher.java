/*
 * Routes a SKU's purchase, free-sample and more-info actions in consultation mode. When a QR code
 * page is available, each action opens a QR code web view for the brand's store-info URL if one is
 * set. Otherwise it views the item's own shop, sample or info URI, tagged with feature-room and QR
 * code parameters. Without a QR code page, the parent SkuActionHandler behaviour runs unchanged.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import com.torletro.beautycircle.utility.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.QRCodeWebViewActivity;
import com.pf.common.utility.UrlParser;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

public class ConsultationPurchaseLauncher extends SkuActionHandler {
    @Override
    public void purchase(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            startPurchaseActivity(activity, skuItem, skuItem.getShopUri());
        } else {
            super.purchase(activity, skuItem);
        }
    }

    @Override
    public void requestFreeSample(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            startPurchaseActivity(activity, skuItem, skuItem.getSampleUri());
        } else {
            super.requestFreeSample(activity, skuItem);
        }
    }

    @Override
    public void requestMoreInfo(Activity activity, SkuUnit.SkuItem<?> skuItem) {
        if (isQrCodeEnabled()) {
            startPurchaseActivity(activity, skuItem, skuItem.getInfoUri());
        } else {
            super.requestMoreInfo(activity, skuItem);
        }
    }

    private static void startPurchaseActivity(Activity activity, SkuUnit.SkuItem<?> skuItem, URI uri) {
        // The web-view branch builds its URL only from brand, store, account and SKU ids, so the
        // uri passed in matters only when no store-info URL is set.
        if (hasWebUrl()) {
            // The parameters are appended to any query the store-info URL already has, and
            // Uri.Builder encodes their values.
            final Uri.Builder builder = Uri.parse(ConsultationModeUnit.getBrandSetting().getStoreInfoUrl()).buildUpon();
            builder.appendQueryParameter("BrandId", ConsultationModeUnit.getBrandSetting().getBrandId());
            builder.appendQueryParameter("StoreId", ConsultationModeUnit.getBrandRegion());
            builder.appendQueryParameter("guideId", AccountManager.getAccountId());
            builder.appendQueryParameter("skuGUID", skuItem.getSkuGuid());
            builder.appendQueryParameter("itemGUID", skuItem.getSkuItem().getGuid());
            String qrCodeUrl = builder.build().toString();
            String refreshUrl = WebPageDownloader.getQrCodePath();
            Intent intent = new Intent(activity, QRCodeWebViewActivity.class)
                    .putExtra("HideTopBar", true)
                    .putExtra("QR_CODE_URL", qrCodeUrl)
                    .putExtra("CONSULTANT_NAME", AccountManager.getUserInfo() != null ? AccountManager.getUserInfo().displayName : "")
                    .putExtra("RedirectUrl", TextUtils.isEmpty(refreshUrl) ? "" : "file://" + refreshUrl)
                    .putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", new YMKClickFeatureRoomPromotionButtonEvent.PromotionButtonInfo(skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid(), "purchase").build().toJson());
            activity.startActivity(intent);
        } else {
            activity.startActivity(createViewIntent(skuItem, uri));
        }
    }

    private static Intent createViewIntent(SkuUnit.SkuItem<?> skuItem, URI uri) {
        // A non-app URI is first wrapped as resolveUrl describes. SourceType=feature_room, SkuId,
        // SkuItemGuid and openby=qrcode are then added to that wrapped URL, not to the inner link,
        // before normalizeUri runs.
        final Uri actionUri = buildFeatureRoomUri(skuItem, resolveUrl(uri));
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.normalizeUri(actionUri));
    }

    private static Uri buildFeatureRoomUri(SkuUnit.SkuItem<?> skuItem, String baseUrl) {
        return buildSourceUri(skuItem, baseUrl, "feature_room");
    }

    private static Uri buildSourceUri(SkuUnit.SkuItem<?> skuItem, String baseUrl, String sourceType) {
        final String skuItemGuid = skuItem.getSkuItem().getGuid();
        final UrlParser parser = new UrlParser(baseUrl);

        parser.addParam("SourceType", sourceType);
        parser.addParam("SkuId", skuItem.getSkuGuid());
        parser.addParam("SkuItemGuid", skuItemGuid);
        parser.addParam("openby", "qrcode");
        return Uri.parse(parser.toUrl());
    }

    private static String resolveUrl(URI uri) {
        final String urlStr = uri.toString();
        // A URI with a supported scheme is used as is. Any other URI is encoded whole and appended
        // to ActionUrlHelper.OPEN_URL_PREFIX.
        return ActionUrlHelper.isAppScheme(uri.getScheme()) ? urlStr : ActionUrlHelper.OPEN_URL_PREFIX + UrlUtils.encode(urlStr);
    }

    private static boolean isQrCodeEnabled() {
        // One switch serves all three overridden actions, so QR code availability alone decides
        // between this class's routing and the parent's.
        return WebPageDownloader.hasQrCode();
    }

    private static boolean hasWebUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getStoreInfoUrl());
    }
}
