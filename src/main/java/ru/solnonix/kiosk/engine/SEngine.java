/*
 * A bound Android service that starts the kiosk engine in three chained stages: Play billing
 * setup, an inventory query, then a background load of regions, params and subscriptions through
 * the API helper. Progress is tracked on two axes: a run state for how far startup got, and a
 * usability state for what the app can do. LIMITED is chosen whenever earlier loads left
 * timestamps in the data store. Each state change goes out as a local broadcast. After startup, UI
 * code uses the running instance to resolve item states, purchase proofs and the region choice,
 * and to launch purchases and downloads; these decisions combine the Play inventory held in memory
 * with proofs saved in the local purchase store.
 */
package ru.solnonix.kiosk.engine;

import android.app.Activity;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lombok.NonNull;

import net.norrorio.app.LocalServiceBinder;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.ActiveSubscription;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.ItemState;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Progress;
import ru.solnonix.kiosk.data.PurchaseProof;
import ru.solnonix.kiosk.data.Region;
import ru.solnonix.kiosk.data.Subscription;
import ru.solnonix.kiosk.iab.IabHelper;
import ru.solnonix.kiosk.iab.IabResult;
import ru.solnonix.kiosk.iab.Inventory;
import ru.solnonix.kiosk.iab.Purchase;
import ru.solnonix.kiosk.util.ExceptionUtil;
import ru.solnonix.kiosk.util.KioskDateUtils;

public class SEngine extends Service {

    private static final String TAG = "SEngine";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object, so a
     * late-destroyed older instance cannot wipe out a newer one.
     */
    private static SEngine sRunningInstance = null;

    public static SEngine getRunningInstance() {
        return sRunningInstance;
    }


    /**
     * Built in a field initializer, so it is bound to the thread that constructs the service (the
     * main thread for Android services); every completion step of the init chain is posted through
     * it.
     */
    private final Handler mUiThreadHandler = new Handler();

    /**
     * Wraps this service and is returned from every onBind call.
     */
    private final LocalServiceBinder<SEngine> mBinder = new LocalServiceBinder<>(this);

    private PrefsHelper mPrefsHelper;
    /**
     * Read from a string resource in onCreate; it keys every data store query for regions,
     * subscriptions, periods and load times.
     */
    private String mNewsstandAlias;

    private LocalDataStore mDataStore;
    private LocalPurchaseInfoStore mPurchaseStore;
    private KiosksApiHelper mApiHelper;

    private IabHelper mIabHelper;
    private Inventory mInventory;

    /**
     * Stays NONE until onCreate starts stage 1; after that it only takes INITIALIZING, RUNNING or
     * FAILED.
     */
    private EngineRunState mRunState = EngineRunState.NONE;
    public EngineRunState getRunState() { return mRunState; }

    private EngineUsabilityState mUsabilityState = EngineUsabilityState.UNUSABLE;
    public EngineUsabilityState getUsabilityState() { return mUsabilityState; }

    /**
     * Written on the stage-3 worker thread. It accumulates one trace per failed load, separated by
     * newlines, until a fully successful load clears it, and every state broadcast includes it.
     */
    private String mErrorInfo = null;
    public String getErrorInfo() { return mErrorInfo; }


    @Override
    public void onCreate() {
        super.onCreate();

        sRunningInstance = this;

        mNewsstandAlias = getString(R.string.newsstand_alias);

        mDataStore = LocalDataStore.getInstance(this);
        mPurchaseStore = LocalPurchaseInfoStore.getInstance(this);

        mPrefsHelper = PrefsHelper.getInstance(this);
        mApiHelper = new KiosksApiHelper(this);

        // Startup begins as soon as the service is created, so binding clients may first see
        // INITIALIZING.
        beginInitStage1();
    }

    /**
     * A null argument in the two-argument form means "keep the current value", so this overload
     * changes only the run state.
     */
    private void setState(EngineRunState newRunState) {
        setState(newRunState, null);
    }

    private void setState(EngineUsabilityState newUsabilityState) {
        setState(null, newUsabilityState);
    }

