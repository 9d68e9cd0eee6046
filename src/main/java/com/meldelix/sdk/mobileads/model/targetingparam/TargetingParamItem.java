package com.meldelix.sdk.mobileads.model.targetingparam;

import java.util.Map;

/** The targeting key/value pairs a line item carries for one mediator. */
public class TargetingParamItem {

    private final Map<String, String> mTargetingKeyValuePairs;

    public TargetingParamItem(Map<String, String> targetingKeyValuePairs) {
        mTargetingKeyValuePairs = targetingKeyValuePairs;
    }

    public Map<String, String> getTargetingKeyValuePairs() {
        return mTargetingKeyValuePairs;
    }
}
