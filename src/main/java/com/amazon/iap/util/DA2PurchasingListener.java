/*
 * Receives the store's asynchronous responses and routes them into DA2IapManager and the static
 * native bridge on DA2Activity. User data sets the current user, and product data decides whether
 * the packs can be offered. Purchase responses and purchase updates hand receipts to the manager
 * for granting. Most paths end in refreshProductAvailability or disableAllPurchases, which are
 * what push availability to the activity. The native side keeps its own claimed identity, which
 * purchase handling compares with the store's user ID and overwrites from it.
 */
package com.amazon.iap.util;

import android.provider.Settings;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.appsomniacs.da2.DA2Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of the PurchasingListener interface. Forwards the
 * Amazon Appstore responses to the IAP manager and the native code.
 */
public class DA2PurchasingListener implements PurchasingListener {

    private static final String TAG = "Da2PurchasingListener";
    private final DA2IapManager iapManager;
    private String currentUserId = null;
    private String currentMarketplace = null;

    /**
     * Constructor
     *
     * @param iapManager IAP Manager
     */
    public DA2PurchasingListener(final DA2IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    /**
     * On user data response callback.
     *
     * @param response UserDataResponse contains the userId and marketplace
     * return by the Appstore SDK.
     */
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                final String userId = response.getUserData().getUserId();
                currentUserId = userId;
                currentMarketplace = response.getUserData().getMarketplace();

                // The identity goes to the activity before the manager is updated. verifyInventory
                // runs only on this successful path, after the manager already holds the user.
                DA2Activity.setIdentity( userId );

                /*
                 * At this point we know the user ID
                 */
                iapManager.setAmazonUserId(response.getUserData().getUserId(), response
                        .getUserData().getMarketplace());

                // do this if we know the identity.
                DA2Activity.verifyInventory();

                break;

            // Clearing the user makes the manager push false to the activity, but only if a user
            // was set before.
            case FAILED:
            case NOT_SUPPORTED:
                /*
                 * Either the call failed or the user does not have
                 * a valid Amazon Account.
                 */
                iapManager.setAmazonUserId(null, null);
                break;
        }
    }

    @Override
    /**
     * Callback from Amazon for product data.
     *
     * This is enough to determine availability of the product.
     */
    public void onProductDataResponse(final ProductDataResponse response) {


        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                /*
                 * Enable the available products and disable the unavailable ones.
                 */
                iapManager.enablePurchaseForSkus(response.getProductData());
                // Order matters: enabling comes first and disabling second, so one unavailable
                // pack turns availability off even when other packs were returned. For example,
                // PROPACK returned and BATTLEPACK3 unavailable ends with false and a warning
                // dialog.
                iapManager.disablePurchaseForSkus(response.getUnavailableSkus());


                // Neither call above updates the activity, so this refresh is what makes the
                // result visible.
                iapManager.refreshProductAvailability();

                break;

            case FAILED:
            case NOT_SUPPORTED:

                //   It's a bit heavy handed,
                //   but everything's off
                iapManager.disableAllPurchases();
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:

                // The user ID can be null / empty when switching user / removing user;
                // then fall back to the identity claimed by the native code.
                String storeID = response.getUserData().getUserId();
                // A non-empty store ID wins over the native claimed identity. When the two differ,
                // the native side is given the store ID with the device's ANDROID_ID and the
                // manager switches user; when they match, nothing changes.
                if (storeID != null && !storeID.isEmpty()) {
                    final String claimedID = DA2Activity.nativeGetClaimedIdentity();
                    if (claimedID == null || !claimedID.equals(storeID)) {
                        DA2Activity.nativeSetIdentity(storeID, Settings.Secure.getString(
                                DA2Activity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                        iapManager.setAmazonUserId(storeID, response.getUserData().getMarketplace());
                    }
                } else {
                    final String claimedUserID = DA2Activity.nativeGetClaimedIdentity();
                    // With no store ID and no claimed identity there is no one to grant receipts
                    // to, so purchases are turned off and the receipts are skipped.
                    if (claimedUserID == null || claimedUserID.isEmpty()) {
                        iapManager.disableAllPurchases();
                        break;
                    }
                    // The claimed identity only lets the check below pass; each receipt is still
                    // handled with the response's own user data.
                    storeID = claimedUserID;
                }

                if (storeID != null  && !storeID.isEmpty() ) {
                    for (final Receipt receipt : response.getReceipts()) {
                        iapManager.handleReceipt(response.getRequestId().toString(), receipt, response
                                .getUserData());
                    }
                    // Receipts arrive in pages; while hasMore is true, another update request is
                    // issued, and its response comes back through this same method.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    iapManager.refreshProductAvailability();
                    break;
                }
                iapManager.disableAllPurchases();
                // falls through

            case FAILED:
            case NOT_SUPPORTED:

               iapManager.disableAllPurchases();
                break;
        }
    }

    @Override
    /**
     * Process the PurchaseResponse which contains the request status information
     * and the status of the customer's attempt to purchase the item.
     *
     * @param response PurchaseResponse contains the information about
     * the customer's attempt to purchase the item.
     */
    public void onPurchaseResponse(final PurchaseResponse response) {

        final String requestUserId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        // Runs for every status, failures included, so the native identity follows the user of
        // each purchase response.
        DA2Activity.nativeSetIdentity( requestUserId, Settings.Secure.getString(DA2Activity.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID) );


        switch (status) {

            case SUCCESSFUL:
                /*
                 * If there is a successful purchase complete the item.  In this case unlocking the property
                 */
                final Receipt receipt = response.getReceipt();

                // The user is set before handleReceipt because granting reads the marketplace from
                // the manager's user data.
                iapManager.setAmazonUserId(response.getUserData().getUserId(),
                                            response.getUserData().getMarketplace());
                iapManager.handleReceipt(response.getRequestId().toString(),
                                         receipt, response.getUserData());
                iapManager.refreshProductAvailability();
                break;

            case INVALID_SKU:
                final String sku = response.getReceipt().getSku();
                final Set<String> skus = new HashSet<String>();
                // The single SKU is wrapped in a set so that disablePurchaseForSkus can be reused.
                // No refresh follows, so the activity keeps its last availability until the next
                // refresh.
                skus.add(sku);
                /*
                 * Disable purchases for the invalid SKU.
                 */
                iapManager.disablePurchaseForSkus(skus);

                break;
            case FAILED:
            case NOT_SUPPORTED:

                // a failed purchase may come without a receipt
                final Receipt failedReceipt = response.getReceipt();
                // A missing receipt gives a null SKU, which purchaseFailed accepts; the user sees
                // only a generic failure dialog.
                iapManager.purchaseFailed(failedReceipt != null ? failedReceipt.getSku() : null);
        }
    }
}
