/*
 * Immutable value that holds one ad unit's prebid settings. The constructor fills every field, and
 * the getters only read them.
 */
package com.meldelix.sdk.mobileads.config;

/** The Amazon prebid configuration of one ad unit (from the EOS assignment "zade_amazon"). */
public class AmazonPrebidConfigData {
    private final String adPlacementName;
    private final String amazonAppId;
    private final String amazonUuId;
    /**
     * Sizes are stored as given; nothing here checks their range.
     */
    private final int height;
    private final int width;

    /**
     * The parameter order puts height before width, unlike the usual width-by-height order, so
     * callers must pass them in that order.
     */
    public AmazonPrebidConfigData(String adPlacementName, String adUnitId, String amazonAppId, String amazonUuId, int height, int width) {
        this.adPlacementName = adPlacementName;
        this.amazonAppId = amazonAppId;
        this.amazonUuId = amazonUuId;
        this.height = height;
        this.width = width;
    }

    public String getAdPlacementName() {
        return adPlacementName;
    }

    public String getAmazonAppId() {
        return amazonAppId;
    }

    public String getAmazonUuId() {
        return amazonUuId;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
