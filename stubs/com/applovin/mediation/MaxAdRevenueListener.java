// Stand-in for AppLovin MAX SDK: receives the revenue of each ad shown.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
