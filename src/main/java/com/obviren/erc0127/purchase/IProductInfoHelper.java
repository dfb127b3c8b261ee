/*
 * Declares the lookup operations a purchase helper offers and the delegate it reports to.
 * loadProductInfo results arrive through onProductLoad or onProductLoadFail, and the other
 * callbacks cover purchases and inventory queries.
 */
package com.obviren.erc0127.purchase;

/**
 * A helper class for Android In App purchase.
 */

public interface IProductInfoHelper {

    public interface IProductInfoHelperDelegate {

        void onProductLoad(IProductInfoHelper productInfoHelper);

        void onProductLoadFail(String message);

        void onPurchaseSuccess(String productId);

        void onPurchaseFail(String message);

        void onQueryInventory(Inventory invenTory);

        void onQueryInventoryFail(String message);
    }


    public boolean isAndroidIAP();

    public boolean hasProduct(String productId);

    public String getProductPriceString(String productId);

    public void dispose();

    public String getPurchaseAction();

    public void loadProductInfo(final IProductInfoHelperDelegate delegate);
}
