/*
 * Shared behaviour for adapters that show MoPub ads. It adds a check that the line item's content
 * carries an ad unit id, and it pulls MoPub keywords out of the ad's third party targeting. It
 * also exposes the network name and creative id, which subclasses fill in once a load succeeds.
 * Clicks cannot be forced, and these adapters report themselves as direct, rotatable and reusable.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

public abstract class BaseMoPubCreativeAdapter extends BaseCreativeAdapter {
	private static final String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();

	protected String mNetwork;
	protected String mNetworkCreativeId;

	BaseMoPubCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
		super(ad, delegate, reportService);
	}

	@Override
	public void onAdVisible() {
	}

	@Override
	public void onAdHidden() {
	}

	@Override
	public void doExplicitClick() {
		if (AdLog.isEnabled()) {
			AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
		}
	}

	@Override
	public boolean isSafeToRotate() {
		return true;
	}

	@Override
	public boolean isDirect() {
		return true;
	}

	@Override
	public boolean isSafeToReuse() {
		return true;
	}

	/**
	 * The ad unit id from mContent.getVic() is checked only when the base validation passes. A
	 * null or empty id sets an error message on the result.
	 */
	@Override
	public AdValidation validateAd() {
		final AdValidation adValidation = super.validateAd();

		if (adValidation.isValid()) {
			final String adUnitId = mContent.getVic();

			if (adValidation.isValid() && TextUtils.isEmpty(adUnitId)) {
				adValidation.errorMessage = "mopub ad unit id is missing";
			}
		}

		return adValidation;
	}

	/**
	 * Returns null when the ad has no targeting or no item under the key mopub. A stored item of
	 * another class also yields null through ThirdPartyTargeting.get.
	 */
	protected String getKeywords() {
		String keywords = null;

		final ThirdPartyTargeting thirdPartyTargeting = mAd.getThirdPartyTargeting();
		if (thirdPartyTargeting != null) {
			final MoPubTargetingItem moPubTargetingItem = thirdPartyTargeting.get("mopub", MoPubTargetingItem.class);
			if (moPubTargetingItem != null) {
				keywords = moPubTargetingItem.getKeywords();
			}
		}

		return keywords;
	}

	public String getNetwork() {
		return mNetwork;
	}

	public String getNetworkCreativeId() {
		return mNetworkCreativeId;
	}

}
