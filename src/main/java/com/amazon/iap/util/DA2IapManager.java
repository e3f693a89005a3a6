/*
 * Tracks the signed-in store user and whether the packs can be offered, and turns entitlement
 * receipts into purchases registered with DA2Activity. The purchasing listener feeds it: user data
 * goes to setAmazonUserId, product data goes to enablePurchaseForSkus and disablePurchaseForSkus,
 * and receipts go to handleReceipt. The two pieces of state, productAvailable and userIapData, are
 * combined only in refreshProductAvailability, which pushes the result to the activity. A change
 * to either one therefore reaches the game only after that method runs. Granting reads the
 * marketplace from userIapData, so a user must be set before receipts are handled.
 */
package com.amazon.iap.util;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.appsomniacs.da2.DA2Activity;

import java.util.Map;
import java.util.Set;

/**
 * IAP manager that tracks the current Amazon user and grants entitlement purchases.
 */

public class DA2IapManager {
    private static final String TAG = "Da2IAPManager";
    private final DA2Activity mainActivity;
    /**
     * Set true when any of the five pack SKUs is returned in product data, and set false when any
     * is reported unavailable or a request fails; on its own it never reaches the activity.
     */
    private boolean productAvailable ;
    private UserIapData userIapData;


    public DA2IapManager(DA2Activity mainActivity) {
      this.mainActivity = mainActivity;

    }


    /**
     * Called by DA2PurchasingListener when user data is received.
     * A null user ID clears the current user.
     *
     * @param newAmazonUserId The AmazonUserID for the current APK user
     * @param newAmazonMarketplace The current marketplace
     */
    public void setAmazonUserId(final String newAmazonUserId, final String newAmazonMarketplace) {
        /*
         * If we don't have an Amazon User ID that means the user isn't logged in;
         * clear out any previous user.
         */
        if (newAmazonUserId == null) {
            // Only a change from a known user to no user triggers a refresh, so repeated null
            // calls do nothing.
            if (userIapData != null) {
                userIapData = null;
                refreshProductAvailability();
            }
        } else if (userIapData == null || !newAmazonUserId.equals(userIapData.getAmazonUserId())) {
            // A repeat call with the same ID keeps the existing UserIapData, including its
            // marketplace, and skips the refresh. A new ID replaces it and re-evaluates
            // availability: with productAvailable true, a new user sends true to the activity.
            userIapData = new UserIapData(newAmazonUserId,newAmazonMarketplace);
            refreshProductAvailability();
        }
    }

    /**
     * Only ever sets the flag to true and never refreshes the activity; a map holding none of the
     * five SKUs leaves the flag as it was.
     */
    public void enablePurchaseForSkus(Map<String, Product> productData) {
        // Simplistic mode: if any of the ones we want
        // are visible, it's available.
        if (productData.containsKey(DA2Sku.PROPACK.getSku())
                || productData.containsKey(DA2Sku.BATTLEPACK1.getSku())
                || productData.containsKey(DA2Sku.BATTLEPACK2.getSku())
                || productData.containsKey(DA2Sku.BATTLEPACK3.getSku())
                || productData.containsKey(DA2Sku.BATTLEPACK4.getSku())) {
            productAvailable = true;

        }
    }

    /**
     * Any one of the five SKUs in the set clears the flag and shows a warning, even if the other
     * packs are available. The listener calls this after enablePurchaseForSkus so that an
     * unavailable pack wins. It does not refresh the activity itself.
     */
    public void disablePurchaseForSkus(Set<String> disabledSkus) {
        if (disabledSkus.contains(DA2Sku.PROPACK.getSku())
                || disabledSkus.contains(DA2Sku.BATTLEPACK1.getSku())
                || disabledSkus.contains(DA2Sku.BATTLEPACK2.getSku())
                || disabledSkus.contains(DA2Sku.BATTLEPACK3.getSku())
                || disabledSkus.contains(DA2Sku.BATTLEPACK4.getSku())) {
            productAvailable=false;
            mainActivity.showDialog("Warning","the product isn't available now! ");

        }
    }

    public void disableAllPurchases() {
        productAvailable = false;
        refreshProductAvailability();
    }

    /**
     * The activity sees true only when a product was found and a user is known; for example,
     * productAvailable true with userIapData null sends false.
     */
    public void refreshProductAvailability() {
        mainActivity.setProductAvailable(productAvailable && userIapData != null);
    }


