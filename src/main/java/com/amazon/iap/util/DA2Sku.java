/*
 * Lists the five sellable SKUs, each with an optional marketplace restriction, and maps a
 * receipt's SKU string and marketplace back to its constant. fromSku checks the constants in order
 * and returns the first one whose SKU matches exactly and whose marketplace condition holds. That
 * condition holds if the marketplace argument is null, the constant is unrestricted, or the two
 * match ignoring case; with no match it returns null. Every constant is created with a null
 * marketplace, so the marketplace argument never changes the result: the battlepack2 SKU string
 * with any marketplace gives BATTLEPACK2, and any other string gives null. Adding a pack needs a
 * new constant plus matching branches here and in DA2IapManager's five-way checks.
 */
package com.amazon.iap.util;

/**
 * Enum for the SKUs we sell for DA2:
 * the pro pack and 4 battlepacks.
 */
public enum DA2Sku {
    /*
     * Pro pack.
     */
    PROPACK("com.example.da2.propack", null),

    /*
     * The first battle pack.
     */
    BATTLEPACK1("com.example.da2.battlepack1",null),

    /*
     * The second battle pack.
     */
    BATTLEPACK2("com.example.da2.battlepack2",null),

    /*
     * Third pack
     */
    BATTLEPACK3("com.example.da2.battlepack3",null),

    /*
     * Fourth pack
     */
    BATTLEPACK4("com.example.da2.battlepack4",null);

    /**
     * SKU for item
     */
    private final String sku;

    /**
     * Marketplace for the available product item.
     * Null indicates the item is available in all marketplaces.
     */
    private final String availableMarketplace;

    /**
     *  brute-force map
     *  from a SKU and marketplace to the enum.
     *
     * @param sku
     * @param marketplace
     * @return The enum matching the sku.
     */
    public static DA2Sku fromSku(final String sku, final String marketplace) {
        // get the product for the specified market
        return (PROPACK.getSku().equals(sku)) && (
            marketplace == null || PROPACK.getAvailableMarketplace() == null  ||
            PROPACK.getAvailableMarketplace().equalsIgnoreCase(marketplace)) ?
            PROPACK : (BATTLEPACK1.getSku().equals(sku)) && (
                marketplace == null || BATTLEPACK1.getAvailableMarketplace() == null  ||
                BATTLEPACK1.getAvailableMarketplace().equalsIgnoreCase(marketplace))
            ? BATTLEPACK1 : (BATTLEPACK2.getSku().equals(sku)) && (
                marketplace == null || BATTLEPACK2.getAvailableMarketplace() == null  ||
                BATTLEPACK2.getAvailableMarketplace().equalsIgnoreCase(marketplace))
            ? BATTLEPACK2
            : (BATTLEPACK3.getSku().equals(sku)) && (
                marketplace == null || BATTLEPACK3.getAvailableMarketplace() == null  ||
                BATTLEPACK3.getAvailableMarketplace().equalsIgnoreCase(marketplace))
            ? BATTLEPACK3 : (BATTLEPACK4.getSku().equals(sku)) && (
                marketplace == null || BATTLEPACK4.getAvailableMarketplace() == null  ||
                BATTLEPACK4.getAvailableMarketplace().equalsIgnoreCase(marketplace))
            ? BATTLEPACK4
            : null;
    }

    /**
     * Getter for SKU.
     *
     * @return SKU for the item
     */
    public String getSku() { return sku; }

    /**
     * Getter for available marketplace.
     *
     * @return Market place for the available SKU, or null if available in all markets.
     */
    public String getAvailableMarketplace() { return availableMarketplace; }

    /**
     * Make an enum for each  supported store SKU
     *
     * @param sku Product SKU associated to the item.
     * @param availableMarketplace Marketplace of the product.
     */
    DA2Sku(final String sku, final String availableMarketplace) {
        // Both values are fixed at construction. A null marketplace means the SKU is accepted in
        // every marketplace, and SKUs are compared by exact string equality, so case must match
        // the store's.
        this.sku = sku;
        this.availableMarketplace = availableMarketplace;
    }
}
