/*
 * Holds a user id and a marketplace string, both set once in the constructor and then only read
 * back through the two getters; neither value is checked for null.
 */
package com.amazon.iap.util;

/**
 * The current Amazon user and marketplace, as kept by DA2IapManager.
 */
public class UserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIapData(final String amazonUserId, final String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }
}
