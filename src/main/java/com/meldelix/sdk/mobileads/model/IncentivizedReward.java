package com.meldelix.sdk.mobileads.model;

public class IncentivizedReward
{

    private static final String NO_REWARD_TYPE = "NO_REWARD";

    private final String mType;
    public String getType() { return mType; }

    private final String mValue;
    public String getValue() { return mValue; }

    private final boolean mHasWorth;
    public boolean hasWorth() { return mHasWorth; }

    public IncentivizedReward(final String type, final String reward)
    {
        mType = type;
        mValue = reward;
        mHasWorth = mType != null && !NO_REWARD_TYPE.equals(mType);
    }

}
