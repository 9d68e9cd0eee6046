/*
 * Callback interface reporting whether completing an activity succeeded with a reward or failed
 * with an error.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface CompleteActivityListener {

    void onCompleteActivitySuccess(IncentivizedReward reward);
    void onCompleteActivityFailure(String errorCode, String errorMessage);

}
