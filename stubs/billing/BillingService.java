/*
 * Stand-in for Google Play's in-app billing service (version 3), which cannot be had here.
 * IabHelper reaches it through bind() as it would bind the store's service, and asks it with the
 * store's calls and Bundle keys. It answers unpaid: billing is available, it knows the details of
 * the app's three subscription items (monthly_0127_a1, monthly_0127_a2, yearly_0127_a1), it
 * holds no purchases, and its purchase flow (PurchaseFlowActivity) ends without payment, as the
 * store reports a user cancel. Nothing in the app can make it paid; only tests hand bind() another
 * service object (a subclass of their own) with setService.
 */
package billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The store's catalogue: id, type, title, price, price in micros. */
    private static final String[][] ITEMS = {
            {"monthly_0127_a1", "subs", "1개월 이용권 A", "₩9,900", "9900000000"},
            {"monthly_0127_a2", "subs", "1개월 이용권 B", "₩11,000", "11000000000"},
            {"yearly_0127_a1", "subs", "12개월 이용권", "₩99,000", "99000000000"},
    };

    private static BillingService service = new BillingService();

    /** Binds the store's service. */
    public static BillingService bind(Context context) {
        return service;
    }

    /** Tests only: the service bind() hands out from now on. */
    public static void setService(BillingService s) {
        service = s;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /** Details (JSON) of the asked items of that type that the store sells. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList(ITEM_ID_LIST);
        for (String[] item : ITEMS) {
            if (item[1].equals(type) && ids != null && ids.contains(item[0])) {
                try {
                    details.add(new JSONObject().put("productId", item[0]).put("type", item[1])
                            .put("title", item[2]).put("description", item[2]).put("price", item[3])
                            .put("price_amount_micros", Long.parseLong(item[4]))
                            .put("price_currency_code", "KRW").toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** The intent of the store's purchase screen for a sold item. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (String[] item : ITEMS) {
            if (item[0].equals(sku) && item[1].equals(type)) {
                Bundle answer = response(RESULT_OK);
                answer.putParcelable(BUY_INTENT, new Intent().setClassName(packageName, PurchaseFlowActivity.class.getName())
                        .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload));
                return answer;
            }
        }
        return response(RESULT_ITEM_UNAVAILABLE);
    }

    /** The purchases owned of that type: none. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }

    /** Nothing is owned, so nothing can be consumed. */
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    /** What the purchase screen returns: no payment is taken, so the flow ends unpaid. */
    public Intent purchaseFlowResult(String packageName, String sku, String type, String developerPayload) {
        return new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
    }

    protected static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }
}
