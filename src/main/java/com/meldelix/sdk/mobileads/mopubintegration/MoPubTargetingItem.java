/*
 * Carries the keyword string that MoPub adapters pass to setKeywords. Its constructor is
 * package-private.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargetingItem;

public class MoPubTargetingItem extends ThirdPartyTargetingItem {

    private String mKeywords;

    MoPubTargetingItem(String keywords) {
        mKeywords = keywords;
    }

    public String getKeywords() {
        return mKeywords;
    }

}