    public void deactivate() {
    }

    public void activate() {
    }



    /**
     * Only entitlement receipts are acted on; receipts of any other product type are dropped
     * without a log or a dialog.
     */
    public void handleReceipt(final String requestId, final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;
        }

    }

    public void purchaseFailed(final String sku) {

        mainActivity.showDialog("Warning","Purchase failed!");
    }


    public UserIapData getUserIapData() {
        return userIapData;
    }


    /* handle an entitlement product */

    private void grantEntitlementPurchase(final Receipt receipt, final UserData userData) {

        // Precondition: a user must already be set, because the marketplace is read from
        // userIapData; onPurchaseResponse sets the user just before it hands over the receipt.
        final DA2Sku receiptSku = DA2Sku.fromSku(receipt.getSku(), userIapData.getAmazonMarketplace());
        /* just to be sure it's a kind of sku */
        final boolean validSku =
             receiptSku == DA2Sku.PROPACK ||
             receiptSku == DA2Sku.BATTLEPACK1 ||
             receiptSku == DA2Sku.BATTLEPACK2 ||
             receiptSku == DA2Sku.BATTLEPACK3 ||
             receiptSku == DA2Sku.BATTLEPACK4;

        // fromSku returns null for any SKU string outside the five packs, so an unknown SKU takes
        // this branch and the store is told the item cannot be fulfilled.
        if(!validSku) {
            // Notify Amazon that the SKU from the returned receipt is not
            // still valid and we can no longer distribute that property.
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        }
        else{
            try {
                // The activity receives the whole receipt as JSON together with the enum's SKU
                // string. A failure here is caught locally, so it is only logged and never shown
                // to the user.
                mainActivity.registerPurchase(receipt.toJSON().toString(), receiptSku.getSku());
            } catch (Throwable t) {
                Log.e(TAG, "Failed to grant entitlement purchase, with error " +t.getMessage());
            }
        }
    }


    /**
     * Called to verify the purchase.
     *
     * At the moment, we don't do any of the verification here.
     *
     * @param userData user data for the purchase request
     * @return true if the purchase is verified, otherwise false
     */
    private boolean verifyReceiptFromYourService(final String receipt, final UserData userData){
        return true;
    }

    private void handleEntitlementPurchase(final Receipt receipt, final UserData userData) {

        // Any Throwable from revoking, verifying or granting ends in a logged error and a Purchase
        // Error dialog that carries the exception message.
        try {
            if (receipt.isCanceled()) {
                revokeEntitlement(receipt, userData.getUserId());
            } else if (!verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                mainActivity.showDialog("Verification Error","Purchase cannot be verified, please retry later.\n" +
                        "If the issue persists please contact support@game-studio.example");

            } else {
                grantEntitlementPurchase(receipt, userData);
            }
        } catch (Throwable t){
            final String alertMessage;
            if(t != null) {
                alertMessage = "Purchase cannot be completed, please retry.\n" +
                    "Error:\"" + t.getMessage();
            }
            else{
                alertMessage = "Undefined Error\"\n" + "If the issue persists please contact support@game-studio.example";
            }
            Log.e(TAG,alertMessage,t);

            mainActivity.showDialog("Purchase Error",alertMessage);
        }
    }

    // Revocation is not handled on the client.
    private void revokeEntitlement(final Receipt receipt, final String userId) {
    }



    /**
     * Plain holder for one entitlement's receipt, user, SKU and dates, with no checks in its
     * setters.
     */
    public static class EntitlementRecord {
        /**
         * The date fields start at 0 by Java default, not at this value, so a record reports
         * DATE_NOT_SET only if a setter stores it.
         */
        public static final long DATE_NOT_SET = -1L;
        private long     cancelDate;
        private String   receiptId;
        private String   userId;
        private String   sku;
        private long     purchaseDate;

        public long getCancelDate() {
            return cancelDate;
        }

        public void setCancelDate(long canceldate) {
            this.cancelDate = canceldate;
        }

        public String getReceiptId() {
            return receiptId;
        }

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getSku() {
            return sku;
        }

        public void setSku(String skuId) {
            this.sku = skuId;
        }

        public long getPurchaseDate() {
            return purchaseDate;
        }

        public void setPurchaseDate(long date) {
            this.purchaseDate = date;
        }
    }

}
