package com.appsomniacs.da2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.iap.stub.ShadowPurchasingService;
import com.amazon.iap.util.DA2IapManager;
import com.amazon.iap.util.DA2PurchasingListener;
import com.amazon.iap.util.DA2Sku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DA2ActivityTest {

    @Before
    public void resetAppstore() {
        ShadowPurchasingService.reset();
    }

    private static DA2Activity start() {
        return Robolectric.buildActivity(DA2Activity.class).setup().get();
    }

    /**
     * Relies on onCreate adding a single LinearLayout as the content, with its buttons added in
     * ordinal order, as values() returns them.
     */
    private static Button button(DA2Activity activity, DA2Sku sku) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(sku.ordinal());
    }

    /**
     * Reads the receipt string that registerPurchase stored under the pack's sku, or null when
     * none was stored.
     */
    private static String receiptOf(DA2Activity activity, DA2Sku sku) {
        return activity.getSharedPreferences("purchases", Context.MODE_PRIVATE).getString(sku.getSku(), null);
    }

    private static void assertDialog(String title, String message) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static void assertBuyable(DA2Activity activity, boolean buyable) {
        for (DA2Sku sku : DA2Sku.values()) {
            assertEquals(sku.name(), buyable, button(activity, sku).isEnabled());
        }
    }

    @Test
    public void startShowsOneEnabledButtonPerPack() {
        final DA2Activity activity = start();
        assertEquals(DA2Sku.values().length, ((ViewGroup) button(activity, DA2Sku.PROPACK).getParent()).getChildCount());
        for (DA2Sku sku : DA2Sku.values()) {
            assertEquals(sku.name(), button(activity, sku).getText().toString());
        }
        // Buttons start disabled in onCreate, so their being enabled here shows that the product
        // data answer arrived and made every pack available.
        assertBuyable(activity, true);
    }

    @Test
    public void signedOutCantBuyAndSignedInUserIsClaimed() {
        ShadowPurchasingService.userId = null;
        final DA2Activity signedOut = start();
        assertNull(DA2Activity.nativeGetClaimedIdentity());
        assertBuyable(signedOut, false);

        ShadowPurchasingService.userId = "standin-user";
        start();
        assertEquals("standin-user", DA2Activity.nativeGetClaimedIdentity());
    }

    @Test
    public void unavailablePackWarnsAndDisablesBuying() {
        // One missing sku is enough to disable every pack, not only the missing one.
        ShadowPurchasingService.catalog.remove(DA2Sku.BATTLEPACK2.getSku());
        final DA2Activity activity = start();
        assertDialog("Warning", "the product isn't available now! ");
        assertBuyable(activity, false);
    }

    @Test
    public void buyingAPack() {
        final DA2Activity activity = start();
        button(activity, DA2Sku.PROPACK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertDialog("Warning", "Purchase failed!");
        assertNull(receiptOf(activity, DA2Sku.PROPACK));

        ShadowPurchasingService.paid = true;
        button(activity, DA2Sku.PROPACK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String receiptId = ShadowPurchasingService.history("standin-user").get(0).getReceiptId();
        // The stored receipt is a string that contains the store's receipt id; it is not
        // necessarily the id alone.
        assertTrue(receiptOf(activity, DA2Sku.PROPACK).contains(receiptId));
        assertEquals("PROPACK (owned)", button(activity, DA2Sku.PROPACK).getText().toString());
        assertFalse(button(activity, DA2Sku.PROPACK).isEnabled());
        assertTrue(button(activity, DA2Sku.BATTLEPACK1).isEnabled());
        assertEquals("standin-user", DA2Activity.nativeGetClaimedIdentity());

        ShadowPurchasingService.catalog.remove(DA2Sku.BATTLEPACK1.getSku());
        button(activity, DA2Sku.BATTLEPACK1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertDialog("Warning", "the product isn't available now! ");
    }

    @Test
    public void restoringGrantsEveryPageOfPacks() {
        final List<Receipt> history = ShadowPurchasingService.history("standin-user");
        history.add(ShadowPurchasingService.receipt(DA2Sku.PROPACK.getSku(), null));
        history.add(ShadowPurchasingService.receipt(DA2Sku.BATTLEPACK2.getSku(), new Date()));
        history.add(ShadowPurchasingService.receipt("com.example.da2.retired", null));
        history.add(ShadowPurchasingService.receipt(DA2Sku.BATTLEPACK3.getSku(), null));
        final DA2Activity activity = start();

        assertTrue(receiptOf(activity, DA2Sku.PROPACK).contains(history.get(0).getReceiptId()));
        assertTrue(receiptOf(activity, DA2Sku.BATTLEPACK3).contains(history.get(3).getReceiptId()));
        assertEquals("BATTLEPACK3 (owned)", button(activity, DA2Sku.BATTLEPACK3).getText().toString());
        // The canceled receipt grants nothing, and the receipt for the unknown sku is reported
        // back to the store as UNAVAILABLE.
        assertNull(receiptOf(activity, DA2Sku.BATTLEPACK2));
        assertEquals(FulfillmentResult.UNAVAILABLE, ShadowPurchasingService.fulfillments.get(history.get(2).getReceiptId()));

        // After a restore, the claimed identity is set back to the store's user, even when another
        // identity was stored.
        DA2Activity.nativeSetIdentity("someone-else", "device");
        DA2Activity.verifyInventory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("standin-user", DA2Activity.nativeGetClaimedIdentity());
    }

    @Test
    public void purchaseUpdatesWithoutStoreUser() {
        final DA2Activity activity = start();
        final DA2PurchasingListener listener = new DA2PurchasingListener(new DA2IapManager(activity));
        final PurchaseUpdatesResponse noStoreUser = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("").setMarketplace("US").build())
                .setReceipts(Collections.singletonList(ShadowPurchasingService.receipt(DA2Sku.PROPACK.getSku(), null)))
                .setHasMore(false).build();

        // With nothing claimed, this response only leaves the buttons disabled.
        DA2Activity.nativeSetIdentity(null, "device");
        listener.onPurchaseUpdatesResponse(noStoreUser);
        assertBuyable(activity, false);

        // With an identity claimed, the blank store user is reported as a purchase error and the
        // receipt is not granted.
        DA2Activity.nativeSetIdentity("claimed-user", "device");
        listener.onPurchaseUpdatesResponse(noStoreUser);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final String message = shadowOf(dialog).getMessage().toString();
        assertEquals("Purchase Error", shadowOf(dialog).getTitle().toString());
        assertTrue(message, message.startsWith("Purchase cannot be completed, please retry.\nError:\""));
        assertNull(receiptOf(activity, DA2Sku.PROPACK));
    }
}
