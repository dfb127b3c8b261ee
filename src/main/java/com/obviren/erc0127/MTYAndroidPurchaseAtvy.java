/*
 * Runs one in-app billing step chosen by the launching intent: after the product helper reports
 * its products loaded in onStart, it either buys the item named by the "itemId" extra or, when
 * "restoreCoupon" is true, restores existing purchases. A bought item is posted to the server
 * through the data manager; only when that post answers with code 0 is the purchase consumed and
 * the main tab activity opened with actions to reload and show coupons. Restoring posts qualifying
 * purchases synchronously on a background thread, then opens the same screen. Activity results
 * with request code 10610 are handed to the helper.
 */
package com.obviren.erc0127;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.purchase.AndroidProductInfoHelper;
import com.obviren.erc0127.purchase.IProductInfoHelper;
import com.obviren.erc0127.purchase.IabHelper;
import com.obviren.erc0127.purchase.IabResult;
import com.obviren.erc0127.purchase.Inventory;
import com.obviren.erc0127.purchase.Purchase;
import com.obviren.erc0127.util.LayoutUtil;

import java.util.List;

public class MTYAndroidPurchaseAtvy extends AppCompatActivity implements IabHelper.OnIabPurchaseFinishedListener {
    private AndroidProductInfoHelper androidProductInfoHelper;
    private String itemId;
    /**
     * Read once in onCreate from the intent extra of the same name, defaulting to false; the
     * product-load callback uses it to pick between restoring and buying.
     */
    private boolean restoreCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_purchase);
        TextView title = findViewById(R.id.title);
        // Both extras are read here, before onStart builds the helper, so the callback in onStart
        // sees them already set.
        this.restoreCoupon = getIntent().getBooleanExtra("restoreCoupon", false);
        this.itemId = getIntent().getStringExtra("itemId");
        if (this.restoreCoupon) {
            title.setText("이용권을 불러오고 있습니다.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new helper is built on every start, so coming back to this activity loads products
        // again and repeats the buy or restore step.
        this.androidProductInfoHelper = new AndroidProductInfoHelper(this);
        this.androidProductInfoHelper.loadProductInfo(new AndroidProductInfoHelper.AbstractProductInfoHelperDelegate() {
            @Override
            public void onProductLoad(IProductInfoHelper productsInfoHelper) {
                super.onProductLoad(productsInfoHelper);
                if (MTYAndroidPurchaseAtvy.this.restoreCoupon) {
                    MTYAndroidPurchaseAtvy.this.restoreCoupon();
                } else {
                    MTYAndroidPurchaseAtvy.this.buyItem();
                }
            }
        });
    }

    private void restoreCoupon() {
        final String userId = MTYDataManager.getInstance(this).getUserId();
        // Runs only after products have loaded; a null or empty purchase list skips the background
        // work and opens the coupon screen straight away.
        this.androidProductInfoHelper.queryInventory(new AndroidProductInfoHelper.AbstractProductInfoHelperDelegate() {
            public void onQueryInventory(Inventory inventory) {
                final List<Purchase> items = inventory.getAllPurchases();
                if (items != null && items.size() > 0) {
                    // The posts are synchronous calls, so they run off the main thread;
                    // onPostExecute runs after the loop ends, so the coupon screen opens only once
                    // every qualifying purchase has been posted.
                    new AsyncTask() {
                        protected Object doInBackground(Object... objects) {
                            for (Purchase purchase : items) {
                                // Only purchases with state 0 are posted; for example, purchases
                                // with states 0, 1 and 0 give two posts.
                                if (purchase.getPurchaseState() == 0) {
                                    MTYDataManager.getInstance(MTYAndroidPurchaseAtvy.this).postSubscriptionPurchaseSync(userId, purchase.getItemType(), purchase.getToken(), purchase.getOrderId(), purchase.getSku());
                                }
                            }
                            return null;
                        }

                        protected void onPostExecute(Object result) {
                            MTYAndroidPurchaseAtvy.this.reloadCoupon();
                        }
                    }.execute(new Object[0]);
                } else {
                    MTYAndroidPurchaseAtvy.this.reloadCoupon();
                }
            }

            // On failure the reason is shown and the activity stays open without navigating
            // anywhere.
            public void onQueryInventoryFail(String reason) {
                LayoutUtil.complain(MTYAndroidPurchaseAtvy.this, reason);
            }
        });
    }

    private void reloadCoupon() {
        Intent resultIntent = new Intent(this, MTYMainTabAtvy.class);
        resultIntent.setFlags(603979776);
        // The steps for the main tab activity travel as one comma-separated string in the
        // "actions" extra.
        resultIntent.putExtra("actions", "reloadAll, gotoCoupon");
        startActivity(resultIntent);
    }

    private void buyItem() {
        this.androidProductInfoHelper.buyItem(this.itemId, this);
    }

    /**
     * The purchase is recorded on the server before it is consumed, so if the server answers with
     * any code other than 0 the purchase stays unconsumed and a message is shown instead of the
     * coupon screen.
     */
    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
        if (result.isSuccess()) {
            String userId = MTYDataManager.getInstance(this).getUserId();
            String itemType = purchase.getItemType();
            String signedData = purchase.getToken();
            String signature = purchase.getOrderId();
            String sku = purchase.getSku();
            MTYDataManager.getInstance(this).postSubscriptionPurchase(userId, itemType, signedData, signature, sku, new MTYNetworkManager.DataHandler() {
                public void handleData(Object object, int code) {
                    if (code == 0) {
                        MTYAndroidPurchaseAtvy.this.androidProductInfoHelper.consumeAsync(purchase);
                        MTYAndroidPurchaseAtvy.this.gotoCoupon();
                        return;
                    }
                    LayoutUtil.complain(MTYAndroidPurchaseAtvy.this, "구매 정보를 저장하지 못했습니다.\n이용권 불러오기를 눌러주세요.");
                }
            });
            return;
        }
        // The helper's message is appended to the dialog text, and pressing the button closes this
        // activity.
        LayoutUtil.confirm(this, "", "구매 실패하였습니다. 다시 시도해주세요.\n\n- 사유 : \n" + result.getMessage(), "확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MTYAndroidPurchaseAtvy.this.finish();
            }
        });
    }

    private void gotoCoupon() {
        Intent resultIntent = new Intent(this, MTYMainTabAtvy.class);
        resultIntent.setFlags(603979776);
        resultIntent.putExtra("actions", "reloadAll, gotoCoupon");
        startActivity(resultIntent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10610) {
            this.androidProductInfoHelper.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
