/*
 * Parses one product's JSON details into fields read through getters. optString stores a missing
 * key as an empty string, so only malformed JSON makes the constructor throw.
 */
package com.obviren.erc0127.purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class SKUDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String priceAmountMicros;
    String priceCurrencyCode;

    public SKUDetails(String jsonSkuDetails) throws JSONException {
        // The one-argument form records the item type as inapp.
        this("inapp", jsonSkuDetails);
    }

    public SKUDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        // mType comes from the JSON and is separate from the caller-given mItemType;
        // launchPurchaseFlowInternal checks this one.
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        priceAmountMicros = o.optString("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPriceAmountMicros() { return priceAmountMicros; }
    public String getPriceCurrencyCode() {  return priceCurrencyCode; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }

    public double getPriceDouble() {
        // Converts micros to currency units: 4990000 gives 4.99. An absent key was stored as an
        // empty string, which fails to parse and returns 0 like any other unreadable value. From
        // the constructors alone, the null branch is never taken.
        if (priceAmountMicros != null) {
            long l = 0;
            try {
                l = Long.parseLong(priceAmountMicros);
            } catch (Exception e) {
                return 0;
            }
            double f = l;
            return f / 1000000;
        } else {
            return 0;
        }
    }
}
