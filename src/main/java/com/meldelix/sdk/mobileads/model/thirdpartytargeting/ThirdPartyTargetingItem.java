/*
 * Empty base type for per-key third party targeting items.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

public class ThirdPartyTargetingItem {

}
