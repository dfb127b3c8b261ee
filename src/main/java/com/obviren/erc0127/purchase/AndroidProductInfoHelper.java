/*
 * Wraps IabHelper to load prices and run purchases for three fixed product IDs. loadProductInfo
 * must succeed first. It creates mHelper, runs setup, queries details for the fixed list and
 * caches the Inventory. hasProduct, getProductPriceString, buyItem and getInventory read that
 * cache without a null check. buyItem consumes any purchases already in the inventory before
 * launching the store flow.
 */
package com.obviren.erc0127.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.obviren.erc0127.R;
import com.obviren.erc0127.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for Android In App purchase.
 */

public class AndroidProductInfoHelper implements IProductInfoHelper {


    /**
     * Created by loadInventory, so it is null before the first load and set back to null when
     * setup fails. Until a load succeeds, dispose, queryInventory, consumeAsync and
     * onActivityResult would throw NullPointerException.
     */
    private IabHelper mHelper;

    private Context context;

    /**
     * Progress dialog shown while prices load; replaced before each new query and dismissed when
     * the query finishes.
     */
    private ProgressDialog loadingDialog;

    // (arbitrary) request code for the purchase flow
    public static final int PURCHASE_REQUEST_CODE = 10610;

    /**
     * Cached query result. It is null until a load succeeds, and reset to null when a query fails
     * or throws, which makes loadProductInfo query again on its next call.
     */
    private Inventory inventory;

    public AndroidProductInfoHelper(Context context) {

        this.context = context;
    }

    public boolean hasProduct(String productId) {

        return inventory.hasDetails(productId);
    }

    public String getProductPriceString(String productId) {

        SKUDetails skuDetails = inventory.getSkuDetails(productId);

        // A productId missing from the inventory yields a null SKUDetails, and this line then
        // throws NullPointerException.
        return skuDetails.getPrice();
    }

    public void dispose() {

        mHelper.dispose();
    }

    public String getPurchaseAction() {

        // Package name plus ".buy_item"; for example, a package com.example.app gives
        // com.example.app.buy_item.
        return context.getPackageName() + ".buy_item";
    }

    @Override
    public void loadProductInfo(final IProductInfoHelperDelegate delegate) {

        // After one successful load the cached inventory answers at once, so the delegate can be
        // called before this method returns.
        if (this.inventory == null) {

            loadInventory(delegate);
        } else {

            delegate.onProductLoad(this);
        }
    }

