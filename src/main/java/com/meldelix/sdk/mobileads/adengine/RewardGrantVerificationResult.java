package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * The result of the rewardedAdComplete call on the AdEngine.
 *
 */
public class RewardGrantVerificationResult extends AdEngineResult {

    public RewardGrantVerificationResult(SimpleHttpResponse httpResult) {
        super(httpResult);
    }
}
