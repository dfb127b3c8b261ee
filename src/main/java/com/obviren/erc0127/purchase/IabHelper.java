/*
 * Runs the in-app billing exchange with BillingService and delivers every outcome to listeners on
 * the main thread through mHandler. startSetup must finish successfully before purchase, query or
 * consume calls, which otherwise throw IllegalStateException. A purchase flow keeps its request
 * code, item type and listener in fields until handleActivityResult reads the returned intent.
 * Inventory queries and consumption run on new threads and post their results back. dispose nulls
 * the service and the listener; after that, pending callbacks are dropped and background calls
 * fail through checkService.
 */
package com.obviren.erc0127.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import billing.BillingService;

/**
 * The app's in-app billing helper: talks to the store's billing service (version 3 calls) and
 * calls its listeners back on the UI thread. Setup first, then inventory queries, the purchase
 * flow (its activity result goes to handleActivityResult) and consumption; dispose at the end.
 */
public class IabHelper {
    /**
     * Zero is the success code. Any other store response is passed on to listeners unchanged
     * inside an IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // the helper's own error codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // keys of the billing service's answers
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private final Context mContext;
    // Kept for signature checks; the app's public_key is a placeholder, so purchases are not
    // signature-checked.
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread,
     * whichever thread posted it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BillingService mService;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * mSetupDone is set only after billing support is confirmed. mDisposed is never cleared once
     * set, so a new setup on a disposed helper never reports back.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mSubscriptionsSupported = false;

    // the purchase flow in progress
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks billing support; the listener hears of it on the UI
     * thread once the service is connected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws only once an earlier setup has completed.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        mService = BillingService.bind(mContext);
        // The support check is posted to the main thread rather than run here, so the listener is
        // called after startSetup returns, never during it.
        mHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                logDebug("Billing service connected.");
                String packageName = mContext.getPackageName();
                // Version 3 must support in-app items for setup to succeed. Any other answer ends
                // setup with that code and leaves mSetupDone false.
                int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    if (listener != null) listener.onIabSetupFinished(new IabResult(response, "결제 서비스를 사용할 수 없습니다."));
                    return;
                }
                // Subscription support is recorded but cannot fail setup. Without it, subscription
                // purchases are refused and inventory queries skip subscriptions.
                mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                mSetupDone = true;
                if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        logDebug("Disposing.");
        // Clearing the listener makes a later handleActivityResult return false instead of
        // reporting.
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen for result with requestCode; its result must be passed
     * to handleActivityResult, which calls the listener.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Refused before the service is asked, and the listener gets code -1009.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "정기 결제를 사용할 수 없습니다."), null);
            return;
        }
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        // extraData goes to the store unchanged with the purchase request.
        Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logError("Unable to buy item, error response: " + response);
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "구매를 시작할 수 없습니다."), null);
            return;
        }
        Intent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        // The flow's state is stored only after the store accepts, so a refused request leaves any
        // earlier pending listener in place.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        mPurchasingItemType = itemType;
        act.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Returns false when the result is not the purchase flow's; otherwise reads the purchase from
     * it and calls the flow's listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the request code differs or no flow is pending. The listener is
        // cleared before reporting, so each flow reports once even if the same result arrives
        // twice.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            logError("Null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "결제 결과를 받지 못했습니다."), null);
            return true;
        }
        // A missing response code defaults to 0, so an intent without it counts as success when
        // resultCode is RESULT_OK.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // RESULT_OK with code 0 parses the purchase. RESULT_OK with another code passes that code
        // on. RESULT_CANCELED becomes -1005 whatever the code. Any other resultCode becomes -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException | NullPointerException e) {
                logError("Failed to parse purchase data: " + purchaseData);
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "결제 정보를 읽지 못했습니다."), null);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + responseCode);
            listener.onIabPurchaseFinished(new IabResult(responseCode, "결제 중 문제가 생겼습니다."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + responseCode);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "결제가 취소되었습니다."), null);
        } else {
            logError("Purchase failed. Result code: " + resultCode);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "알 수 없는 결제 응답입니다."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Queries purchases together with item details, but with no extra item ids.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Queries the owned purchases (and, with querySkuDetails, the details of the owned items and
     * the given ones) off the UI thread; the listener gets the inventory on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Each query starts its own thread for the billing calls. The result, either success or
        // the IabException's result, is posted back to the main thread.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Dropped if the helper was disposed while the query ran.
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Purchases of a type are loaded before their details, so querySkuDetails can list the owned
     * ids. Subscriptions are queried only when setup found them supported.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        Inventory inv = new Inventory();
        queryPurchases(inv, ITEM_TYPE_INAPP);
        if (querySkuDetails) querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
        if (mSubscriptionsSupported) {
            queryPurchases(inv, ITEM_TYPE_SUBS);
            if (querySkuDetails) querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
        }
        return inv;
    }

    private void queryPurchases(Inventory inv, String itemType) throws IabException {
        BillingService service = checkService();
        logDebug("Querying owned items, item type: " + itemType);
        // A null continuation token requests the owned items from the start. This call is made
        // once per item type.
        Bundle ownedItems = service.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "구매 내역을 불러오지 못했습니다.");
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // A missing data list means no purchases. Signatures pair with the data by position, and a
        // missing signature list gives each purchase a null signature.
        for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); ++i) {
            try {
                inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList == null ? null : signatureList.get(i)));
            } catch (JSONException e) {
                // One unreadable entry fails the whole query instead of being skipped.
                throw new IabException(IABHELPER_BAD_RESPONSE, "구매 내역을 읽지 못했습니다.", e);
            }
        }
    }

    private void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws IabException {
        // Ids come first from the owned purchases of this type, then from the extra ids without
        // repeats. Owned a, b plus extra b, c give a, b, c.
        ArrayList<String> skuList = new ArrayList<>();
        for (Purchase p : inv.getAllPurchases()) {
            if (itemType.equals(p.getItemType())) skuList.add(p.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // With no ids nothing is asked, and the inventory gets no details for this type.
        if (skuList.isEmpty()) return;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = checkService().getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK || !skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            // A zero response without a details list is reported as -1002, so a failure never
            // carries the success code.
            throw new IabException(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "상품 정보를 불러오지 못했습니다.");
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            try {
                inv.addSkuDetails(new SKUDetails(itemType, json));
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "상품 정보를 읽지 못했습니다.", e);
            }
        }
    }

    void consume(Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // Checked before the service is contacted. A null or empty token is refused with -1002,
        // naming the item.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "구매 토큰이 없습니다: " + purchase.getSku());
        }
        logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
        int response = checkService().consumePurchase(3, mContext.getPackageName(), token);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "구매를 소진하지 못했습니다: " + purchase.getSku());
        }
        logDebug("Successfully consumed sku: " + purchase.getSku());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        // A single purchase is wrapped in a one-item list, so both listener kinds share one
        // worker.
        purchases.add(purchase);
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    /** Consumes each purchase off the UI thread; the listener gets the results on the UI thread. */
    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed in order, and one failure does not stop the rest.
                // results[i] belongs to purchases[i].
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException ex) {
                        results.add(ex.getResult());
                    }
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mDisposed) return;
                        // The single listener reads the first purchase and result, which are the
                        // only ones when called through consumeAsync with one purchase.
                        if (singleListener != null) singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            // IllegalStateException is unchecked, so a caller that skipped setup fails at once on
            // its own thread.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** The bound service, or an error when the helper was disposed meanwhile. */
    private BillingService checkService() throws IabException {
        // The field is read into a local once, so a concurrent dispose cannot null it between the
        // check and the use.
        BillingService service = mService;
        if (service == null) throw new IabException(IABHELPER_BAD_RESPONSE, "결제 서비스 연결이 끊어졌습니다.");
        return service;
    }

    void logDebug(String msg) {
        // Debug messages are logged only when enabled, while logError always logs.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