    /**
     * Unlike loadInventory, this result goes only to the delegate and is never stored in
     * inventory.
     */
    public void queryInventory(final IProductInfoHelperDelegate delegate) {

        // given
        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (result.isSuccess()) {
                    delegate.onQueryInventory(inventory);
                } else {
                    delegate.onQueryInventoryFail(result.getMessage());

                }
            }
        };

        // action
        mHelper.queryInventoryAsync(queryInventoryFinishedListener);
    }

    /**
     * google play 의 inventory 정보를 내려받아서 정보를 출력한다.
     *
     * @param delegate
     */
    private void loadInventory(final IProductInfoHelperDelegate delegate) {

        // initialize
        String base64EncodedPublicKey = context.getString(R.string.public_key);
        // Setup is asynchronous; the price query below runs only from its callback.
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        // given
        IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {

                // A failed setup disposes and drops the helper without calling the delegate, so
                // the caller gets neither onProductLoad nor onProductLoadFail.
                if (!result.isSuccess()) {

                    mHelper.dispose();

                    mHelper = null;
                    return;
                }

                // Guards against the helper or context having been cleared while setup was
                // running.
                if (mHelper == null) return;
                if (context == null) return;

                // 상품 정보를 불러옵니다.
                List<String> itemList = new ArrayList<String>();
                itemList.add("monthly_0127_a1");
                itemList.add("monthly_0127_a2");
                itemList.add("yearly_0127_a1");

                // Closes any dialog left from an earlier load, so that only one is showing.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                try {

                    // Any failure to show the dialog is ignored, and loading continues without it.
                    loadingDialog = LayoutUtil.startLoading(context, " 가격 정보를 가져오고 있습니다.");
                } catch (Exception e) {

                    loadingDialog = null;
                }

                try {
                    mHelper.queryInventoryAsync(true, null, itemList, new IabHelper.QueryInventoryFinishedListener() {

                        public void onQueryInventoryFinished(IabResult result,
                                                             Inventory inv) {

                            // The dialog is closed first, whatever the query result.
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            loadingDialog = null;

                            if (result.isSuccess()) {

                                // Only a successful query fills the cache used by the getters and
                                // buyItem.
                                inventory = inv;

                                delegate.onProductLoad(AndroidProductInfoHelper.this);
                            } else {
                                inventory = null;

                                delegate.onProductLoadFail(result.getMessage());
                            }

                        }
                    });
                } catch (Exception e) {
                    // A query that throws clears the cache and returns without calling the
                    // delegate.
                    inventory = null;
                    return;
                }
            }
        };

        // action
        mHelper.startSetup(setupFinishedListener);
    }

    public void buyItem(final String itemId, final IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {

        // given
        IabHelper.OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                launchPurchaseFlowInternal(itemId, onIabPurchaseFinishedListener);
            }
        };

        // action
        if (inventory.getAllPurchases() != null && inventory.getAllPurchases().size() > 0) {

            mHelper.consumeAsync(inventory.getAllPurchases(), onConsumeMultiFinishedListener);
        } else {
            // 이미 디바이스에 구매한 정보가 없을 경우 바로 launch
            launchPurchaseFlowInternal(itemId, onIabPurchaseFinishedListener);
        }
    }

    /**
     * 상품 종류에 맞는 구매 플로우를 시작한다.
     * @param itemId
     * @param onIabPurchaseFinishedListener
     */
    private void launchPurchaseFlowInternal(String itemId, IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener) {

        SKUDetails skuDetails = inventory.getSkuDetails(itemId);

        if (skuDetails != null) {

            // Type "subs" selects the subscription flow and any other type the one-time flow. Both
            // paths cast context to Activity, so purchases need the helper to be built with an
            // Activity.
            if ("subs".equals(skuDetails.getType())) {

                mHelper.launchSubscriptionPurchaseFlow(((Activity) context), itemId, PURCHASE_REQUEST_CODE,
                        onIabPurchaseFinishedListener, null);

            } else {

                mHelper.launchPurchaseFlow(((Activity) context), itemId, PURCHASE_REQUEST_CODE,
                        onIabPurchaseFinishedListener, null);

            }
        } else {

            // 4: 구매할 수 없는 상품 (item unavailable)
            IabResult result = new IabResult(4, "구매할 수 없는 상품입니다.");
            // The failure is reported immediately through the caller's listener, with a null
            // Purchase.
            onIabPurchaseFinishedListener.onIabPurchaseFinished(result, null);
        }
    }

    public Inventory getInventory() {

        return inventory;
    }

    /**
     * 구글 플레이 결제 완료시 결제의 성공/실패와 관계없이 해당 메소드를 호출하여 onActivityResult 호출
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void consumeAsync(final Purchase purchase) {

        // Consumes a single purchase with no listener, so its outcome is not reported back.
        mHelper.consumeAsync(purchase, null);
    }

    public boolean isAndroidIAP() {

        return true;
    }

    /**
     * Empty bodies for every delegate callback, so a caller can subclass it and override only the
     * ones it needs.
     */
    public static class AbstractProductInfoHelperDelegate implements IProductInfoHelperDelegate {

        @Override
        public void onProductLoad(IProductInfoHelper productInfoHelper) {

        }

        @Override
        public void onProductLoadFail(String message) {

        }

        @Override
        public void onPurchaseSuccess(String productId) {

        }

        @Override
        public void onPurchaseFail(String message) {

        }

        @Override
        public void onQueryInventory(Inventory invenTory) {

        }

        @Override
        public void onQueryInventoryFail(String message) {

        }
    }
}
