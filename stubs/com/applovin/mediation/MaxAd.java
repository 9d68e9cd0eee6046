// Stand-in for AppLovin MAX SDK: a loaded ad: the ad unit it is for, served by the AppLovin network itself at the ad unit's price.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAd {
    private final String adUnitId;
    private final AppLovinSdkUtils.Size size;

    public MaxAd(String adUnitId, AppLovinSdkUtils.Size size) {
        this.adUnitId = adUnitId;
        this.size = size;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public double getRevenue() {
        return AppLovinSdk.revenue(adUnitId);
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }
}
