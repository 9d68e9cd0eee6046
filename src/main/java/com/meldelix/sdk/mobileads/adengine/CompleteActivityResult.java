package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

/**
 * A subclass of AdEngineResult to include a IncentivizedReward.
 *
 */
public class CompleteActivityResult extends AdEngineResult {

    interface IncentivizedRewardJsonKey {
        public static final String Type = "type";
        public static final String Value = "value";
        public static final String Validity = "validity";
        public static final String ValiditySignature = "validitySignature";
    }

    interface CompleteActivityResultKey {
        public static final String Reward = "reward";
    }

    /**
     * Null when the data is not a JSON object or has no "reward" object.
     */
    private IncentivizedReward mReward;

    /**
     * Constructor.
     * @param httpResult Data received back from the HTTP API response
     */
    public CompleteActivityResult(SimpleHttpResponse httpResult) {
        super(httpResult);
        // The parse runs after the base class has read the response, and it uses the same data.
        mReward = processData(getData());
    }

    /**
     * Gets the type from the reward
     * @return String type
     */
    public String getRewardType() {
        // Requires a reward. Check getReward() for null before calling this or getRewardValue.
        return mReward.getType();
    }

    /**
     * Gets the value from the reward
     * @return String value
     */
    public String getRewardValue() {
        return mReward.getValue();
    }

    /**
     * Gets the IncentivizedReward object associated with this result
     * @return IncentivizedReward reward
     */
    public IncentivizedReward getReward() {
        return mReward;
    }

    /**
     * Processes the JSONObject data associated with the API response, paying attention to the contained key/value Reward pair
     *
     * @param data API response data
     * @return IncentivizedReward containing the type and value data
     */
    private IncentivizedReward processData(Object data) {
        if (data instanceof JSONObject) {
            JSONObject jData = (JSONObject) data;
            JSONObject reward =
                    jData.optJSONObject(CompleteActivityResultKey.Reward);
            if (reward == null) {
                return null;
            }
            else {
                // optString yields "" for missing fields, so none of the reward's fields is null.
                return new IncentivizedReward(reward.optString(IncentivizedRewardJsonKey.Type),
                                        reward.optString(IncentivizedRewardJsonKey.Value),
                                        reward.optString(IncentivizedRewardJsonKey.Validity),
                                        reward.optString(IncentivizedRewardJsonKey.ValiditySignature));
            }
        }
        return null;
    }
}
