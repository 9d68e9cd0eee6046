/*
 * Contract for turning one key's JSON object into a targeting item.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import org.json.JSONObject;

public interface ThirdPartyTargetingItemSerializer {

    ThirdPartyTargetingItem fromJSON(final JSONObject data);

}