    private void setState(EngineRunState newRunState, EngineUsabilityState newUsabilityState) {
        if (newRunState != null) {
            mRunState = newRunState;
        }
        if (newUsabilityState != null) {
            mUsabilityState = newUsabilityState;
        }
        // Both states are sent by enum name, together with the current error info, even when only
        // one of them changed. Any single intent therefore carries the full picture:
        // setState(RUNNING) while LIMITED sends RUN_STATE "RUNNING" and USABILITY_STATE "LIMITED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ENGINE_STATE_CHANGED)
                        .putExtra(EXTRA_RUN_STATE, mRunState.name())
                        .putExtra(EXTRA_USABILITY_STATE, mUsabilityState.name())
                        .putExtra(EXTRA_ERROR_INFO, mErrorInfo)
        );
    }

    /**
     * True only when all three load timestamps are positive. For example, if regions and params
     * were loaded once but subscriptions never were, it returns false and the engine reports
     * UNUSABLE instead of LIMITED.
     */
    private boolean dataWasOnceLoaded() {
        return 0 < mDataStore.getLastParamsLoadTime(mNewsstandAlias)
           &&  0 < mDataStore.getLastRegionsLoadTime(mNewsstandAlias)
           &&  0 < mDataStore.getLastSubscriptionsLoadTime(mNewsstandAlias)
           ;
    }

    //----------------------------------------------------------------------------------------------
    // Init stage 1: iab setup

    private void beginInitStage1() {
        Log.d(TAG, "Init stage 1 started");

        // On retry after a successful setup the helper survives, so setup is skipped and only the
        // inventory is queried again. A failed setup nulls the helper, so the next retry rebuilds
        // it.
        if (mIabHelper != null) { // already have iab helper
            beginInitStage2();

        } else {
            setState(EngineRunState.INITIALIZING, EngineUsabilityState.UNUSABLE);

            // Directory problems are logged and do not stop startup.
            try {
                ensureDownloadDirectory();
            } catch (Exception ex) {
                Log.e(TAG, "Couldn't ensure download directory", ex);
            }

            mIabHelper = new IabHelper(this, getString(R.string.google_play_public_key));
            // The setup result arrives through mOnIabSetupFinishedListener, which hands it to
            // onInitStage1Finished.
            mIabHelper.startSetup(mOnIabSetupFinishedListener);
        }
    }

    final IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener
        = new IabHelper.OnIabSetupFinishedListener()
    {
        @Override
        public void onIabSetupFinished(final IabResult result) {
            // Posting moves the stage-1 result handling onto the handler's thread, whatever thread
            // the billing helper calls back on.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onInitStage1Finished(result);
                }
            });
        }
    };

    private void onInitStage1Finished(IabResult result) {
        if (result.isFailure()) {
            Log.d(TAG, "Init stage 1 finished: FAIL");
            // A dispose error is only logged; the helper reference is dropped either way, so a
            // later retryInit creates a fresh one.
            try {
                mIabHelper.dispose();
            } catch (Exception ex) {
                Log.e(TAG, "Error while disposing unfinished IabHelper", ex);
            }
            mIabHelper = null;
            // FAILED is set only here, and it is what isUnsupported reports.
            setState(EngineRunState.FAILED, EngineUsabilityState.UNUSABLE);

        } else {
            Log.d(TAG, "Init stage 1 finished: SUCCESS");
            beginInitStage2();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Init stage 2: quering play inventory

    private void beginInitStage2() {
        // Usability during the query depends on whether cached API data exists from an earlier
        // run.
        if (dataWasOnceLoaded()) {
            setState(EngineRunState.INITIALIZING, EngineUsabilityState.LIMITED);
        } else {
            setState(EngineRunState.INITIALIZING, EngineUsabilityState.UNUSABLE);
        }

        mIabHelper.queryInventoryAsync(
            true, Arrays.asList("android.test.purchased"),
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // The inventory is stored before the result is checked; onInitStage2Finished
                    // clears it on failure. Downstream code treats a null mInventory as "no
                    // billing data".
                    mInventory = inv;
                    onInitStage2Finished(result);
                }
            }
        );
    }

    private void onInitStage2Finished(IabResult result) {
        if (result.isFailure()) {
            mInventory = null;
        }
        // Stage 3 runs even when the inventory query failed, so API data can still load and the
        // engine can reach LIMITED.
        beginInitStage3();
    }

    //----------------------------------------------------------------------------------------------
    // Init stage 3: loading data from API

    private void beginInitStage3() {
        if (dataWasOnceLoaded()) {
            setState(EngineRunState.INITIALIZING, EngineUsabilityState.LIMITED);
        } else {
            setState(EngineRunState.INITIALIZING, EngineUsabilityState.UNUSABLE);
        }

        // File and network work runs on a new thread; only the outcome is posted back to the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    // The file list is loaded before storePurchasesLocally, which asks the
                    // purchase store whether proofs already exist.
                    mPurchaseStore.loadFileList();
                    storePurchasesLocally();

                    // The three updates run in order, and any exception skips the rest. If
                    // updateRegions throws, params and subscriptions are not refreshed in this
                    // attempt.
                    mApiHelper.updateRegions(mNewsstandAlias);
                    mApiHelper.updateParams(mNewsstandAlias);
                    mApiHelper.updateSubscriptions(mNewsstandAlias);

                    success = true;

                    // Cleared only after storing purchases and all three updates succeed.
                    mErrorInfo = null;

                } catch (Exception ex) {
                    // The first failure yields just the trace string; a second failure without an
                    // intervening success yields "first\nsecond".
                    mErrorInfo =
                        (mErrorInfo == null ? "" : mErrorInfo + "\n")
                        + ExceptionUtil.throwableToString(ex)
                        ;
                    Log.d(TAG, "Initialization failed", ex);
                    success = false;
                }

                // Copied into a final local so the posted anonymous Runnable can capture it.
                final boolean finalSuccess = success;
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onInitStage3Finished(finalSuccess);
                    }
                });
            }
        }).start();
    }

    private void onInitStage3Finished(boolean success) {
        // FULLY_USABLE needs both a successful API load and a live inventory. For example, a
        // successful load with a null inventory gives LIMITED if all timestamps are set, and
        // UNUSABLE otherwise. The run state ends as RUNNING in every branch here, so failures in
        // stages 2 and 3 never produce FAILED.
        if (success  &&  (mInventory != null)) {
            setState(EngineRunState.RUNNING, EngineUsabilityState.FULLY_USABLE);
        } else {
            if (dataWasOnceLoaded()) {
                setState(EngineRunState.RUNNING, EngineUsabilityState.LIMITED);
            } else {
                setState(EngineRunState.RUNNING, EngineUsabilityState.UNUSABLE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // The helper exists only if stage 1 started and was not discarded after a setup failure.
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        if (sRunningInstance == this) {
            sRunningInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public IabHelper getIabHelper() {
        return mIabHelper;
    }

    public LocalDataStore getDataStore() {
        return mDataStore;
    }

    public KiosksApiHelper getApiHelper() {
        return mApiHelper;
    }

    //----------------------------------------------------------------------------------------------

    public void retryInit() {
        // Ignored while a chain is running, so two init chains never overlap. From NONE, RUNNING
        // or FAILED it restarts at stage 1.
        switch (mRunState) {
            case INITIALIZING:
                Log.w(TAG, "Attempt to re-init Engine which is "+mRunState.name());
                break;

            default:
                beginInitStage1();
                break;
        }
    }

    //----------------------------------------------------------------------------------------------

    public boolean isUnsupported() { return mRunState == EngineRunState.FAILED; }
    public boolean isInProgress() { return mRunState == EngineRunState.INITIALIZING; }
    /**
     * True only after init has finished with LIMITED; a LIMITED state during INITIALIZING returns
     * false.
     */
    public boolean hasTroubles() { return mUsabilityState == EngineUsabilityState.LIMITED  &&  mRunState == EngineRunState.RUNNING; }
    public boolean canWorkLocally() { return mUsabilityState != EngineUsabilityState.UNUSABLE; }
    public boolean isFullyFunctional() { return mUsabilityState == EngineUsabilityState.FULLY_USABLE; }
    /**
     * Same check as canWorkLocally: anything except UNUSABLE.
     */
    public boolean isFunctional() { return canWorkLocally(); }

    //----------------------------------------------------------------------------------------------
    // Data getters

    public String getMarketSku(@NonNull String productId) {
        if (productId == null) throw new NullPointerException("productId");

        // The product is looked up in the group of products selected by the prefix that Product
        // derives from the id.
        return mDataStore.getProducts(Product.getPrefix(productId)).get(productId).getMarketSku();
    }

    /**
     * Returns null for free items or when there is no inventory. Otherwise it tries, in order: the
     * primary product's purchase whose developer payload contains the item id, then each secondary
     * product's purchase under the same test, then any subscription purchase whose adjusted start
     * is on or before the item's publish date.
     */
    private Purchase getItemPurchase(@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");

        Purchase res = null;

        if (item.isFree() || (mInventory == null)) {
            return res;
        }

        Product product = mDataStore.getProduct(item.getProductPrimaryId());
        if (product == null) {
            Log.w(TAG, "getItemPurchase: Non free item has no product");
            return res;
        }

        res = mInventory.getPurchase(product.getMarketSku());
        // The payload check is a substring test on the raw payload string. launchPurchase(item)
        // writes the item id into the payload, so purchases made there match here.
        if ((res != null) && res.getDeveloperPayload().contains(item.getId())) {
            return res;
        }

        // look at other products

        for (String id : item.getProductSecondaryIds()) {
            Product p = mDataStore.getProduct(id);
            if (p == null) {
                Log.w(TAG, "Product is null for productId='"+id);
                continue;
            }
            Purchase purchase = mInventory.getPurchase(p.getMarketSku());
            if ((purchase != null) && purchase.getDeveloperPayload().contains(item.getId())) {
                res = purchase;
                return res;
            }
        }

        // look for valid subscriptions

        Calendar cal = Calendar.getInstance();
        List<Subscription> subscriptions = mDataStore.getSubscriptions(mNewsstandAlias);
        for (Subscription subscription : subscriptions) {
            product = mDataStore.getProduct(subscription.getProductId());
            if (product != null) {
                Purchase purchase = mInventory.getPurchase(product.getMarketSku());
                if (purchase != null) {
                    // The purchase time is shifted by the subscription's own date rule, then
                    // compared with the publish date in the KioskDateUtils form. An item published
                    // on or after the adjusted start counts as covered; no end date is checked
                    // here.
                    cal.setTimeInMillis(purchase.getPurchaseTime());
                    subscription.adjustDate(cal);
                    if (KioskDateUtils.fromCalendar(cal) <= item.getPublishDate()) {
                        res = purchase;
                        return res;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The proof comes from the live inventory purchase (original JSON plus signature) when one is
     * found. Otherwise it falls back to the stored proof. The result is null for free items, when
     * nothing is found, or on an IOException.
     */
    private PurchaseProof getItemPurchaseProof(@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");

        PurchaseProof res = null;

        if (item.isFree()) {
            return res;
        }

        if (mInventory != null) {
            Purchase p = getItemPurchase(item);
            if (p != null)
                return new PurchaseProof(p.getOriginalJson(), p.getSignature());
        }

        try {
            res = mPurchaseStore.getPurchaseProof(item);
        } catch (IOException ex) {
            Log.e(TAG, "Error getting", ex);
        }

        return res;
    }

    /**
     * An item counts as bought if it is free, has a live purchase, is flagged as a zero-price
     * purchase, or has a stored proof. An IOException while checking the store counts as not
     * bought.
     */
    private boolean isItemBought(@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");

        if (item.isFree() || (getItemPurchase(item) != null)
                || mPrefsHelper.isZeroPriceItemBought(item.getId())) {
            return true;
        }

        try {
            return mPurchaseStore.hasPurchaseProof(item);
        } catch (IOException ex) {
            Log.e(TAG, "Error getting", ex);
            return false;
        }
    }



    //----------------------------------------------------------------------------------------------
    // Subscription data getters

    public ActiveSubscription getActiveSubscription() {
        // Returns the first subscription, in data store order, whose product has a purchase in the
        // inventory, paired with that purchase time. It returns null without an inventory, so
        // purchases consumed from the inventory are not found here.
        if (mInventory != null) {
            List<Subscription> subscriptions = mDataStore.getSubscriptions(mNewsstandAlias);
            for (Subscription subscription : subscriptions) {
                Product product = mDataStore.getProduct(subscription.getProductId());
                if (product != null) {
                    Purchase purchase = mInventory.getPurchase(product.getMarketSku());
                    if (purchase != null) {
                        return new ActiveSubscription(subscription, purchase.getPurchaseTime());
                    }
                }
            }
        }
        return null;
    }

    public List<Subscription> getSubscriptions() {
        return mDataStore.getSubscriptions(mNewsstandAlias);
    }

    //----------------------------------------------------------------------------------------------
    // Data getters

    public List<Period> getPeriods() {
        return mDataStore.getPeriods(mNewsstandAlias);
    }

    public boolean hasKiosk() {
        return mDataStore.hasKiosk(mNewsstandAlias);
    }

    public boolean hasOldItems() {
        return mDataStore.hasOldItems(mNewsstandAlias);
    }



    //----------------------------------------------------------------------------------------------
    // Download state

    public Progress getDownloadProgress (@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");
        return SDownloader.getDownloadProgress(item.getId());

    }
    //----------------------------------------------------------------------------------------------
    // Regions

    public List<Region> getRegions() {
        return mDataStore.getRegions(mNewsstandAlias);
    }

    public Region getSelectedRegion() {
        String selectedRegionId = mPrefsHelper.getSelectedRegionId();
        List<Region> regionList = mDataStore.getRegions(mNewsstandAlias);
        // A single region is returned whatever the saved preference is. Otherwise the saved id
        // must match; an empty list or no match gives null.
        if (regionList.size() == 1) {
            return regionList.get(0);

        } else {
            for (Region r : regionList) {
                if (r.getId().equals(selectedRegionId)) {
                    return r;
                }
            }
            return null;
        }
    }

    public void setSelectedRegionId(String regionId) {
        mPrefsHelper.setSelectedRegionId(regionId);
    }

    public boolean needsRegionSelection() {
        // Selection is needed only with more than one region and no region matching the saved id.
        return mDataStore.getRegions(mNewsstandAlias).size() > 1  &&  (getSelectedRegion() == null);
    }


    //----------------------------------------------------------------------------------------------

    public enum EngineUsabilityState
    {
        UNUSABLE,
        LIMITED,
        FULLY_USABLE
    }

    public enum EngineRunState
    {
        NONE,
        INITIALIZING,
        RUNNING,
        FAILED
    }


    //----------------------------------------------------------------------------------------------

    public static final String ACTION_ITEM_BOUGHT = "ru.solnonix.kiosk.action.ITEM_BOUGHT";

    public static final String ACTION_SUBSCRIPTION_BOUGHT = "ru.solnonix.kiosk.action.SUBSCRIPTION_BOUGHT";

    public static final String EXTRA_PRODUCT_ID = "ru.solnonix.kiosk.extra.PRODUCT_ID";
    public static final String EXTRA_ITEM_ID = "ru.solnonix.kiosk.extra.ITEM_ID";
    public static final String EXTRA_SUBSCRIPTION_ID = "ru.solnonix.kiosk.extra.SUBSCRIPTION_ID";

    //----------------------------------------------------------------------------------------------

    public static final String ACTION_ENGINE_STATE_CHANGED = "ru.solnonix.kiosk.action.ENGINE_STATE_CHANGED";

    public static final String EXTRA_RUN_STATE = "ru.solnonix.kiosk.extra.RUN_STATE";
    public static final String EXTRA_USABILITY_STATE = "ru.solnonix.kiosk.extra.USABILITY_STATE";
    public static final String EXTRA_ERROR_INFO = "ru.solnonix.kiosk.extra.ERROR_INFO";

    //----------------------------------------------------------------------------------------------
    // Purchasing

    private void storePurchasesLocally() {
        // Without an inventory there is nothing to persist, and stored proofs are left as they
        // are.
        if (mInventory == null)
            return;

        boolean sharedSkus = getResources().getBoolean(R.bool.shared_skus);

        List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
        for (Purchase p : mInventory.getPurchases()) {
            // in-app purchases are handled only if skus are shared
            boolean pIsInapp = p.getItemType().equals("inapp");
            if (pIsInapp  &&  !sharedSkus)
                continue;

            try {
                // A proof is written only if none exists, but the purchase is queued for
                // consumption either way, so each startup retries consumption of purchases still
                // in the inventory.
                if (!mPurchaseStore.hasPurchaseProof(p))  mPurchaseStore.store(p);
                purchasesToConsume.add(p);
            } catch (IOException ex) {
                Log.e(TAG, "Couldn't store purchase ", ex);
            }
        }

        // Consumption runs synchronously on the stage-3 worker. Results are read by index against
        // purchasesToConsume, and each successfully consumed SKU is erased from the in-memory
        // inventory; such items are then recognised through their stored proof.
        if (sharedSkus) {
            List<IabResult> irs = mIabHelper.consumeSync(purchasesToConsume);
            for (int i=0; i<irs.size(); ++i) {
                if (irs.get(i).isSuccess()) {
                    mInventory.erasePurchase(purchasesToConsume.get(i).getSku());
                }
            }
        }

    }

    /**
     * Buys a subscription. Unlike the item overload, this one has no free-item or usability check,
     * and an unknown product is only logged.
     */
    public void launchPurchase(@NonNull final Activity activity,
                               int requestCode,
                               @NonNull final Subscription subscription
    ) {
        if (activity == null)
            throw new NullPointerException("activity");
        if (subscription == null)
            throw new NullPointerException("subscription");

        final Product product = mDataStore.getProduct(subscription.getProductId());
        if (product == null) {
            Log.e(TAG, "Attempt to launch purchase of a subscription with unknown sku");

        } else {
            JsonObject devPayload = new JsonObject();
            devPayload.addProperty("product_id", product.getProductId());
            devPayload.addProperty("adjust_date", subscription.getDateAdjust());
            devPayload.addProperty("duration", subscription.getDuration());
            // The device clock at launch time is recorded next to the subscription's adjust rule
            // and duration.
            devPayload.addProperty("device_purchase_time", System.currentTimeMillis());

            IabHelper.OnIabPurchaseFinishedListener listener
                = new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                        if (!result.isSuccess()) {
                            return;
                        }

                        // The purchase is added to the inventory at once so getActiveSubscription
                        // and getItemPurchase see it. The proof is written on a separate thread,
                        // and the broadcast does not wait for that write.
                        mInventory.addPurchase(info);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mPurchaseStore.store(info);
                                } catch (IOException ex) {
                                    Log.e(TAG, "Couldn't store purchase: " + ex);
                                }
                            }
                        }).start();

                        LocalBroadcastManager.getInstance(SEngine.this).sendBroadcast(
                            new Intent(SEngine.ACTION_SUBSCRIPTION_BOUGHT)
                                .putExtra(SEngine.EXTRA_SUBSCRIPTION_ID, product.getProductId())
                        );

                        // Notifies the backup service that app data changed after each successful
                        // subscription purchase.
                        new BackupManager(SEngine.this).dataChanged();
                    }
                };
            mIabHelper.launchPurchaseFlow(
                activity,
                product.getMarketSku(), requestCode, listener,
                devPayload.toString()
            );
        }
    }

    public void launchPurchase(@NonNull final Activity activity,
                        int requestCode,
                        @NonNull final Item item
    ) {
        if (activity == null) throw new NullPointerException("activity");
        if (item == null) throw new NullPointerException("item");

        // Free items and any state short of FULLY_USABLE make this return without a purchase flow
        // or broadcast.
        if (item.isFree()) {
            return;
        }
        if (!isFullyFunctional()) {
            return;
        }

        final Product product = mDataStore.getProduct(item.getProductPrimaryId());
        if (product == null) {
            Log.w(TAG, "Attempt to buy an item with no corresponding product");

        } else {
            JsonObject devPayload = new JsonObject();
            devPayload.addProperty("item_id", item.getId());
            devPayload.addProperty("product_id", product.getProductId());

            // Read once per launch and captured by the listener, so the branch taken at completion
            // matches the setting at launch.
            final boolean sharedSkus = getResources().getBoolean(R.bool.shared_skus);

            IabHelper.OnIabPurchaseFinishedListener listener
                = new IabHelper.OnIabPurchaseFinishedListener() {
                    // With shared SKUs the purchase has already gone through consumption, so it is
                    // not added to the inventory, and ownership then rests on the stored proof.
                    void onWholeTaskFinished(IabResult result, Purchase info) {
                        if (!sharedSkus)
                            mInventory.addPurchase(info);

                        LocalBroadcastManager.getInstance(SEngine.this).sendBroadcast(
                            new Intent(SEngine.ACTION_ITEM_BOUGHT)
                                .putExtra(SEngine.EXTRA_PRODUCT_ID, product.getProductId())
                                .putExtra(SEngine.EXTRA_ITEM_ID, item.getId())
                        );

                        new BackupManager(SEngine.this).dataChanged();
                    }

                    @Override
                    public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
                        if (!result.isSuccess()) {
                            return;
                        }

                        if (sharedSkus) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The proof is stored before consuming. If store throws,
                                        // consumeSync is skipped, yet completion is still posted,
                                        // so ITEM_BOUGHT is broadcast in both cases.
                                        mPurchaseStore.store(info);
                                        mIabHelper.consumeSync(Arrays.asList(info));
                                    } catch (IOException ex) {
                                        Log.e(TAG, "Couldn't store purchase: " + ex);
                                    }

                                    mUiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onWholeTaskFinished(result, info);
                                        }
                                    });
                                }
                            }).start();

                        } else {
                            onWholeTaskFinished(result, info);
                        }
                    }
                };

            // A free SKU skips the billing flow: the item is flagged in prefs, which isItemBought
            // checks, and ITEM_BOUGHT is posted without a BackupManager call.
            if (Product.isFreeSku(product.getMarketSku())) {
                mPrefsHelper.setZeroPriceItemBought(item.getId());
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(SEngine.this).sendBroadcast(
                            new Intent(SEngine.ACTION_ITEM_BOUGHT)
                                .putExtra(SEngine.EXTRA_PRODUCT_ID, product.getProductId())
                                .putExtra(SEngine.EXTRA_ITEM_ID, item.getId()));
                    }
                });

            } else {
                mIabHelper.launchPurchaseFlow(
                    activity,
                    product.getMarketSku(), requestCode, listener,
                    devPayload.toString()
                );
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Downloading

    public void launchDownload(@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");

        // The proof may be null, for instance for free items; it is passed on unchanged along with
        // the primary product id.
        PurchaseProof p = getItemPurchaseProof(item);
        String productId = item.getProductPrimaryId();

        SDownloader.startActionDownload(this, item, productId, p);
    }

    @NonNull
    public ItemState getItemState(@NonNull Item item) {
        if (item == null) throw new NullPointerException("item");

        if (item.getProductContentId() == null) {
            return ItemState.UNKNOWN;
        }

        if (SDownloader.isDownloading(item.getId()))
            return ItemState.SAVING;

        if (mDataStore.getLocalPathForItem(item.getId()).exists())
            return ItemState.SAVED;

        if (isItemBought(item))
            return ItemState.BOUGHT;

        if (isFullyFunctional() && (mDataStore.getProduct(item.getProductPrimaryId()) != null))
            return ItemState.NOT_BOUGHT;

        return ItemState.UNKNOWN;
    }

    /**
     * An IOException from creating the marker file propagates to beginInitStage1, which logs it
     * and continues.
     */
    private void ensureDownloadDirectory() throws IOException {
        File pubPathOld = new File(getExternalFilesDir(null), "downloads");
        File pubPathNew = mDataStore.getLocalFilesPath();

        // If both the old "downloads" folder and the new path exist, nothing is moved and only a
        // warning is logged. If only the old one exists, it is renamed to the new path.
        if (pubPathOld.exists()  &&  pubPathNew.isDirectory()) {
            Log.w(TAG, "Both "+pubPathOld+" and "+pubPathNew+" exist");
        } else if (pubPathOld.exists()  &&  !pubPathNew.isDirectory()) {
            pubPathOld.renameTo(pubPathNew);
        }
        // A plain file sitting at the new path is deleted so the directory can be created there.
        if (!pubPathNew.isDirectory()) {
            if (pubPathNew.exists()) {
                pubPathNew.delete();
            }
            pubPathNew.mkdirs();
        }


        // The ".nomedia" marker is created once; the media-mounted broadcast is sent only on the
        // run that creates it.
        File nomedia = new File(pubPathNew, ".nomedia");
        if (!nomedia.exists()) {
            nomedia.createNewFile();
            try {
                // tell android that the media directory has changed
                sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://"+ Environment.getExternalStorageDirectory())
                ));
            } catch (Exception ex) {
                Log.w(TAG, "Couldn't notify android about media directory changes");
            }
        }
    }
}
