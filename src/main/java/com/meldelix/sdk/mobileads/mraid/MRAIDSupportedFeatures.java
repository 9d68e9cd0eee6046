/*
 * Builds a JSON string, once per instance, that describes which MRAID features the device offers.
 * Each constructor probes the device through the static supports* methods, passes the six flags to
 * getJson, and keeps the result in mJson. Only the SMS probe queries the device. The telephone,
 * calendar and store-picture probes report false, and inline video reports true.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

public class MRAIDSupportedFeatures {
	/**
	 * Serialized feature JSON, fixed at construction, so every getJson() call returns the same
	 * string.
	 */
	private final String mJson;

	public MRAIDSupportedFeatures (
		final Context context)
	{
		// Delegates with facebook and disableSms both false, so the SMS flag comes from the
		// telephony probe.
		this (
			context,
			false,
			false);
	}

	public MRAIDSupportedFeatures (
		final Context context,
		final boolean facebook)
	{
		this (
			context,
			facebook,
			false);
	}

	/**
	 * Constructs a new instance.
	 * @param context The Context used to determine support flags.
	 */
	public MRAIDSupportedFeatures (
		final Context context,
		final boolean facebook,
		final boolean disableSms)
	{
		// When disableSms is true, the SMS flag is forced to false and supportsSms is never
		// called. Otherwise the flag follows the telephony feature; for example, a tablet without
		// telephony gives "sms": false.
		mJson = MRAIDSupportedFeatures.getJson (
			( disableSms)
				? ( false )
				: ( supportsSms (
					context )),
			supportsTel (
				context ),
			supportsCalendarEvent (
				context ),
			supportsStorePicture (
				context ),
			supportsInlineVideo (),
			facebook );
	}

	public String getJson () {
		return mJson;
	}

	/**
	 * Key names written by getJson. All of them except SupportedFeatures name entries inside the
	 * nested object.
	 */
	static interface
	MRAIDSupportedFeaturesJsonKey
	{
		String
		Calendar
			= "calendar";
		String
		Facebook
			= "FacebookSDK";
		String
		InlineVideo
			= "inlineVideo";
		String
		Sms
			= "sms";
		String
		StorePicture
			= "storePicture";
		String
		SupportedFeatures
			= "supportedFeatures";
		String
		Tel
			= "tel";
	}

	/**
	 * SMS support is inferred from the telephony system feature alone, so any device that reports
	 * telephony gets true.
	 */
	public static boolean supportsSms (
		final Context context)
	{
		return context
				.getPackageManager()
				.hasSystemFeature (
					PackageManager.FEATURE_TELEPHONY );
	}

	/**
	 * @param context The Context used to determine support flags.
	 */
	public static boolean supportsTel (
		final Context context)
	{
		// Reports false whatever the device or context.
		return false;
	}

	/**
	 * @param context The Context used to determine support flags.
	 */
	public static boolean supportsCalendarEvent (
		final Context context)
	{
		// Reports false whatever the device or context.
		return false;
	}

	/**
	 * @param context The Context used to determine support flags.
	 */
	public static boolean supportsStorePicture (
		final Context context)
	{
		// Reports false whatever the device or context.
		return false;
	}

	public static boolean supportsInlineVideo ()
	{
		return true;
	}

	/**
	 * Nests the six flags in an inner object under the key supportedFeatures, giving the shape
	 * {"supportedFeatures": {"sms": ..., "tel": ..., "calendar": ..., ...}}.
	 */
	static final String getJson (
		final boolean supportsSms,
		final boolean supportsTel,
		final boolean supportsCalendarEvent,
		final boolean supportsStorePicture,
		final boolean supportsInlineVideo,
		final boolean facebook)
	{
		final JSONObjectBuilder supportedFeaturesBuilder
			= new JSONObjectBuilder ();
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.Sms,
			supportsSms );
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.Tel,
			supportsTel );
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.Calendar,
			supportsCalendarEvent );
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.StorePicture,
			supportsStorePicture );
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.InlineVideo,
			supportsInlineVideo );
		supportedFeaturesBuilder.put (
			MRAIDSupportedFeaturesJsonKey.Facebook,
			facebook );
		// The root holds only the nested object. MRAIDWebView sends this string to the page as a
		// change event after the page finishes loading.
		final JSONObjectBuilder rootBuilder
			= new JSONObjectBuilder ();
		rootBuilder.put (
			MRAIDSupportedFeaturesJsonKey.SupportedFeatures,
			supportedFeaturesBuilder.getJSONObject ());
		return rootBuilder.toString ();
	}
}
