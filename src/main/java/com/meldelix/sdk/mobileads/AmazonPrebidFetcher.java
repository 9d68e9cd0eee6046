package com.meldelix.sdk.mobileads;

/** Fetches an Amazon prebid for an ad unit before the mediator loads it. */
public interface AmazonPrebidFetcher {

    interface FetcherCallback {
        void onSuccess(Object adResponse);

        void onFailed(Object error);
    }

    void performPrebidAdLoad(FetcherCallback callback);
}
