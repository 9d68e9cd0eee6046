/*
 * Names the three creative adapter kinds: banner, interstitial and rewarded.
 */
package com.meldelix.sdk.mobileads;

public enum CreativeAdapterType {
	/**
	 * Banner
	 */
	CreativeBannerAdapter,

	/**
	 * Interstitial
	 */
	CreativeInterstitialAdapter,

	/**
	 * Rewarded
	 */
	CreativeRewardedAdapter,
}
