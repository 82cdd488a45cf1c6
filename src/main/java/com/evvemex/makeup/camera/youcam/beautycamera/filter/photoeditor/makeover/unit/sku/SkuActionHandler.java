/*
 * Turns a tapped SKU button into an activity launch. purchase takes one of three routes: a
 * web-shop item with a URL opens PfWebShopActivity; shop-camera mode extracts a redirect URL and
 * opens DiscoverWebShopActivity; otherwise a view intent is built from the shop URI and carries
 * promotion-button info. Free sample and more info share the same path: createIntent picks a
 * consult screen or a view intent, and a view intent's URL goes through resolveUrl and then
 * buildSourceUri, which adds source and SKU parameters. Purchase, free sample and more info each
 * return without launching when their URI is null or empty; openCommunity has no such check.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SponsorConsultActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlCodec;
import com.pf.common.utility.UriUtils;
import com.pf.common.utility.UrlParser;

import java.net.URI;

/**
 * Launches purchase, free sample, more info and community actions of a SKU item.
 */
public class SkuActionHandler implements SkuActionListener {
    @Override
    public void purchase(Activity activity, SkuUnit.SkuItem<?> item) {
        // With no usable shop URI nothing is launched, even for a web-shop item.
        if (!isValidUri(item.getShopUri())) {
            return;
        }
        // The launching activity's intent supplies the shop-camera flag and the source type that
        // this route forwards.
        Intent activityIntent = activity.getIntent();
        // A web-shop item that has a URL takes precedence over shop-camera mode.
        final boolean hasThemeItem = item.isWebShopItem() && item.hasWebShopUrl();
        if (hasThemeItem) {
            Intent themeIntent = new Intent(activity, PfWebShopActivity.class);
            // The shop URI is rebuilt by UrlParser and passed whole as the redirect target.
            themeIntent.putExtra("RedirectUrl", new UrlParser(item.getShopUri().toString()).buildUrl());
            activity.startActivity(themeIntent);
        } else if (activityIntent != null && activityIntent.getBooleanExtra("ShopCameraMode", false)) {
            URI buyUri = item.getShopUri();
            // A URI without a query string yields no redirect, so nothing is launched on this
            // route.
            if (!TextUtils.isEmpty(buyUri.getQuery())) {
                final String path = new UrlParser(buyUri.toString()).getParameter("RedirectUrl");
                // An explicit RedirectUrl parameter wins; otherwise the redirect is read from the
                // URL-decoded full URI. If both are empty, the check below skips the launch.
                String redirectUrl = TextUtils.isEmpty(path) ? UriUtils.getRedirectUrl(UrlCodec.decode(buyUri.toString())) : path;
                if (!TextUtils.isEmpty(redirectUrl)) {
                    Intent intent = new Intent(activity, DiscoverWebShopActivity.class);
                    intent.putExtra("RedirectUrl", redirectUrl);
                    intent.putExtra("SourceType", activityIntent.getStringExtra("SourceType"));
                    // Keeps shop-camera mode on so the opened page continues in that mode.
                    intent.putExtra("ShopCameraMode", true);
                    activity.startActivity(intent);
                }
            }
        } else {
            // loadFace is false here, so createIntent always builds a view intent from the shop
            // URI.
            Intent intent = createIntent(activity, item, item.getShopUri(), false);
            // The button info records the SKU guid, the SKU item guid, the action label and the
            // event feature of the beauty mode derived from the SKU metadata type.
            intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getGuid(), "purchase")
                    .setFeature(SkuTemplateUtils.getBeautyMode(item.getSkuMetadata().getType()).getEventFeature()).build().getButtonInfo());
            Log.d("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + intent.resolveActivity(Globals.getInstance().getPackageManager()));
            activity.startActivity(intent);
        }
    }

    @Override
    public void requestFreeSample(Activity activity, SkuUnit.SkuItem<?> item) {
        if (!isValidUri(item.getSampleUri())) {
            return;
        }

        Intent intent = createIntent(activity, item, item.getSampleUri(), false);
        intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getGuid(), "free_sample")
                .setFeature(SkuTemplateUtils.getBeautyMode(item.getSkuMetadata().getType()).getEventFeature()).build().getButtonInfo());
        activity.startActivity(intent);
    }

    @Override
    public void requestMoreInfo(Activity activity, SkuUnit.SkuItem<?> item) {
        if (!isValidUri(item.getInfoUri())) {
            return;
        }
        // loadFace is true, so a more-info URI whose scheme is not an app scheme opens the consult
        // screen instead of a view intent.
        Intent intent = createIntent(activity, item, item.getInfoUri(), true);
        intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getGuid(), "more_info")
                .setFeature(SkuTemplateUtils.getBeautyMode(item.getSkuMetadata().getType()).getEventFeature()).build().getButtonInfo());
        activity.startActivity(intent);
    }

    @Override
    public void openCommunity(Activity activity, SkuUnit.SkuItem<?> item) {
        // The community link is passed as is; there is no URI check on this route.
        Intents.startCommunityActivity(
            activity, item.getCommunityLink(), item.getSkuItem().getGuid(), true);
    }

    private static Intent createIntent(Activity activity, SkuUnit.SkuItem<?> item, URI url, boolean loadFace) {
        final Intent intent;
        // The consult screen is used only when loadFace is set and the URL is null or not an app
        // scheme. In every other case resolveUrl dereferences the URL, so it must be non-null; the
        // public callers ensure this with isValidUri.
        if (loadFace && (url == null || !ActionUrlHelper.isAppScheme(url.getScheme()))) {
            intent = createConsultIntent(activity, item);
        } else {
            intent = createViewIntent(item, url);
        }
        // Restricting the package means the intent resolves only to activities of this app,
        // including the ACTION_VIEW case.
        return intent.setPackage(activity.getPackageName());
    }

    private static Intent createViewIntent(SkuUnit.SkuItem<?> item, URI url) {
        String urlStr = resolveUrl(url);
        Uri uri = buildFeatureRoomUri(item, urlStr);
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.normalizeUri(uri));
    }

    private static Intent createConsultIntent(Activity activity, SkuUnit.SkuItem<?> item) {
        // The SKU item guid is passed for two of the try-it URL arguments.
        return new Intent(activity, SponsorConsultActivity.class)
            .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(
                item.getSkuMetadata().getType(), item.getSkuGuid(), item.getSkuItem().getGuid(), item.getSkuItem().getGuid()));
    }

    private static String resolveUrl(URI url) {
        String startupUrl = url.toString();
        // An app-scheme URL is returned unchanged. Any other URL, such as an https link, is
        // URL-encoded and appended to OPEN_URL_PREFIX, so it becomes a parameter of an in-app
        // link.
        if (!ActionUrlHelper.isAppScheme(url.getScheme())) {
            startupUrl = ActionUrlHelper.OPEN_URL_PREFIX + UrlCodec.encode(startupUrl);
        }
        return startupUrl;
    }

    private static Uri buildFeatureRoomUri(SkuUnit.SkuItem<?> item, String startupUrl) {
        return buildSourceUri(item, startupUrl, "feature_room");
    }

    private static Uri buildSourceUri(SkuUnit.SkuItem<?> item, String startupUrl, String sourceType) {
        String skuItemGuid = item.getSkuItem().getGuid();
        // Only in the shop app, and only when the URL contains both the storefront host text and
        // "product", is the openby parameter appended.
        if (PackageUtils.isShopApp() && startupUrl.contains("storefront.example") &&
            startupUrl.contains("product")) {
            startupUrl += "&openby=shop";
        }
        // The three parameters are set on the parsed URL. getSkuItem() must be non-null because
        // its guid is read above.
        UrlParser parser = new UrlParser(startupUrl);
        parser.setParameter("SourceType", sourceType);
        parser.setParameter("SkuId", item.getSkuGuid());
        parser.setParameter("SkuItemGuid", skuItemGuid);
        return Uri.parse(parser.buildUrl());
    }

    private boolean isValidUri(URI uri) {
        // The same check as SkuItemActionUnit.isValidUri.
        return uri != null && !uri.toString().isEmpty();
    }
}
