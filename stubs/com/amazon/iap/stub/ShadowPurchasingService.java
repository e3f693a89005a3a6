/*
 * Stand-in for the Amazon Appstore, the billing service behind the SDK's PurchasingService,
 * which can't be had here. A Robolectric shadow of PurchasingService (see robolectric.properties):
 * it answers each request with the SDK's own builders, later on the main looper, from the catalog
 * in stubs/amazon.sdktester.json and a signed-in stand-in user. It is unpaid: a purchase fails
 * unless a test sets it paid.
 */
package com.amazon.iap.stub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {
    public static final Map<String, Product> catalog = new HashMap<>();
    /* user id to the receipts of that user's purchases */
    private static final Map<String, List<Receipt>> histories = new HashMap<>();
    public static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    /* the signed-in user; null when signed out */
    public static String userId;
    /**
     * Every answer here reports this one fixed marketplace, whereas the Appstore reports the
     * signed-in user's own marketplace.
     */
    private static final String MARKETPLACE = "US";
    public static boolean paid;
    private static PurchasingListener listener;
    private static int updatesSent;

    static {
        reset();
    }

    public static void reset() {
        userId = "standin-user";
        paid = false;
        listener = null;
        updatesSent = 0;
        histories.clear();
        fulfillments.clear();
        catalog.clear();
        try {
            final JSONObject items = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/amazon.sdktester.json")), "UTF-8"));
            for (Iterator<String> skus = items.keys(); skus.hasNext(); ) {
                final String sku = skus.next();
                final JSONObject item = items.getJSONObject(sku);
                catalog.put(sku, new ProductBuilder().setSku(sku)
                        .setProductType(ProductType.valueOf(item.getString("itemType")))
                        .setPrice(item.getString("price")).setTitle(item.getString("title"))
                        .setDescription(item.getString("description"))
                        .setSmallIconUrl(item.getString("smallIconUrl")).build());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the stand-in's catalog", e);
        }
    }

    /* a new entitlement receipt, canceled when cancelDate isn't null */
    public static Receipt receipt(final String sku, final Date cancelDate) {
        // Receipts made here are always ENTITLED, whatever the item's type in the catalog.
        // Appstore receipts carry the type of the item that was bought.
        return new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
                .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date())
                .setCancelDate(cancelDate).build();
    }

    public static List<Receipt> history(final String user) {
        return histories.computeIfAbsent(user, u -> new ArrayList<>());
    }

    @Implementation
    protected static void registerListener(final Context context, final PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        final UserDataResponseBuilder response = new UserDataResponseBuilder().setRequestId(requestId);
        if (userId == null) {
            response.setRequestStatus(UserDataResponse.RequestStatus.NOT_SUPPORTED);
        } else {
            response.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user());
        }
        final UserDataResponse answer = response.build();
        answer(l -> l.onUserDataResponse(answer));
        return requestId;
    }

    @Implementation
    protected static RequestId getProductData(final Set<String> skus) {
        final RequestId requestId = new RequestId();
        final ProductDataResponseBuilder response = new ProductDataResponseBuilder().setRequestId(requestId);
        if (userId == null) {
            response.setRequestStatus(ProductDataResponse.RequestStatus.NOT_SUPPORTED);
        } else {
            final Map<String, Product> products = new HashMap<>();
            final Set<String> unavailable = new HashSet<>();
            for (final String sku : skus) {
                if (catalog.containsKey(sku)) {
                    products.put(sku, catalog.get(sku));
                } else {
                    unavailable.add(sku);
                }
            }
            response.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                    .setProductData(products).setUnavailableSkus(unavailable);
        }
        final ProductDataResponse answer = response.build();
        answer(l -> l.onProductDataResponse(answer));
        return requestId;
    }

    @Implementation
    protected static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(requestId);
        if (userId == null) {
            response.setRequestStatus(PurchaseResponse.RequestStatus.NOT_SUPPORTED);
        } else {
            response.setUserData(user());
            if (!catalog.containsKey(sku)) {
                response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU).setReceipt(receipt(sku, null));
            } else if (history(userId).stream().anyMatch(r -> r.getSku().equals(sku) && !r.isCanceled())) {
                response.setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
            } else if (!paid) {
                response.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
            } else {
                final Receipt receipt = receipt(sku, null);
                history(userId).add(receipt);
                response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
            }
        }
        final PurchaseResponse answer = response.build();
        answer(l -> l.onPurchaseResponse(answer));
        return requestId;
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(final boolean reset) {
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponseBuilder response = new PurchaseUpdatesResponseBuilder().setRequestId(requestId);
        if (userId == null) {
            response.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED);
        } else {
            final List<Receipt> receipts = history(userId);
            final int from = reset ? 0 : updatesSent;
            // Pages hold a fixed two receipts in this stub, while the Appstore chooses its own
            // page size.
            updatesSent = Math.min(from + 2, receipts.size());
            response.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                    .setReceipts(new ArrayList<>(receipts.subList(from, updatesSent)))
                    .setHasMore(updatesSent < receipts.size());
        }
        final PurchaseUpdatesResponse answer = response.build();
        answer(l -> l.onPurchaseUpdatesResponse(answer));
        return requestId;
    }

    @Implementation
    protected static void notifyFulfillment(final String receiptId, final FulfillmentResult result) {
        // Only records the result for tests to read, whereas the SDK sends it on to the Appstore.
        fulfillments.put(receiptId, result);
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId(userId).setMarketplace(MARKETPLACE).build();
    }

    private static void answer(final Consumer<PurchasingListener> answer) {
        final PurchasingListener to = listener;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(to));
    }
}
