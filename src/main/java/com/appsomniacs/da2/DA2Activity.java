/*
 * Shows one button per pack in a vertical list and sends each click to the Appstore as a purchase
 * of that pack's sku string. The answers come back through the DA2PurchasingListener registered in
 * onCreate, which wraps this activity's DA2IapManager. Each resume activates the manager and asks
 * for the user's data and for product data on every sku; each pause deactivates the manager.
 * Ownership lives in the purchases preferences: registerPurchase stores a receipt under its sku,
 * and once that key exists the pack's button shows as owned and stays disabled. The static
 * identity methods reach the preferences through the last created instance, so onCreate must have
 * run first.
 */
package com.appsomniacs.da2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import com.amazon.device.iap.PurchasingService;
import com.amazon.iap.util.DA2IapManager;
import com.amazon.iap.util.DA2PurchasingListener;
import com.amazon.iap.util.DA2Sku;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The game's activity: one button per pack, bought through the Amazon Appstore.
 */
public class DA2Activity extends Activity {
    /**
     * Set in onCreate and never cleared. Before any activity exists it is null, so getContext
     * returns null and the static identity helpers throw a NullPointerException.
     */
    private static DA2Activity instance;
    private DA2IapManager iapManager;
    private final Map<DA2Sku, Button> packButtons = new EnumMap<DA2Sku, Button>(DA2Sku.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        iapManager = new DA2IapManager(this);
        PurchasingService.registerListener(getApplicationContext(), new DA2PurchasingListener(iapManager));

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final DA2Sku sku : DA2Sku.values()) {
            final Button button = new Button(this);
            // The purchase result is not handled here; it arrives later at the listener registered
            // above.
            button.setOnClickListener(v -> PurchasingService.purchase(sku.getSku()));
            packButtons.put(sku, button);
            layout.addView(button);
        }
        setContentView(layout);
        // Must come after the loop, because showPack looks each button up in packButtons. Every
        // button starts disabled, and packs already in the purchases preferences show as owned.
        setProductAvailable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iapManager.activate();
        PurchasingService.getUserData();
        final Set<String> skus = new HashSet<String>();
        for (final DA2Sku sku : DA2Sku.values()) {
            skus.add(sku.getSku());
        }
        PurchasingService.getProductData(skus);
    }

    @Override
    protected void onPause() {
        iapManager.deactivate();
        super.onPause();
    }

    public static Context getContext() {
        return instance;
    }

    /* The game keeps the claimed identity in its native code; here it is kept in the preferences. */
    public static void nativeSetIdentity(final String userId, final String deviceId) {
        identity().edit().putString("userId", userId).putString("deviceId", deviceId).apply();
    }

    public static String nativeGetClaimedIdentity() {
        return identity().getString("userId", null);
    }

    public static void setIdentity(final String userId) {
        nativeSetIdentity(userId, Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static void verifyInventory() {
        // With true, the Appstore sends the whole purchase history from the first page, not only
        // the changes since the last request.
        PurchasingService.getPurchaseUpdates(true);
    }

    public void showDialog(final String title, final String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void registerPurchase(final String receipt, final String sku) {
        purchases().edit().putString(sku, receipt).apply();
        // The receipt was just stored, so showPack marks this pack owned and disabled. The other
        // buttons keep their current state.
        showPack(DA2Sku.fromSku(sku, null), false);
    }

    public void setProductAvailable(final boolean available) {
        for (final DA2Sku sku : DA2Sku.values()) {
            showPack(sku, available);
        }
    }

    private void showPack(final DA2Sku sku, final boolean available) {
        final boolean owned = purchases().contains(sku.getSku());
        final Button button = packButtons.get(sku);
        button.setText(owned ? sku.name() + " (owned)" : sku.name());
        // For example, with products available an unbought pack gives true, while an owned pack
        // gives false whatever the value of available.
        button.setEnabled(available && !owned);
    }

    private static SharedPreferences identity() {
        return getContext().getSharedPreferences("identity", MODE_PRIVATE);
    }

    private SharedPreferences purchases() {
        return getSharedPreferences("purchases", MODE_PRIVATE);
    }
}
