/*
 * Holds a reward's type, value and a validity string with its signature, and serializes all four
 * to JSON. The validity pair has no getters and is exposed only through toJson.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

public class IncentivizedReward
{

    private static final String NO_REWARD_TYPE = "NO_REWARD";

    private final String mType;
    public String getType() { return mType; }

    private final String mValue;
    public String getValue() { return mValue; }

    private final boolean mHasWorth;
    public boolean hasWorth() { return mHasWorth; }

    private final String mValidity;

    private final String mValiditySignature;

    public IncentivizedReward(final String type, final String reward, final String validity, final String validitySignature)
    {
        mType = type;
        mValue = reward;
        mValidity = validity;
        mValiditySignature = validitySignature;
        // A null type or the NO_REWARD marker gives no worth, and any other type string counts as
        // having worth.
        mHasWorth = mType != null && !NO_REWARD_TYPE.equals(mType);
    }

    public JSONObject toJson()
    {
        JSONObjectBuilder rewardJson = new JSONObjectBuilder();
        rewardJson.put("type", mType);
        rewardJson.put("value", mValue);
        rewardJson.put("validity", mValidity);
        rewardJson.put("validitySignature", mValiditySignature);
        return rewardJson.getJSONObject();
    }
}
