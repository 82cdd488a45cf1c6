/*
 * Wraps a billing client for store queries and purchases, and decides whether the look being
 * edited is a paid one. initialize runs once unless forced: on a computation thread it collects
 * the pro SKU plus the held subscription or account-hold SKU, queries them through a posted
 * runnable and registers the account listener. queryItems with queryPurchase true records the
 * owned SKUs in IAPInfo before passing them on. checkPromotion first searches promotion payload
 * sub-items for the look GUID, then falls back to checking the look's effects for a premium
 * template.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.IapAccountSync;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EffectUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.billing.BillingClient;
import com.perfectcorp.billing.BillingListeners;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.MakeupTemplate;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class IAPUtils {
  static {
    // Runs once when the class loads: billing debug output is on for debuggable builds or when the
    // test config asks for it.
    IabConfig.debugEnabled = (PackageUtils.isDebuggable(Globals.getInstance()))
         || TestConfigHelper.getInstance().isIabDebugEnabled();
  }

  private final BillingClient billingClient;

  public IAPUtils() {
    // Each instance owns its own BillingClient, which dispose releases.
    billingClient = new BillingClient(Globals.getInstance(), IapSkuIds.getGenericKey());
  }

  static private final AtomicBoolean initialized = new AtomicBoolean(false);

  /**
   * After the first call, later calls return at once unless force is true; failures inside
   * runInitialization are swallowed by onErrorComplete.
   */
  public static void initialize(boolean force) {
    if(initialized.get() && !force) {
      return;
    }
    initialized.set(true);
    Completable.fromAction((Action) IAPUtils::runInitialization).onErrorComplete().subscribeOn(Schedulers.computation()).subscribe();
  }

  private static void runInitialization() throws Exception {

    Log.info("IAPUtils", "iapUtilsInitialize start");

    IAPUtils utils = new IAPUtils();
    final ArrayList<String> itemIds = new ArrayList<>();

    // The pro SKU is always queried; a held subscription adds its SKU, and otherwise an
    // account-hold purchase ID is added when one exists.
    itemIds.add(IapSkuIds.getSkuForTestStatus());

    if (IapBaseItem.hasSubscription()) {
      itemIds.add(IapBaseItem.getSubscriptionSku());
    }
    else {
      AccountHoldInfo accountHoldInfo = IapBaseItem.getAccountHoldInfo();

      if (accountHoldInfo != null) {
        itemIds.add(accountHoldInfo.getPurchaseId());
      }
    }

    AppContext.post(new Runnable() {
      @Override
      public void run() {
        // queryPurchase is false here, so the query does not write anything to IAPInfo, and the
        // listener ignores the results.
        utils.queryItems(false, itemIds, new BillingListeners.QueryListener() {});
        IapAccountSync.INSTANCE.registerAccountListener();
        Log.info("IAPUtils", "iapUtilsInitialize end");
      }
    });

    IapAccountSync.INSTANCE.registerAccountListener();

    Log.info("IAPUtils", "iapUtilsInitialize end");
  }

  public void queryItems(final boolean queryPurchase, final ArrayList<String> skuList, final BillingListeners.QueryListener listener) {
    billingClient.querySkuDetails(skuList, new BillingListeners.QueryListener() {
      @Override
      public void onQueried(List<String> purchasedSkus) {
        // A purchase query (the store page's restore) records what the store says is owned
        // before the caller reads the purchase state: the pro SKU as the pro flag, any other SKU
        // as the current subscription.
        if (queryPurchase) {
          for (String sku : purchasedSkus) {
            if (sku.equals(IapSkuIds.getSkuForTestStatus())) {
              IAPInfo.getInstance().setProFlag(true);
            } else {
              // With several non-pro SKUs, each one replaces the current item, so the last one in
              // the list becomes current.
              IapBaseItem.Purchase purchase = new IapBaseItem.Purchase();
              purchase.purchaseId = sku;
              IapBaseItem.setCurrentItem(purchase);
              IAPInfo.getInstance().setSubscribed(true);
            }
          }
        }
        listener.onQueried(purchasedSkus);
      }

      @Override
      public void onError(int errorCode) {
        // Errors are passed through unchanged and IAPInfo is not touched.
        listener.onError(errorCode);
      }
    });
  }

  public void purchaseItem(Activity activity, String sku, boolean promotionResultNeeded, BillingListeners.PurchaseListener listener) {
    billingClient.purchase(activity, sku, promotionResultNeeded, listener);
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return billingClient.handleActivityResult(requestCode, resultCode, data);
  }

  public void queryInventory(ArrayList<String> skuList, final BillingListeners.QueryListener listener) {
    // Unlike queryItems, results go straight to the listener and nothing is recorded in IAPInfo.
    billingClient.querySkuDetails(skuList, listener);
  }

  public void dispose() {
    billingClient.dispose();
  }

  /** Uses up the one-time pro purchase: its keys and pro flag are dropped, so it can be bought again. */
  public void consumeProPurchase() {
    IAPInfo.getInstance().updateStoreKeys(null, null);
    IAPInfo.getInstance().setProFlag(false);
  }

  public void queryDefaultSku() {
    // Only the pro SKU is queried, and the listener discards the results.
    billingClient.querySkuDetails(Lists.newArrayList(IapSkuIds.getSkuForTestStatus()),
      new BillingListeners.QueryListener() {});
  }

  public static final class PromotionResult {
    public final boolean hasPromotion;
    public final String collectionGuid;
    /** A paid look: from a promotion collection or a premium template. */
    public final boolean isPremium;
    /** The look came from a promotion collection (collectionGuid names it). */
    public final boolean isCollection;

    /**
     * For example, (true, "") gives a premium look that is not a collection, (true, guid) sets
     * both flags, and (false, guid) sets neither.
     */
    public PromotionResult(final boolean hasPromotion, final String collectionGuid) {
      this.hasPromotion = hasPromotion;
      this.collectionGuid = collectionGuid;
      this.isPremium = hasPromotion;
      this.isCollection = hasPromotion && !TextUtils.isEmpty(collectionGuid);
    }
  }

  /**
   * A shared result for no promotion, with an empty collection GUID.
   */
  public static final PromotionResult NO_PROMOTION = new PromotionResult(false, "");

  public static ListenableFuture<PromotionResult> checkPromotion(final DataEditCenter dataEditCenter) {

    // With no edit center there is no look to check, so the result completes at once.
    if (dataEditCenter == null) {
      return Futures.immediateFuture(NO_PROMOTION);
    }

    // CallingThread.ANY lets the transform, including its database lookups, run on whichever
    // thread completes the payload future; an error in that future skips the transform and reaches
    // the caller.
    return FluentFuture
      .from(checkSubItemPurchased(dataEditCenter.getLookGuid()))
      .transform(new Function< PromotionResult, PromotionResult>() {
        @Override
        public PromotionResult apply(PromotionResult input) {

          return resolvePromotion(input);
        }

        public PromotionResult resolvePromotion(PromotionResult result) {
          // A collection match wins, and the effects are checked only when no payload sub-item
          // matched the look.
          if (result.hasPromotion) {
            return result;
          }
          return checkEffects(dataEditCenter);
        }

        private PromotionResult checkEffects(final DataEditCenter dataEditCenter) {

          final List<YMKPrimitiveData.Effect> effects = EffectUtils.getEffects(dataEditCenter);

          final Collection<String> effectGuids = Lists.newArrayList();
          for (final YMKPrimitiveData.Effect effect : effects) {
            // Effects with a null or empty GUID are skipped; if none remain, the look is not
            // premium.
            if (effect != null && !TextUtils.isEmpty(effect.guid)) {
              effectGuids.add(effect.guid);
            }
          }

          if (CollectionUtils2.isEmpty(effectGuids)) {
            return NO_PROMOTION;
          }

          // The first premium template found returns a premium result with an empty collection
          // GUID, and GUIDs that have no template are skipped.
          for (String guid : effectGuids) {
            final MakeupTemplate template =
              YmkDatabase.TemplateDao.get(AppContextHolder.getReadableDatabase(), guid);

            if (template == null) {
              continue;
            }

            if (template.isPremium()) {
              return new PromotionResult(true, "");
            }
          }

          return NO_PROMOTION;
        }
      }, CallingThread.ANY);
  }

  private static ListenableFuture<PromotionResult> checkSubItemPurchased(CharSequence editingGuid) {

    // Bridges the Rx payload load into a ListenableFuture: a success sets a result, and an error
    // sets the exception.
    final SettableFuture<PromotionResult> future = SettableFuture.create();

    IAPPayloads.loadPayloads()
      .doOnSuccess((Consumer<Collection<IAPPayloads.IAPPayload>>) payloads -> {
        for (IAPPayloads.IAPPayload payload : payloads) {
        for (IAPWebStoreHelper.SubItemInfo subItemInfo : payload.getPayload().subItems) {
          // The first payload whose sub-item GUID equals the editing GUID supplies the collection
          // GUID; return only exits this lambda, so the NO_PROMOTION line below is skipped.
          if (TextUtils.equals(subItemInfo.guid, editingGuid)) {
            future.set(new PromotionResult(true, payload.getPayload().collectionGUID));
            return;
          }
        }
        }

        future.set(NO_PROMOTION);
      })

      .doOnError((Consumer<Throwable>) future::setException)
      .subscribeOn(Schedulers.io())

      .subscribe(RxSchedulers2.defaultObserver());

    return future;
  }
}
