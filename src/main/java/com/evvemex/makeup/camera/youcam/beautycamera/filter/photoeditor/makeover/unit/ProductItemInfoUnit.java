/*
 * Fills a product info panel (prices, brand, item and product names, brand or series logo) inside
 * a given root view, and registers an app-index action for the shown product. There are two
 * binding paths. bindSkuResponse writes a store response straight into the views. fetchProductInfo
 * loads a ProductInfo on a background scheduler, then binds it on the main thread, taking prices
 * from VideoConsultationUtility's cache. The static download methods save logo files and store
 * their local paths as JSON in preferences, and bindSeriesLogo later reads those paths. The
 * constructor connects the app-index client and release disconnects it; updateLayoutForOrientation
 * changes which text views later binds write to.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSeriesInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CustomerLogoFetcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModifiedDateCacheUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader.ProductInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.futures.FutureBinder;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import widget.OutlineTextView;

public class ProductItemInfoUnit {

    private final BeautyMode beautyMode;

    /**
     * Base for app-index URIs: the app URI scheme plus this package name, then a fixed action
     * path; indexProductPage appends the page path and query.
     */
    private final String uriPrefix;
    private final View itemInfoView;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView brandNameView;
    private OutlineTextView itemNameView;
    private OutlineTextView nameView;
    /**
     * Receives the same product name as nameView but is set INVISIBLE, so it takes up the text's
     * layout space without drawing.
     */
    private TextView nameMeasuredView;
    private ImageView logoView;
    private ImageView seriesLogoView;
    private View textInfoView;
    @Nullable
    private com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient appIndexingManager;
    @Nullable
    private com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient.AppIndexAction appIndexAction;

    public ProductItemInfoUnit(@NonNull final BeautyMode beautyMode, @NonNull final View viewRoot) {
        this.beautyMode = beautyMode;
        uriPrefix = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";
        itemInfoView = viewRoot.findViewById(R.id.product_item_info);

        // When the root has no product_item_info view, every view field stays null and app
        // indexing is not connected; the show, hide and visibility methods check for this, but the
        // bind methods do not.
        if (itemInfoView != null) {
            textInfoView = itemInfoView.findViewById(R.id.product_text_info);
            sellingPriceView = (TextView) itemInfoView.findViewById(R.id.product_selling_price);
            originalPriceView = (TextView) itemInfoView.findViewById(R.id.product_original_price);

            if (originalPriceView != null) {
                // ORs the strike-through flag into the existing paint flags, so the original price
                // is drawn crossed out and other flags are kept.
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
            itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
            nameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
            nameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);
            logoView = (ImageView) itemInfoView.findViewById(R.id.product_logo);
            seriesLogoView = (ImageView) itemInfoView.findViewById(R.id.product_series_logo);


            startAppIndexing();

            // The outline style is applied once, at construction, and only if isAccessibilityMode() is true
            // then. Later changes do not restyle the views.
            if (ConsultationModeUnit.isAccessibilityMode()) {
                applyTextOutline();
            }
        }


    }

    // Applies a black outline to the name texts.
    private void applyTextOutline() {
        // Full alpha and a cleared shadow layer leave the 2-pixel black outline as the only
        // contrast effect on both name views.
        nameView.setAlpha(1.0f);
        nameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        nameView.setOutlineWidth(2);
        nameView.setOutlineColor(Color.BLACK);
        itemNameView.setAlpha(1.0f);
        itemNameView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
        itemNameView.setOutlineWidth(2);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    /**
     * Only disconnects the client. Any started action is ended only by unindexProductPage, which
     * fetchProductInfo calls before each new load.
     */
    public void release() {
        stopAppIndexing();
    }
	
	private void startAppIndexing() {
		appIndexingManager = AppIndexClient.getInstance();
		appIndexingManager.connect();
	}
	
	private void stopAppIndexing() {
		if (appIndexingManager != null) {
			appIndexingManager.disconnect();
		}
	}
	
	/**
	 * The built URI has the form prefix + productPagePath + "?SkuGuid=" + skuGuid +
	 * "&SkuItemGuid=" + skuItemGuid + "&SourceType=appindexing&SourceId=" + skuGuid, with each
	 * value appended as is. For example, path "p", ids A and B give
	 * "…/p?SkuGuid=A&SkuItemGuid=B&SourceType=appindexing&SourceId=A".
	 */
	private void indexProductPage(String productName, String productPagePath, String skuGuid, String skuItemGuid) {
		Uri productPageUri = Uri.parse(uriPrefix + productPagePath
				+ "?SkuGuid=" + skuGuid
				+ "&SkuItemGuid=" + skuItemGuid
				+ "&SourceType=appindexing"
				+ "&SourceId=" + skuGuid);
		appIndexAction = appIndexingManager.createAction(productPageUri, productName, "");
		if (appIndexingManager != null) {
			appIndexingManager.startAction(appIndexAction);
		}
	}
	
	/**
	 * Setting the field to null makes a second call in a row do nothing, so an action is never
	 * ended twice.
	 */
	private void unindexProductPage() {
		if (appIndexingManager != null && appIndexAction != null) {
			appIndexingManager.endAction(appIndexAction);
			appIndexAction = null;
		}
	}
	
	private void showTextInfo() {
		if (textInfoView != null) {
			textInfoView.setVisibility(View.VISIBLE);
		}
	}

    public boolean isTextInfoVisible() {
        return null != textInfoView && textInfoView.getVisibility() == View.VISIBLE;
    }
	
	public void hideTextInfo() {
		if (textInfoView != null) {
			// INVISIBLE keeps the text block's layout space, so the panel does not change size
			// while the text is hidden.
			textInfoView.setVisibility(View.INVISIBLE);
		}
	}

    public boolean isItemInfoVisible() {
        return null != itemInfoView && itemInfoView.getVisibility() == View.VISIBLE;
    }
	
	public void showItemInfo() {
		if (itemInfoView != null) {
            // The text block is shown first, so showing the item info also undoes an earlier
            // hideTextInfo.
            showTextInfo();
			itemInfoView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideItemInfo() {
		if (itemInfoView != null) {
			itemInfoView.setVisibility(View.INVISIBLE);
		}
	}
		
	/**
	 * Prices are bound only when both price views exist. An empty formatted original price hides
	 * both prices. Otherwise the struck-through original price is shown only when hasDiscount() is
	 * true, and the selling price is always shown. Unlike bindProductInfo, hidden prices become
	 * INVISIBLE rather than GONE, so they keep their space.
	 */
	public void bindSkuResponse(@NonNull QueryProductBySkuResponse skuResponse) {
		if (sellingPriceView != null && originalPriceView != null) {
			if (TextUtils.isEmpty(skuResponse.formattedOriginalPrice)) {
				originalPriceView.setVisibility(View.INVISIBLE);
				sellingPriceView.setVisibility(View.INVISIBLE);
			} else {			
				if (skuResponse.hasDiscount()) {
					originalPriceView.setText(skuResponse.formattedOriginalPrice);
					originalPriceView.setVisibility(View.VISIBLE);
				} else {
					originalPriceView.setVisibility(View.INVISIBLE);
				}
				sellingPriceView.setText(skuResponse.formattedSellingPrice);
				sellingPriceView.setVisibility(View.VISIBLE);
			}
		}
		
		if (!TextUtils.isEmpty(skuResponse.brandName)) {
			brandNameView.setText(skuResponse.brandName);
			brandNameView.setVisibility(View.VISIBLE);
		} else {
			brandNameView.setVisibility(View.GONE);
		}
		
		// A store response has no item name, so that line is always removed from the layout here.
		itemNameView.setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(skuResponse.productName)) {
			nameMeasuredView.setText(skuResponse.productName);
			nameMeasuredView.setVisibility(View.INVISIBLE);
			nameView.setText(skuResponse.productName);
			nameView.setVisibility(View.VISIBLE);
		} else {
			nameMeasuredView.setVisibility(View.GONE);
			nameView.setVisibility(View.GONE);
		}
	}


    /**
     * Ends the previous product's index action before loading, so an earlier product does not stay
     * indexed while the new one loads. The load runs on AppSchedulers.BACKGROUND, and binding runs
     * on the Android main thread, where views may be touched.
     */
    public void fetchProductInfo(@Nullable final String looksGuid, @NonNull final String skuItemGuid) {
        unindexProductPage();
        Single.fromCallable(new Callable<ProductInfo>() {
            @Override
            public ProductInfo call() throws Exception {
                return fetchProductInfo(skuItemGuid);
            }
        }).subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers2.<ProductInfo>wrapConsumer(info -> onProductInfoLoaded(looksGuid, skuItemGuid, info)));
    }

    /**
     * Overload used by the callable above; ProductInfoLoader does the actual lookup for this
     * unit's beauty mode.
     */
    private ProductInfo fetchProductInfo(@NonNull String skuItemGuid) throws Exception {
        return ProductInfoLoader.load(beautyMode, skuItemGuid);
    }

    private void onProductInfoLoaded(@Nullable String looksGuid, @NonNull String skuItemGuid, @NonNull ProductInfo info) throws Exception {
        bindProductInfo(looksGuid, skuItemGuid, info);
    }

    /**
     * Price data does not come from info. It is looked up by skuItemGuid in
     * VideoConsultationUtility, and when nothing is found both prices are set GONE. The text
     * fields then follow the rule "non-empty value shows it, empty value sets it GONE" for brand,
     * item name and product name.
     */
    private void bindProductInfo(@Nullable String looksGuid, @NonNull String skuItemGuid, @NonNull ProductInfo info) {
        if (sellingPriceView != null && originalPriceView != null) {
            QueryProductBySkuResponse skuResponse = VideoConsultationUtility.getInstance().getProductBySku(skuItemGuid);
            if (skuResponse != null) {
                if (skuResponse.hasDiscount()) {
                    originalPriceView.setText(skuResponse.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }
                sellingPriceView.setText(skuResponse.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(info.getBrandName())) {
            brandNameView.setText(info.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(info.getItemName())) {
            itemNameView.setText(info.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(info.getProductName())) {
            nameMeasuredView.setText(info.getProductName());
            nameMeasuredView.setVisibility(View.INVISIBLE);
            nameView.setText(info.getProductName());
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameMeasuredView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        }

        // Only products with a brand are indexed, titled brand + " " + product name, for example
        // "Acme Velvet Red". looksGuid is passed as the skuGuid argument, so it fills both SkuGuid
        // and SourceId in the URI.
        if (!info.getBrandName().isEmpty()) {
            indexProductPage(info.getBrandName() + " " + info.getProductName(), info.getPagePath(), looksGuid, skuItemGuid);
        }

        // The logo is bound last, after the text views are filled.
        bindSeriesLogo(info.getSkuMetadata());
    }

    /**
     * In consultation mode, the series type and the path JSON come from the launch flags.
     * Otherwise GENERAL is used, with the paths that downloadSkuSeriesLogos saved. When a series
     * logo URI is found, it is loaded and the customer logo is hidden; in consultation mode the
     * series logo is loaded but kept INVISIBLE. When no series URI is found, the customer logo is
     * looked up by customer id in the data saved by downloadCustomerLogos.
     */
    private void bindSeriesLogo(@NonNull SkuMetadata skuMetadata) {
        CustomerLogoFetcher.SkuSeriesType skuSeriesType;
        String seriesLocalPath;
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            skuSeriesType = CustomerLogoFetcher.SkuSeriesType.CONSULTATION;
            seriesLocalPath = QuickLaunchPreferenceHelper.LaunchFlags.getSkuSeriesLogoJson();
        } else {
            skuSeriesType = CustomerLogoFetcher.SkuSeriesType.GENERAL;
            seriesLocalPath = PreferenceHelper.getSkuSeriesLocalPaths();
        }

        String seriesLogoUri = CustomerLogoFetcher.getSeriesLogoUri(skuSeriesType, skuMetadata.getSeriesGuid(), seriesLocalPath);

        if (null != seriesLogoView && !TextUtils.isEmpty(seriesLogoUri)) {
            seriesLogoView.setImageURI(Uri.parse(seriesLogoUri));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? View.INVISIBLE: View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (null != logoView) {
            String generalLocalPath = PreferenceHelper.getCustomerData();
            String generalLogoUri = CustomerLogoFetcher.getGeneralLogoUri(CustomerLogoFetcher.Type.GENERAL, skuMetadata.getCustomerId(), generalLocalPath);
            logoView.setImageURI(Uri.parse(generalLogoUri));
            logoView.setVisibility(View.VISIBLE);
            seriesLogoView.setVisibility(View.INVISIBLE);
        }


    }
	
	/**
	 * Runs at most until customer data has been saved once: non-empty stored data makes it return
	 * at once. The source is the cached customer status JSON, parsed into entries. On success the
	 * id-to-local-path map is stored as JSON. Failure stores nothing, so the next call tries
	 * again.
	 */
	public static void downloadCustomerLogos() {
        if (!TextUtils.isEmpty(PreferenceHelper.getCustomerData())) {
            return;
        }

        JSONObject jsonObject = ModifiedDateCacheUtils.CUSTOMER_STATUS.getJson();
        if (jsonObject == null) {
            Log.e("ProductItemInfoUnit", "downloadCustomerLogos json object null");
            return;
        }

		Collection<CustomerEntry> customerEntries = CustomerResponseParser.parseCustomers(jsonObject);

		if (customerEntries.isEmpty()) {
			return;
		}

		FutureBinder.bind(CustomerLogoFetcher.fetchCustomerLogos(CustomerLogoFetcher.Type.GENERAL, customerEntries, ConsultationModeUnit.ActivationCallback.EMPTY), new FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
			@Override
			public void onSuccess(@Nullable CustomerLogoFetcher.IdLocalPathMap result) {
				saveLocalPaths(result);
			}
			
			public void saveLocalPaths(@Nullable CustomerLogoFetcher.IdLocalPathMap skuIdLocalPathMap) {
				PreferenceHelper.setCustomerData(CustomerLogoFetcher.toJson(skuIdLocalPathMap));
			}

			@Override
			public void onFailure(@NonNull Throwable t) {
			}
			
		});
	}

	/**
	 * Returns a Completable that does nothing until it is subscribed, and then runs on the io
	 * scheduler. It fetches the customer response for the given SKUs, deletes logo files whose
	 * image URL has changed, then downloads series logos. The new local paths are merged into the
	 * stored map: putAll makes new entries replace entries with the same series id, and keeps the
	 * others. A null response or an empty series list completes without downloading.
	 */
	public static Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> skuMetadata) {
		final String TAG = "ProductItemInfoUnit";
		return CustomerLogoFetcher.fetchCustomerResponse(skuMetadata).flatMapCompletable(new Function<CustomerResponse, CompletableSource>() {
				@Override
				public CompletableSource apply(@NonNull CustomerResponse customerResponse) {
                    if (customerResponse == null) {
                        Log.e(TAG , "downloadSkuSeriesLogos response null");
                        return Completable.complete();
                    }
					@NonNull Collection<SkuSeriesInfo> skuSeriesList = customerResponse.getSkuSeriesInfos();
					if (skuSeriesList.isEmpty()) {
                        Log.e(TAG, "downloadSkuSeriesLogos customer is empty");
						return Completable.complete();
					}
					removeStaleLogos(skuSeriesList);
					// fromFuture makes the returned Completable finish only when the logo download
					// future finishes, so subscribers wait for the files.
					return Completable.fromFuture(FutureBinder.bind(CustomerLogoFetcher.fetchSkuSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, skuSeriesList), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
						@Override
						public void onSuccess(@Nullable CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
							saveSkuSeriesLocalPaths(result);
						}
						public void saveSkuSeriesLocalPaths(@Nullable CustomerLogoFetcher.SkuSeriesIdLocalPathMap seriesIdLocalPathMap) {
							Log.info(TAG, "downloadSeriesLogos success");
							if (!CollectionUtils2.isEmpty(seriesIdLocalPathMap)) {
								CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldLocalPathMap = CustomerLogoFetcher.parseSkuSeriesLocalPathMap(PreferenceHelper.getSkuSeriesLocalPaths());
								oldLocalPathMap.putAll(seriesIdLocalPathMap);
								PreferenceHelper.setSkuSeriesLocalPaths(CustomerLogoFetcher.toJson(oldLocalPathMap));
							}
						}
						@Override
						public void onFailure(@NonNull Throwable t) {
							Log.info(TAG, "downloadSeriesLogos failed", t);
						}
					}));
				}
				// A file is deleted only for a series that had a saved image URL differing from
				// the new one. Series with no saved URL, or with the same URL, keep their files.
				// When no URLs are saved at all, the loop is skipped.
				private void removeStaleLogos(Iterable<SkuSeriesInfo> skuSeriesList) {
					CustomerLogoFetcher.SkuSeriesIdImageUrlMap oldIdImageUrlMap = CustomerLogoFetcher.parseSkuSeriesImageUrlMap(PreferenceHelper.getSkuSeriesImageUrls());
					if (!oldIdImageUrlMap.isEmpty()) {
						CustomerLogoFetcher.SkuSeriesIdLocalPathMap oldLocalPathMap = CustomerLogoFetcher.parseSkuSeriesLocalPathMap(PreferenceHelper.getSkuSeriesLocalPaths());
						for (SkuSeriesInfo skuSeriesInfo : skuSeriesList) {
							@Nullable String oldImageUrl = oldIdImageUrlMap.get(skuSeriesInfo.getSeriesGuid());
							if (oldImageUrl != null && !oldImageUrl.equals(skuSeriesInfo.getImageUrl())) {
								String oldLocalPath = oldLocalPathMap.get(skuSeriesInfo.getSeriesGuid());
								if (!TextUtils.isEmpty(oldLocalPath)) {
									File file = new File(oldLocalPath);
									if (file.exists()) {
										file.delete();
									}
								}
							}
						}
					}
				}
			}).subscribeOn(Schedulers.io());
	}

	/**
	 * Orientation 1 selects the landscape_90 text views, 3 selects landscape_270, and any other
	 * value selects portrait. Only the text view fields are reassigned; prices, logos and
	 * textInfoView keep their views. Text that is already bound is not copied to the new views, so
	 * bind again after switching. If an id is missing, findViewById returns null and the next
	 * dereference throws. The catch logs it at debug level and leaves the fields as far as they
	 * got.
	 */
	public void updateLayoutForOrientation(int orientation) {
        if (itemInfoView != null) {
            try {
                switch (orientation) {
                    case 1: //landscape90
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_90);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_90);
                        nameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_90);
                        nameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_90);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_270);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_270);
                        nameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_270);
                        nameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_270);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                    default: //portrait
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
                        nameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
                        nameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);

                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                }
            } catch (Throwable e) {
                Log.d("ProductItemInfoUnit", "", e);
            }
        }
	}
}
