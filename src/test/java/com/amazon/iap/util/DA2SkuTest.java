/*
 * Checks that every pack's sku string maps back to that pack, whether a marketplace or null is
 * given, and that an unknown sku maps to null.
 */
package com.amazon.iap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DA2SkuTest {

    @Test
    public void fromSkuFindsThePackInAnyMarketplace() {
        for (DA2Sku sku : DA2Sku.values()) {
            assertEquals(sku, DA2Sku.fromSku(sku.getSku(), "US"));
            assertEquals(sku, DA2Sku.fromSku(sku.getSku(), null));
        }
        assertNull(DA2Sku.fromSku("com.example.da2.unknown", "US"));
    }
}
