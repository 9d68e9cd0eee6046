package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZMobileAdsConstants;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdEngineMethodCall provides a base class for AdEngine methods
 * which want a context structure to be sent as part of their
 * parameters.
 */
public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {

    /**
     * Top-level keys of the parameters object built by getParameters.
     */
    interface AdEngineParameter {
        public static final String OutputFormat = "outputFormat";
        public static final String AdEngineURLOverride = "adEngineUrlOverride";
        public static final String DebugMode = "debugMode";
        public static final String Context = "context";
        public static final String Misc = "misc";
        public static final String AppLoadId = "appLoadId";
        public static final String ClientId = "clientId";
    }

    /**
     * Keys that getContext fills from the device and SDK state. Overrides are copied in after all
     * of these are written.
     */
    interface AdEngineInternalContextParameter {
        public static final String ClientVersion = "client.version";
        public static final String ClientType = "client.type";
        public static final String DeviceAdvertisingIdentifier = "device.idfa";
        public static final String LimitedAdTracking = "device.limitedAdTracking";
        public static final String AndroidId = "device.androidId";
        public static final String Connection = "device.connection";
        public static final String ConnectionSubTypeId = "device.connectionSubTypeId";
        public static final String Os = "device.os";
        public static final String OsVersion = "device.osVersion";
        public static final String Carrier = "device.carrier";
        public static final String PhoneType = "device.phoneType";
        public static final String ScreenResolution = "device.screenResolution";
        public static final String ScreenDensity = "device.screenDensity";
        public static final String LayoutSize = "device.layoutSize";
        public static final String TotalDeviceRAMBytes = "device.ramBytes";
        public static final String CountryCode = "geo.countryCode";
        public static final String Locale = "device.locale";
        public static final String UtcOffset = "client.utcOffset";
        public static final String Model = "device.model";
        public static final String Manufacturer = "device.manufacturer";
        static final String MraidVersion = "client.mraidVersion";
        static final String ClientStorage = "clientStorage";
    }

    /**
     * Context keys that callers can supply through setContextParameter.
     */
    public interface AdEngineContextParameter {
        public static final String AppVersion = "appClient.appVersion";
        public static final String ZLiveId = "alternateUserId.zLiveId";
        public static final String ZLiveToken = "alternateUserToken.zliveToken";
        public static final String FacebookId = "alternateUserId.facebookId";
        public static final String FacebookToken = "alternateUserToken.facebookToken";
        public static final String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        public static final String GwfId = "alternateUserId.gwfId";
        public static final String GwfToken = "alternateUserToken.gwfToken";
    }

    interface AdEngineValue {
        public interface OutputFormat {
            public static final String JSON = "json";
        }

        public interface ConnectionType {
            public static final String Wifi = "WIFI";
            public static final String Mobile = "MOBILE";
            public static final String NoConnection = "DISCONNECTED";
        }

        public interface Os {
            public static final String Android = "Android";
        }

        public interface ClientType {
            public static final String MobileNative = "MobileNative";
        }
    }

    /**
     * Plugin names passed to ApiCall as the first constructor argument.
     */
    public interface AdEnginePlugin {
        public static final String PRODUCTION = "adEngine";
        public static final String STAGING = "adEngine-staging";
    }
    static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();
    static String DEFAULT_PLUGIN = AdEnginePlugin.PRODUCTION;

    /**
     * This is read only when a call is constructed. Changing it affects calls built afterwards,
     * not calls that already exist.
     */
    private static String PLUGIN = DEFAULT_PLUGIN;

    /**
     * Sets the name of the default AdEngine plugin.
     *
     * @param plugin the name of the plugin to use.
     */
    public static void setPluginName(final String plugin) {
        // A null plugin name is ignored, so this setter never makes PLUGIN null.
        if (plugin != null) {
            PLUGIN = plugin;
        }
    }

    final static String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";

    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;

    protected final Context mApplicationContext;
    /**
     * The overrides that will be supplied in the "context" key of the JSON payload for AdEngine.
     * If any of the internal context parameter names are specified in the value map, they will *not*
     * be overridden by internal data.
     */
    private final JSONObjectBuilder mContextOverrides;
    private final int mClientId;

    /**
     * Constructor.
     *
     * @param method method under AdEngine's top-level namespace to invoke
     * @param clientId the Meldelix client ID for this context.
     */
    public AdEngineMethodCall(final Context context, final String method, int clientId) {
        // The plugin name is captured here, once per call instance.
        super(PLUGIN, method);
        // Keeps the application context rather than the caller's context, so a call that outlives
        // an Activity does not hold on to that Activity.
        mApplicationContext = context.getApplicationContext();
        mClientId = clientId;
        mContextOverrides = new JSONObjectBuilder();
    }

    /**
     * @return the client id used to build this request
     */
    public int getClientId() {
        return mClientId;
    }

    /**
     * @return the adEngineUrl to use in the context of the request
     */
    public String getAdEngineURLOverride() {
        return mAdEngineURLOverride;
    }

    /**
     * Set an AdEngine URL to be handled as an override in the context of the request
     * Optional
     *
     * @param adEngineUrl URL to use as an override for AdEngine
     */
    public void setAdEngineURLOverride(String adEngineUrl) {
        mAdEngineURLOverride = adEngineUrl;
    }

    /**
     * Adds an integer-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the integer value of the parameter.
     */
    public void setContextParameter(final String key, final int value) {
        mContextOverrides.put(key, value);
    }


    /**
     * Adds a string-array-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the string-array value of the parameter.
     */
    public void setContextParameter(final String key, List<String> value) {
        // new JSONArray(Collection) copies the elements now. Later changes to the caller's list
        // are not sent.
        mContextOverrides.put(key, new JSONArray(value));
    }

    /**
     * Adds an array-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the array value of the parameter.
     */
    public void setContextParameter(final String key, JSONArray value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Adds a string-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the string value of the parameter.
     */
    public void setContextParameter(final String key, final String value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Adds an object-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the object value of the parameter.
     */
    public void setContextParameter(final String key, final JSONObject value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Adds a boolean-valued parameter to the client context.
     *
     * @param key the name of the parameter.
     * @param value the boolean value of the parameter.
     */
    public void setContextParameter(final String key, final boolean value) {
        mContextOverrides.put(key, value);
    }

    /**
     * Copies the named values from the supplied object and adds them to the context.
     *
     * @param source the object to copy values from.
     */
    public void copyContextParameters(final JSONObject source) {
        mContextOverrides.copyFrom(source);
    }

    /**
     * @return whether debug mode will be enabled for this call.
     */
    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * Sets whether debug mode will be enabled for this call.
     *
     * @param debugMode true if debug mode will be enabled; false, otherwise.
     */
    public void setDebugMode(final boolean debugMode) {
        mDebugMode = debugMode;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // getContext runs first. It throws IllegalStateException when Play Services is absent, and
        // that aborts the whole parameter build.
        final JSONObject context = getContext();
        final JSONObject misc = getMisc();

        final JSONObject parameters = new JSONObject();

        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);
        // A null or empty override leaves the key out entirely instead of sending a blank value.
        if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }
        // debugMode is sent only when true. The server sees the key as absent otherwise.
        if (mDebugMode) {
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }

        return parameters;
    }


    /**
     * Add connection info to the application context. Sub-classes may override to add more.
     *
     * @param jsonRepresentation JSON object representing the application context.
     * @throws JSONException
     *         For errors building the parameter JSONs.
     */
    protected void addConnectionInfo(final JSONObject jsonRepresentation) throws JSONException {
        final ConnectivityManager connectivityMgr = (ConnectivityManager)mApplicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. That case is
        // reported as DISCONNECTED.
        final NetworkInfo activeNetworkInfo = connectivityMgr.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            jsonRepresentation.put(AdEngineInternalContextParameter.Connection,
                    AdEngineValue.ConnectionType.NoConnection);
        } else {
            final int connectionTypeId = activeNetworkInfo.getType();
            if (connectionTypeId == ConnectivityManager.TYPE_MOBILE) {
                jsonRepresentation.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
                // The subtype integer is sent in string form, e.g. 13 becomes "13".
                int subTypeId = activeNetworkInfo.getSubtype();
                jsonRepresentation.put(AdEngineInternalContextParameter.ConnectionSubTypeId, String.valueOf(subTypeId));
            } else if (connectionTypeId == ConnectivityManager.TYPE_WIFI) {
                jsonRepresentation.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
            } else {
                // Other network types send the platform type name, upper-cased with Locale.US so
                // the result does not change with the device locale.
                jsonRepresentation.put(AdEngineInternalContextParameter.Connection,
                        activeNetworkInfo.getTypeName().toUpperCase(Locale.US));
            }
        }
    }

    /**
     * Add device info to the application context. Sub-classes may override to add more.
     *
     * @param jsonRepresentation JSON object representing the application context.
     * @throws JSONException
     *         For errors building the parameter JSONs.
     */
    protected void addDeviceInfo(final JSONObject jsonRepresentation) throws JSONException {
        jsonRepresentation.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        jsonRepresentation.put(AdEngineInternalContextParameter.OsVersion, Build.VERSION.RELEASE);
        jsonRepresentation.put(AdEngineInternalContextParameter.Manufacturer, Build.MANUFACTURER);
        jsonRepresentation.put(AdEngineInternalContextParameter.Model, Build.MODEL);
        jsonRepresentation.put(AdEngineInternalContextParameter.TotalDeviceRAMBytes,
                MemoryUtils.getTotalMemory(mApplicationContext));
    }

    /**
     * Adds knowledge of the size of the viewing window to the application context.
     *
     * @param jsonRepresentation JSON object representing the application context.
     * @throws JSONException
     */
    protected void addDisplayMetrics(final JSONObject jsonRepresentation) throws JSONException {
        final WindowManager wm  = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        jsonRepresentation.put(AdEngineInternalContextParameter.ScreenResolution,
                metrics.widthPixels + "x" + metrics.heightPixels);
        jsonRepresentation.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(metrics.densityDpi));
        // -1 is sent if reading the configuration fails. Otherwise this is the masked
        // SCREENLAYOUT_SIZE_* value.
        int layoutSize = -1;
        try {
            layoutSize = mApplicationContext.getResources().getConfiguration().screenLayout
                                & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Exception e) {
            Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, e);
        }
        jsonRepresentation.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(layoutSize));
    }

    /**
     * Adds knowledge of the country and locale to the application context.
     *
     * @param jsonRepresentation JSON object representing the application context.
     * @throws JSONException
     */
    protected void addLocaleInfo(final JSONObject jsonRepresentation) throws JSONException {
        // Locale.toString gives a form like "en_US". The country code is an empty string when the
        // locale has no region.
        jsonRepresentation.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
        jsonRepresentation.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
        final TimeZone defaultTimeZone = TimeZone.getDefault();
        // Offset in minutes at the current instant, so daylight saving is included. For example,
        // +5:30 is 19,800,000 ms / 60,000 = 330. Zones west of UTC give negative values.
        jsonRepresentation.put(AdEngineInternalContextParameter.UtcOffset,
                defaultTimeZone.getOffset(System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Adds information about the device telephony system to the
     * application context.
     *
     * @param jsonRepresentation JSON object representing the application context.
     * @throws JSONException
     */
    protected void addTelephonyInfo(final JSONObject jsonRepresentation) throws JSONException {
        final TelephonyManager telephonyManager = (TelephonyManager)mApplicationContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a telephony service, both carrier and phoneType are left out rather than sent
        // empty.
        if (telephonyManager == null) {
            return;
        }
        jsonRepresentation.put(AdEngineInternalContextParameter.Carrier,
                telephonyManager.getNetworkOperatorName());
        jsonRepresentation.put(AdEngineInternalContextParameter.PhoneType,
                telephonyManager.getPhoneType());
    }

    /**
     * Builds the client context. Subclasses may add fields to the
     * context by overriding the add*Info and addDisplayMetrics methods.
     *
     * @return JSON object representing application context.
     * @throws JSONException
     *         For errors building the parameter JSONs.
     */
    protected JSONObject getContext() throws JSONException {
        final JSONObject context = new JSONObject();

        // The client version is a fixed literal and is sent unchanged.
        context.put(AdEngineInternalContextParameter.ClientVersion, "13.0.1");
        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
        // Sends the current shared client storage. postExecute merges the server's changes back
        // into it.
        context.put(AdEngineInternalContextParameter.ClientStorage,
                AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, ZMobileAdsConstants.CLIENT_SUPPORTED_MRAID_VERSION);

        // Delay check since GooglePlayServices.jar may not exist in the classpath of the client app.
        final GooglePlayServicesProxy proxy = GooglePlayServicesProxy.getInstance();
        // Play Services classes must be present. A missing SDK becomes an unchecked
        // IllegalStateException, not a JSONException.
        try {
            proxy.loadAdvertisingInfo(mApplicationContext);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("GooglePlayServices SDK is missing!", e);
        }

        // Google Play Services is present if we reached this point.
        final String advertisingIdentifier = proxy.getAdId();
        // If the advertising identifer is available.  Set it in the context and add limited advertising tracking.
        // Otherwise, set the android id in the context.
        if (advertisingIdentifier != null) {
            // The advertising ID is preferred. The Android ID is sent only when there is no
            // advertising ID, so the two are never sent together.
            context.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, advertisingIdentifier);
            context.put(AdEngineInternalContextParameter.LimitedAdTracking, proxy.getLimitedAdTracking());
        } else {
            // Settings.Secure can return null. org.json's put with a null value removes the key,
            // so androidId is then absent.
            final String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            context.put(AdEngineInternalContextParameter.AndroidId, androidId);
        }
        // These hooks run after the identifiers and before the overrides, so subclass additions
        // can still be overridden by callers.
        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);

        // Apply overrides
        mContextOverrides.copyTo(context);
        return context;
    }

    /**
     * Builds the "misc" payload.
     *
     * @return the parameter JSON representing the "misc" structure.
     */
    protected JSONObject getMisc() throws JSONException {
        final JSONObject misc = new JSONObject();

        // The client ID is always sent. The app load ID is sent only when one has been set.
        misc.put(AdEngineParameter.ClientId, mClientId);

        final Long currentAppLoadId = ZadeAppLoadId.INSTANCE.get();
        if (currentAppLoadId != null) {
            misc.put(AdEngineParameter.AppLoadId, currentAppLoadId);
        }
        return misc;
    }

    @Override
    protected void postExecute(final Result result) {
        // getClientStorageUpdates is null when the response data was not a JSON object or had no
        // clientStorage. That null is passed straight to update.
        AdEngineClientStorage.getSharedStorage(mApplicationContext).update(result.getClientStorageUpdates());
    }
}
