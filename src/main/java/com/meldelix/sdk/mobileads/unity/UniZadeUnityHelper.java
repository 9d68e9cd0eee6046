/*
 * Static bridge that Unity calls to collect device information, hand over stored incentivized
 * credits, create and drive creative adapters, interstitial containers and dialogs, and send JSON
 * messages back to the game. Every piece of UI work is posted through sSharedHelper, so initialize
 * must have run, and its posted runnable must have finished, before any of those calls. Create and
 * show calls use waitForRunOnUiThread and block the caller until the UI thread returns a result.
 * They return null on error or timeout. Lifecycle calls such as load, visible, hidden, close and
 * destroy are posted without waiting. Outgoing Unity messages run on a fixed pool of ten threads.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.ImageCreativeAdapter;
import com.meldelix.sdk.mobileads.MRAIDCreativeAdapter;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class UniZadeUnityHelper extends UnityPlayerActivity implements
		UniZadeUnityNativeInterface {
	/**
	 * Keys of the flat JSON built by getDeviceInfo. Some keys appear only in some cases: AndroidId
	 * only without an advertising id, and ConnectionSubTypeId only on mobile networks.
	 */
	public static interface DeviceInfoKeys {
		String DeviceAdvertisingIdentifier = "device.idfa";
		String LimitedAdTracking = "device.limitedAdTracking";
		String AndroidId = "device.androidId";
		String UserAgent = "device.userAgent";
		String Locale = "device.locale";
		String Os = "device.os";
		String OsVersion = "device.osVersion";
		String Manufacturer = "device.manufacturer";
		String Model = "device.model";
		String CountryCode = "geo.countryCode";
		String Connection = "device.connection";
		String ConnectionSubTypeId = "device.connectionSubTypeId";
		String GamesList = "user.gamelist";
		String LayoutSize = "device.layoutSize";
		String Carrier = "device.carrier";
	}

	/**
	 * A timeout of zero makes waitForRunOnUiThread wait with no limit.
	 */
	private static final long DO_NOT_TIMEOUT = 0l;
	/**
	 * Milliseconds. The container, image adapter, confirmation dialog and progress dialog calls
	 * wait at most 300 ms.
	 */
	private static final long DEFAULT_WAIT_TIMEOUT = 300l;
	private static final String PENDING_CREDITS_SHARED_PREFS = "adengine_"
			+ "pendingcredits";
	private static final String LOG_TAG = UniZadeUnityHelper.class
			.getSimpleName();

	/**
	 * The one progress dialog shared by showProgressDialog and dismissProgressDialog. It is read
	 * and written only inside callables that run on the UI thread.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * Assigned on the UI thread by initialize and then used as the activity for posting UI work.
	 * It stays null until that runnable has run.
	 */
	private static UniZadeUnityHelper sSharedHelper;

	/**
	 * Ten worker threads used only by sendMessageInBackground.
	 */
	private static ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(10);

	/**
	 * Wraps the callable in a FutureTask, posts it, and blocks on get. If the caller is already on
	 * the UI thread, Activity.runOnUiThread runs the task at once, so get returns without
	 * deadlock. A null result is ambiguous: it can be the callable's own null, a timeout, an
	 * exception thrown by the callable, or an interruption.
	 */
	public static <T> T waitForRunOnUiThread(Activity activity,
			Callable<T> callable, long waitTimeOutMills) {
		FutureTask<T> task = new FutureTask<T>(callable);

		activity.runOnUiThread(task);

		try {
			if (waitTimeOutMills == DO_NOT_TIMEOUT) {
				return task.get();
			} else {
				return task.get(waitTimeOutMills, TimeUnit.MILLISECONDS);
			}
		} catch (TimeoutException e) {
			// The task is not cancelled, so it can still run on the UI thread later. Its result is
			// then discarded.
			Log.w(LOG_TAG, "Timeout while waiting for future task.", e);
		} catch (Exception e) {
			Log.w(LOG_TAG, "There was an error waiting for future result.", e);
		}

		return null;
	}

	/**
	 * Adapts a Runnable so a caller can block until it has finished. The result is always null.
	 */
	public static <T> T waitForRunOnUiThread(Activity activity,
			final Runnable runnable, long waitTimeOutMills) {
		return waitForRunOnUiThread(activity, new Callable<T>() {
			@Override
			public T call() throws Exception {
				runnable.run();

				return null;
			}

		}, waitTimeOutMills);
	}

	/**
	 * Waits with no time limit.
	 */
	public static <T> T waitForRunOnUiThread(Activity activity,
			Callable<T> callable) {
		return waitForRunOnUiThread(activity, callable, DO_NOT_TIMEOUT);
	}

	public static void runOnUiThread(Activity activity, Runnable task) {
		activity.runOnUiThread(task);
	}

	/**
	 * Posts the assignment without waiting. A helper call made before the UI thread runs it sees a
	 * null sSharedHelper.
	 */
	public static void initialize(Activity activity) {
		runOnUiThread(activity, new Runnable() {

			@Override
			public void run() {
				sSharedHelper = new UniZadeUnityHelper();
			}

		});
	}

	/**
	 * Turns every String preference into an IncentivizedCredit and puts its toJson under the same
	 * key. For example, stored {"imp1": "<credit json>"} becomes {"imp1": {...}}. An empty store
	 * gives "{}". Values that are not strings, or that fail to parse, are skipped but still
	 * deleted by the clear below.
	 */
	public static String getPendingCredits(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				PENDING_CREDITS_SHARED_PREFS, Context.MODE_PRIVATE);
		Map<String, ?> creditsMap = prefs.getAll();
		if (creditsMap == null) {
			return null;
		}

		JSONObject unityMap = new JSONObject();

		for (Map.Entry<String, ?> entry : creditsMap.entrySet()) {
			String key = entry.getKey();
			Object rawCredit = entry.getValue();

			if (rawCredit instanceof String) {
				IncentivizedCredit credit;
				try {
					credit = new IncentivizedCredit((String) rawCredit);

					unityMap.put(key, credit.toJson());
				} catch (JSONException e) {
					Log.w(LOG_TAG, "Error parsing IncentivizedCredit", e);
				}
			}
		}

		// The store is cleared only after the map has been built, so each credit is handed to
		// Unity once. commit writes synchronously before the string is returned.
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

		return unityMap.toString();
	}

	/**
	 * Builds one JSON object of device, locale, network, display and carrier details and returns
	 * it as a string.
	 */
	public static String getDeviceInfo(Context context) throws JSONException {
		JSONObject response = new JSONObject();

		GooglePlayServicesProxy proxy = GooglePlayServicesProxy.getInstance();

		if (proxy != null) {
			try {
				// If loading fails, the error is logged and getAdId is still read. Its result
				// decides which identifier is sent.
				proxy.loadAdvertisingInfo(context);
			} catch (Exception e) {
				AdLog.e(LOG_TAG, "Could not get GooglePlayServicesProxy proxy:",
						e);
			}

			// The advertising id and the limited-tracking flag go together. The Android ID is sent
			// only when no advertising id is available.
			String advertisingId = proxy.getAdId();
			if (advertisingId != null) {
				response.put(DeviceInfoKeys.DeviceAdvertisingIdentifier,
						advertisingId);
				response.put(DeviceInfoKeys.LimitedAdTracking,
						proxy.getLimitedAdTracking());
			} else {
				response.put(DeviceInfoKeys.AndroidId, Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID));
			}
		} else {
			response.put(DeviceInfoKeys.AndroidId, Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID));
		}

		// The user agent may be null. org.json's put with a null value removes the key rather than
		// storing null.
		response.put(DeviceInfoKeys.UserAgent, getDefaultUserAgent(context));
		response.put(DeviceInfoKeys.Os, "Android");
		response.put(DeviceInfoKeys.OsVersion, Build.VERSION.RELEASE);
		response.put(DeviceInfoKeys.Manufacturer, Build.MANUFACTURER);
		response.put(DeviceInfoKeys.Model, Build.MODEL);
		response.put(DeviceInfoKeys.Locale, Locale.getDefault().toString());
		// getCountry can be an empty string when the default locale has no region.
		response.put(DeviceInfoKeys.CountryCode, Locale.getDefault()
				.getCountry());

		addConnectionInfo(response, context);

		response.put(DeviceInfoKeys.GamesList,
				ConfigHelper.getXPromoInstalledGames(context));

		// Now use Android-only custom properties.
		addDisplayMetrics(response, context);

		addTelephonyInfo(response, context);

		return response.toString();
	}

	/**
	 * Only the screen layout size bucket is sent. Masking with SCREENLAYOUT_SIZE_MASK keeps the
	 * size bits, so a large screen gives 3 and is sent as "3". "-1" means the configuration could
	 * not be read.
	 */
	protected static void addDisplayMetrics(JSONObject response, Context context)
			throws JSONException {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int screenLayout = -1;

		try {
			screenLayout = context.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception getting screenLayout size", e);
		}

		response.put(DeviceInfoKeys.LayoutSize,
				Integer.toString(screenLayout));
	}

	/**
	 * Sends the network operator name. The key is left out when there is no telephony service.
	 */
	protected static void addTelephonyInfo(JSONObject response, Context context)
			throws JSONException {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null) {
			return;
		}

		response.put(DeviceInfoKeys.Carrier, tm.getNetworkOperatorName());
	}

	/**
	 * Returns null when WebSettings throws, so the caller's JSON then simply lacks the user-agent
	 * key.
	 */
	private static String getDefaultUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			// Nothing more we can do.
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG,
						"Could not get default user agent from WebSettings", e);
			}
			return null;
		}
	}

	/**
	 * Maps the active network to DISCONNECTED, MOBILE, WIFI or the upper-cased type name. For
	 * example, an Ethernet network gives "ETHERNET".
	 */
	protected static void addConnectionInfo(JSONObject response, Context context)
			throws JSONException {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		/* Is the device even connected? */
		if (info == null) {
			response.put(DeviceInfoKeys.Connection, "DISCONNECTED");
			return;
		}

		int type = info.getType();

		/* Mobile? */
		if (type == ConnectivityManager.TYPE_MOBILE) {
			response.put(DeviceInfoKeys.Connection, "MOBILE");
			// The numeric subtype as text; for example, an LTE network gives "13".
			response.put(DeviceInfoKeys.ConnectionSubTypeId,
					String.valueOf(info.getSubtype()));

			return;
		}

		/* Wifi? */
		if (type == ConnectivityManager.TYPE_WIFI) {
			response.put(DeviceInfoKeys.Connection, "WIFI");

			return;
		}

		/* Other */
		response.put(DeviceInfoKeys.Connection, info.getTypeName()
				.toUpperCase(java.util.Locale.US));
	}

	/**
	 * Runs on the UI thread with no timeout. The line item is parsed with a
	 * UniZadeIncentivizedCreditDelegate, the MRAID adapter is built with new Unity-side delegates,
	 * and then each delegate is linked back to the adapter. A parse failure returns null. An
	 * unknown placement name makes valueOf throw, and waitForRunOnUiThread turns that into null.
	 */
	public static CreativeAdapter createMraidCreativeAdapter(
			final Context context, final String rawLineItem,
			final String rawPlacementType) {
		Callable<CreativeAdapter> callable = new Callable<CreativeAdapter>() {
			@Override
			public CreativeAdapter call() throws Exception {
				LineItem lineItem;
				try {
					lineItem = LineItem.getAdForCreativeAdapter(new JSONObject(
							rawLineItem),
							new UniZadeIncentivizedCreditDelegate());
				} catch (JSONException e) {
					Log.w(LOG_TAG, "Unable to parse LineItem", e);

					return null;
				}

				MRAIDWebView.PlacementType placementType = MRAIDWebView.PlacementType
						.valueOf(rawPlacementType);

				UniZadeCreativeAdapterDelegate adapterDelegate = new UniZadeCreativeAdapterDelegate(
						context);

				UniZadeReportServiceDelegate reportServiceDelegate = new UniZadeReportServiceDelegate();

				UniZadeConfiguration configuration = new UniZadeConfiguration();

				MRAIDCreativeAdapter creativeAdapter = new MRAIDCreativeAdapter(
						lineItem, placementType, adapterDelegate,
						reportServiceDelegate, null, configuration);

				// The delegates exist before the adapter, so they can only receive its handle
				// after construction. They need it before the adapter is used.
				reportServiceDelegate.SetHandle(creativeAdapter);
				adapterDelegate.SetHandle(creativeAdapter);
				configuration.SetHandle(creativeAdapter);

				// Links the credit delegate only when the parsed line item actually holds it.
				if (lineItem.getIncentivizedCredit() != null
						&& lineItem.getIncentivizedCredit() instanceof UniZadeIncentivizedCreditDelegate) {
					((UniZadeIncentivizedCreditDelegate) lineItem
							.getIncentivizedCredit())
							.SetHandle(creativeAdapter);
				}

				return creativeAdapter;
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable);
	}

	/**
	 * Posts loadAd without waiting. A null adapter is ignored.
	 */
	public static void loadAdCreativeAdapter(final Context context,
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.loadAd(context);
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * Both arguments must be non-null, or nothing is posted.
	 */
	public static void showAdCreativeAdapter(
			final CreativeAdapter creativeAdapter,
			final UniZadeInterstitialAdContainerWrapper adContainerWrapper) {
		if (creativeAdapter == null || adContainerWrapper == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.showAd(adContainerWrapper.getContainer());
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * Runs on the caller's thread, not the UI thread. A null adapter counts as not translucent.
	 */
	public static boolean isAdTranslucentCreativeAdapterMethod(
			CreativeAdapter adapter) {
		if (adapter != null) {
			return adapter.isAdTranslucent();
		} else {
			return false;
		}
	}

	public static void onAdVisibleCreativeAdapter(
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.onAdVisible();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	public static void onAdHiddenCreativeAdapter(
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.onAdHidden();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	public static void requestCloseCreativeAdapter(
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.requestClose();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	public static void destroyAdCreativeAdapter(
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.destroyAd();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * Runs on the caller's thread. The flag is passed on only when the adapter is a
	 * BaseCreativeAdapter whose delegate is a UniZadeCreativeAdapterDelegate. Any other
	 * combination is ignored silently.
	 */
	public static void isCloseAllowedUpdateCreativeAdapter(
			CreativeAdapter adapter, boolean isCloseAllowed) {
		if (adapter == null || !(adapter instanceof BaseCreativeAdapter)) {
			return;
		}

		CreativeAdapterDelegate delegate = ((BaseCreativeAdapter) adapter)
				.getDelegate();
		if (delegate == null
				|| !(delegate instanceof UniZadeCreativeAdapterDelegate)) {
			return;
		}

		((UniZadeCreativeAdapterDelegate) delegate)
				.isCloseAllowedUpdate(isCloseAllowed);
	}

	public static void onCloseAllowedChangedCreativeAdapter(
			final CreativeAdapter creativeAdapter) {
		if (creativeAdapter == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				creativeAdapter.onCloseAllowedChanged();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * Built on the UI thread and awaited at most 300 ms. The result is null if the UI thread is
	 * busy longer than that.
	 */
	public static UniZadeInterstitialAdContainerWrapper createInterstitialAdContainer(
			final Context context) {
		Callable<UniZadeInterstitialAdContainerWrapper> callable = new Callable<UniZadeInterstitialAdContainerWrapper>() {

			@Override
			public UniZadeInterstitialAdContainerWrapper call() throws Exception {
				return new UniZadeInterstitialAdContainerWrapper(context);
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable, DEFAULT_WAIT_TIMEOUT);
	}

	public static void closeAdContainer(
			final UniZadeInterstitialAdContainerWrapper adContainerWrapper) {
		if (adContainerWrapper == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				adContainerWrapper.closeAd();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * Same sequence as the MRAID builder, but with no credit delegate and no configuration. The
	 * wait is capped at 300 ms.
	 */
	public static CreativeAdapter createImageCreativeAdapter(
			final Context context, final String rawLineItem,
			final String rawPlacementType) {
		Callable<CreativeAdapter> callable = new Callable<CreativeAdapter>() {
			@Override
			public CreativeAdapter call() throws Exception {
				LineItem lineItem;
				try {
					lineItem = LineItem.getAdForCreativeAdapter(new JSONObject(
							rawLineItem), null);
				} catch (JSONException e) {
					Log.w(LOG_TAG, "Unable to parse LineItem", e);

					return null;
				}

				ImageCreativeAdapter.PlacementType placementType = ImageCreativeAdapter.PlacementType
						.valueOf(rawPlacementType);

				UniZadeCreativeAdapterDelegate adapterDelegate = new UniZadeCreativeAdapterDelegate(
						context);

				UniZadeReportServiceDelegate reportServiceDelegate = new UniZadeReportServiceDelegate();

				ImageCreativeAdapter creativeAdapter = new ImageCreativeAdapter(
						lineItem, placementType, adapterDelegate,
						reportServiceDelegate);

				reportServiceDelegate.SetHandle(creativeAdapter);
				adapterDelegate.SetHandle(creativeAdapter);

				return creativeAdapter;
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable,
				DEFAULT_WAIT_TIMEOUT);
	}

	/**
	 * Only constructs the dialog on the UI thread. showConfirmationDialog displays it later.
	 */
	public static UniZadeConfirmationDialog createConfirmationDialog(
			final Context context, final String message,
			final String positiveText, final String negativeText) {
		Callable<UniZadeConfirmationDialog> callable = new Callable<UniZadeConfirmationDialog>() {
			@Override
			public UniZadeConfirmationDialog call() throws Exception {
				return new UniZadeConfirmationDialog(
						context, message, positiveText, negativeText);
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable,
				DEFAULT_WAIT_TIMEOUT);
	}

	/**
	 * Any dialog already on screen is dismissed and replaced. The new dialog is indeterminate, not
	 * cancelable and undimmed. The return value is always null or a failure null.
	 */
	public static Object showProgressDialog(final Context context,
			final String message) {
		Callable<Object> callable = new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setMessage(message);
				mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				return null;
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable, DEFAULT_WAIT_TIMEOUT);
	}
	
	/**
	 * Waits with no limit. The field is cleared even when dismiss throws, so a later show starts
	 * fresh.
	 */
	public static Object dismissProgressDialog() {
		Callable<Object> callable = new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				if (mProgressDialog == null) {
					return null;
				}

				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
				}
				
				mProgressDialog = null;
				
				return null;
			}
		};

		return waitForRunOnUiThread(sSharedHelper, callable);
	}

	public static void showConfirmationDialog(
			final UniZadeConfirmationDialog handle) {
		if (handle == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				handle.show();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	public static void dismissConfirmationDialog(
			final UniZadeConfirmationDialog handle) {
		if (handle == null) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				handle.dismiss();
			}
		};

		runOnUiThread(sSharedHelper, runnable);
	}

	/**
	 * The JSON is serialized on a worker thread and sent to methodName on the UniZadeAdsObject
	 * game object. The catch covers the executor rejecting the task.
	 */
	public static void sendMessageInBackground(final String methodName,
			final JSONObject json) {

		if (json == null) {
			Log.w(LOG_TAG, "Not enough information to send Unity message");

			return;
		}

		try {
			threadPoolExecutor.execute(new Runnable() {

				@Override
				public void run() {
					UnityPlayer.UnitySendMessage(UniZadeAdsObject, methodName,
							json.toString());
				}
			});
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Unable to send Unity message",
					e);
		}
	}

	/**
	 * Name of the Unity game object that receives every message from sendMessageInBackground.
	 */
	private static final String UniZadeAdsObject = "UniZadeAdsObject";
}
