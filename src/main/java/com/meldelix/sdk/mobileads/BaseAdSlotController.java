package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared base for slot controllers. It holds the per-slot services and targeting, fans lifecycle
 * events out to the registered services, and keeps a static per-class record of the last loaded
 * network.
 */
public abstract class BaseAdSlotController
{

    /**
     * CONSTANTS
     */
    private static final String LOG_TAG = BaseAdSlotController.class.getSimpleName();

    /**
     * Used to retrieve and cycle ads.
     */
    private final AdRemoteService mRemoteService;

    /**
     * Used to report ad views/clicks
     */
    private final AdReportService mReportService;

    /**
     * The activity that created this controller
     */
    private final Context mActivityContext;

    /**
     * The ad slot name.
     */
    private final String mSlotName;

    /**
     * The ad slot type.
     */
    private final LineItem.AdSlotType mSlotType;

    /**
     * Local targeting parameters for ad selection.
     */
    private final AdTargetingParameters mLocalTargeting;

    /**
     * The AdConfiguration this object should employ
     */
    private final AdConfiguration mConfiguration;

    /**
     * The client configuration options
     */
    private final ClientConfigOptions mClientConfigOptions;

    /**
     * The id of the app (to allow checking for valid ads)
     */
    protected final String mAppId;

    /**
     * The id of the client (to allow checking for valid ads)
     */
    protected final int mClientId;

    /**
     * A map of ads services by key the user can use to identify the service.
     */
    private final HashMap<String, AdService> mAdServiceMap;

    // Handler for posting actions to the UI thread.
    private final Handler mHandler;

    // used to track ad parameters for the next ad insert needed
    protected long mLoadStartTime;
    protected int mCreativesAttempted;
    protected long mLoadCompleteTime;
    protected boolean mProviderFailed;
    protected boolean mClientTargetingFailed;
    protected String mLastProviderError;

    /**
     * Construct the BaseAdSlotController with the provided data.
     */
    public BaseAdSlotController(Context activityContext, BaseAdSlotControllerParameters parameters)
    {
        // First adding the last loaded network entry for this controller class
        this.addLastLoadedNetworkForAdSlotType();

        // Resets the load-tracking fields before the final fields are assigned. A subclass
        // override runs before the subclass constructor body, so it must not rely on subclass
        // fields.
        this.setInternalAdParametersToInitial();

        this.mActivityContext = activityContext;
        this.mSlotName = parameters.mSlotName;
        this.mSlotType = parameters.mSlotType;
        this.mRemoteService = parameters.mRemoteService;
        this.mReportService = parameters.mReportService;
        this.mLocalTargeting = new AdTargetingParameters();
        this.mConfiguration = parameters.mConfiguration;
        this.mClientConfigOptions = parameters.mClientConfigurationOptions;
        this.mAppId = parameters.mAppId;
        this.mClientId = parameters.mClientId;

        // A null or empty service map is stored as null, so getAdServiceMap returns null rather
        // than an empty map. Non-empty maps are copied, so later changes to the parameters' map do
        // not reach this controller.
        if (parameters.mAdServiceMap == null || parameters.mAdServiceMap.isEmpty())
        {
            this.mAdServiceMap = null;
        }
        else
        {
            this.mAdServiceMap = new HashMap<String, AdService>();
            this.mAdServiceMap.putAll(parameters.mAdServiceMap);
        }

        // Bound to the main looper of the given context, so posted work runs on the UI thread
        // whichever thread constructs the controller.
        this.mHandler = new Handler(activityContext.getMainLooper());
    }

    /**
     * Gets the activity context that created this controller
     *
     * @return the activity context that created this controller
     */
    public Context getActivityContext()
    {
        return this.mActivityContext;
    }

    /**
     * Gets the name of the slot
     *
     * @return the name of the slot
     */
    public String getAdSlotName()
    {
        return this.mSlotName;
    }

    /**
     * Gets the type of the slot
     * @return The type of the slot.
     */
    public LineItem.AdSlotType getAdSlotType()
    {
        return this.mSlotType;
    }

    /**
     * Get the ad remote service instance.
     */
    public AdRemoteService getRemoteService()
    {
        return this.mRemoteService;
    }

    /**
     * Get the ad report service instance.
     */
    public AdReportService getReportService()
    {
        return this.mReportService;
    }

    /**
     * Gets the configuration for the given controller
     *
     * @return the configuration for the given controller
     */
    public AdConfiguration getConfiguration()
    {
        return this.mConfiguration;
    }

    public Handler getHandler()
    {
        return this.mHandler;
    }

    public ClientConfigOptions getClientConfigOptions()
    {
        return this.mClientConfigOptions;
    }

    /**
     * Adds a targeting parameter to be used during the ad selection process.
     *
     * @param name  The name of the parameter.
     * @param value The value of the parameter.
     */
    public void addTargetingParameter(String name, AdTargetingValue value)
    {
        this.mLocalTargeting.add(name, value);
    }

    /**
     * Removes a targeting parameter from the list of parameters to be used during the ad selection
     * process.
     *
     * @param name The name of the parameter.
     */
    public void removeTargetingParameter(String name)
    {
        this.mLocalTargeting.remove(name);
    }

    /**
     * Remove all targeting parameters from the next ad selection request.
     */
    public void removeAllTargetingParameters()
    {
        this.mLocalTargeting.removeAll();
    }

    /**
     * Gets a collection of the local targeting parameters.
     *
     * @return A collection of the local targeting parameters.
     */
    public AdTargetingParameters getLocalTargetingParameters()
    {
        // Returns the controller's own instance, not a copy, so changes made through it affect the
        // next selection.
        return this.mLocalTargeting;
    }

    /**
     * Get the map of services by key
     *
     * @return map of services by key or null if no services were added
     */
    public HashMap<String, AdService> getAdServiceMap()
    {
        return this.mAdServiceMap;
    }

    /**
     * Open a URL in the default web browser.
     *
     * @return true if the URL was opened successfully, false otherwise
     */
    public boolean openURL(String URL)
    {
        return IntentHelper.launchBrowser(this.mActivityContext, URL);
    }

    /**
     * Open the fullscreen ad.
     *
     * @return true if the fullscreen ad was opened successfully, false otherwise
     */
    public boolean openFullscreenAd()
    {
        //to be overwritten by child controllers
        return false;
    }

    /**
     * Validates the provided ad model to ensure it contains necessary properties with the slot defines
     * @param adModel the ad model to validate
     * @return the validation result, carrying an error message if the ad model is not valid
     */
    protected AdValidation validateAdModel(LineItem adModel)
    {
        AdValidation result = new AdValidation();

        // An ad counts as present only when it is non-null, has a non-zero line item id and has
        // content. The slot type is checked only for such ads.
        if ((adModel != null) && (adModel.getLineItemId() != 0) && adModel.hasAdContent())
        {
            if (adModel.getAdSlotType() != this.mSlotType)
            {
                result.errorMessage = "wrong ad slot type";
            }
        } else
        {
            result.errorMessage = "selectAds did not return an ad";
        }

        return result;
    }

    /**
     * Validates an adModel against the targeting parameters set.  If
     * any client side targeting is required, those targeting parameters
     * are matched against those provided.
     *
     * @param adModel the ad model to validate
     * @return true if no client targeting is required or it matches the local parameters, false otherwise
     */
    protected boolean isClientTargetingValid(LineItem adModel)
    {
        // adModel must be non-null. A fresh map of the local parameters is built on every call and
        // evaluated against the ad's client targeting.
        if (adModel.hasClientTargeting())
        {
            // If we have client targeting requirements, then
            // we need to verify against those local parameters
            HashMap<String, Object> localTargeting = new HashMap<String, Object>();
            mLocalTargeting.addToMap(localTargeting);
            return adModel.getClientTargeting().evaluate(localTargeting);
        }
        // no client targeting so vacuously true
        return true;
    }

    public String getImpressionId(AdSlotResult result, String defaultImpressionId)
    {
        // Fallback order: the ad's impression id, then the result's request id, then the caller's
        // default, then a random UUID. The result is therefore never null.
        String impressionId = null;

        if (result != null)
        {
            if (result.ad != null)
            {
                impressionId = result.ad.getImpressionId();
            }

            if (impressionId == null)
            {
                impressionId = result.requestId;
            }
        }

        if(impressionId == null)
        {
            impressionId = defaultImpressionId;
        }

        if (impressionId == null)
        {
            impressionId = UUID.randomUUID().toString();
        }

        return impressionId;
    }

    ///
    ///  Ad Status related functions
    ///
    protected String getUnfulfilledMask(AdSlotResult result)
    {
        AdEvent.UnfulfilledBitmask unf;

        // Starts from the server's bitmask when one is present and adds client-side causes on top.
        // Both flags are cleared by setInternalAdParametersToInitial.
        if ((result != null) && !TextUtils.isEmpty(result.serverUnfulfilledBitmask))
        {
            unf = new AdEvent.UnfulfilledBitmask(result.serverUnfulfilledBitmask);
        } else
        {
            unf = new AdEvent.UnfulfilledBitmask();
        }

        if (this.mClientTargetingFailed)
        {
            // client targeting failed
            unf.addCauseCode(AdEvent.UnfulfilledBitmask.CLIENT_TARGETING_FAILED_C28);
        }

        if (this.mProviderFailed)
        {
            // provider failed
            unf.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);
        }

        return unf.getBitmask();
    }

    protected LineItem getAd(AdSlotResult result)
    {
        return result != null ? result.ad : null;
    }

    /**
     * Allows ad services that care about life cycle to respond when a creative adapter has been created
     * @param creativeAdapter the creative adapter that has been created
     */
    protected void onCreatedCreativeAdapter(final CreativeAdapter creativeAdapter)
    {
        // Each lifecycle hook below only runs for services that implement AdLifeCycleService; see
        // forEachLifeCycleService.
        this.forEachLifeCycleService(new AdLifeCycleServiceAction()
        {
            @Override
            public void perform(AdLifeCycleService service)
            {
                service.onCreatedCreativeAdapter(BaseAdSlotController.this.mActivityContext, creativeAdapter);
            }
        });
    }

    /**
     * Allows ad services that care about life cycle to respond when a view has been created
     * @param view the view that has been created
     * @param creativeAdapter the creative adapter for the ad model being shown
     */
    public void onCreatedView(final View view, final CreativeAdapter creativeAdapter)
    {
        this.forEachLifeCycleService(new AdLifeCycleServiceAction()
        {
            @Override
            public void perform(AdLifeCycleService service)
            {
                service.onCreatedView(view, creativeAdapter);
            }
        });
    }

    /**
     * Allows ad services that care about life cycle a chance to respond when a view is available
     * @param creativeAdapter the creative adapter for the ad model being put in the view
     * @param view the view that will contain the ad
     */
    protected void onBeforeShow(final CreativeAdapter creativeAdapter, final AdContainer view)
    {
        this.forEachLifeCycleService(new AdLifeCycleServiceAction()
        {
            @Override
            public void perform(AdLifeCycleService service)
            {
                service.onBeforeShow(creativeAdapter, view);
            }
        });
    }

    /**
     * Allows ad services that care about life cycle to respond when a view is being reuse
     * at which point a new ad will be provided and added to the view
     */
    protected void onBeforeReuse(final CreativeAdapter creativeAdapter)
    {
        this.forEachLifeCycleService(new AdLifeCycleServiceAction()
        {
            @Override
            public void perform(AdLifeCycleService service)
            {
                service.onBeforeReuse(creativeAdapter);
            }
        });
    }

    /**
     * Allows ad services that care about life cycle to clean up anything needed when a view is being destroyed
     */
    protected void onBeforeDestroy(final CreativeAdapter creativeAdapter)
    {
        this.forEachLifeCycleService(new AdLifeCycleServiceAction()
        {
            @Override
            public void perform(AdLifeCycleService service)
            {
                service.onBeforeDestroy(creativeAdapter);
            }
        });
    }

    /**
     * A null map (no services configured) makes this a no-op. Iteration follows HashMap order, so
     * the order in which services are called is not defined.
     */
    protected void forEachLifeCycleService(AdLifeCycleServiceAction action)
    {
        if (this.mAdServiceMap != null)
        {
            for (AdService service : this.mAdServiceMap.values())
            {
                if (service instanceof AdLifeCycleService)
                {
                    action.perform((AdLifeCycleService) service);
                }
            }
        }
    }

    protected void setInternalAdParametersToInitial()
    {
        // These are the starting values for one ad load: no creatives tried, no timestamps, no
        // failure flags and no provider error.
        this.mCreativesAttempted = 0;
        this.mLoadCompleteTime = 0;
        this.mProviderFailed = false;
        this.mClientTargetingFailed = false;
        this.mLoadStartTime = 0;
        this.mLastProviderError = null;
    }

    /**
     * Delegate call to create a default version of the creativeAdapter
     *
     * @param adModel The current ad model driving the view creation
     * @return the view to display the given ad model
     */
    protected CreativeAdapter thirdPartyCreativeHandler(LineItem adModel, CreativeAdapterType creativeType)
    {
        // adModel must be non-null. A null provider id means there is no third-party ad, and null
        // is returned.
        String provider = adModel.getProviderId();

        // Is there any third party ad/if not we can abort now
        if(provider == null)
        {
            AdLog.e(LOG_TAG, "createCreativeAdapter provider is null.");
            return null;
        }

        Class<?> creativeAdapterFactoryClass = null;

        // The factory is loaded only when the provider id equals the manager's mediator type
        // string. Any other provider, or a missing manager or mediator type, yields null.
        if (MeldelixAdsManager.getInstance() != null && MeldelixAdsManager.getInstance().getMediatorType() != null)
        {
            if (provider.equals(MeldelixAdsManager.getInstance().getMediatorType().toString()))
            {
                creativeAdapterFactoryClass = ReflectionClass.load(CreativeAdapterFactory.getCreativeAdapterFactoryClassName(MeldelixAdsManager.getInstance().getMediatorType()));
            }
        }

        if(creativeAdapterFactoryClass == null)
        {
            AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
            return null;
        }

        Object creativeAdapterObject;
        Object[] creativeAdapterArguments = new Object[]{ creativeType, this.createUserInfoMap(adModel) };
        try
        {
            // Invokes the static instantiate(CreativeAdapterType, Map) method with a null target.
            // Only NoSuchMethodException is caught; a null or non-CreativeAdapter result is logged
            // and yields null.
            creativeAdapterObject = new ReflectionMethod(creativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class, Map.class).invokeObject(null, creativeAdapterArguments);

            if(creativeAdapterObject instanceof CreativeAdapter)
            {
                return (CreativeAdapter)creativeAdapterObject;
            }
            else
            {
                 AdLog.e(LOG_TAG, "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)");
            }
        } catch (NoSuchMethodException e)
        {
            AdLog.e(LOG_TAG, "Failed to perform reflection inside createCreativeAdapter with message: " + e.toString());
        }

        return null;
    }

    protected Map<String, Object> createUserInfoMap(LineItem adModel)
    {
        Map<String, Object> userInfoMap = new HashMap<String, Object>();
        // These key strings form the contract with the factory loaded by reflection, and they must
        // match the names it reads.
        userInfoMap.put("CreativeAdapterFactoryAppID", this.mAppId);
        userInfoMap.put("CreativeAdapterFactoryAd", adModel);
        // The controller itself is handed over as the delegate for the created adapter.
        userInfoMap.put("CreativeAdapterFactoryDelegate", this);
        userInfoMap.put("CreativeAdapterFactoryReportService", this.getReportService());
        userInfoMap.put("CreativeAdapterFactoryAdConfiguration", this.getConfiguration());
        userInfoMap.put("CreativeAdapterFactoryAdImpressionDetails", this.getLocalTargetingParameters());
        userInfoMap.put("CreativeAdapterFactoryClientConfigOptions", this.getClientConfigOptions());
        return userInfoMap;
    }

    /** Static map that stores the last loaded network for each controller class, keyed by class simple name.
     **/
    public static Map<String, LoadedNetworks> loadedNetworks = new ConcurrentHashMap<String, LoadedNetworks>();

    protected void clearLastLoadedNetworkName()
    {
        // Entries are keyed by the runtime simple class name, so all controllers of the same
        // subclass share one LoadedNetworks. Clearing and setting are scoped by slot name.
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(this.getClassName());
        if (loadedNetworks != null)
        {
            loadedNetworks.clearLastLoadedNetworkName(this.getAdSlotName());
        }
    }

    protected void setLastLoadedNetworkName(String network)
    {
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(this.getClassName());
        if (loadedNetworks != null)
        {
            loadedNetworks.setLastLoadedNetworkName(network, this.getAdSlotName());
        }
    }

    protected String getLastLoadedNetworkName()
    {
        String lastLoadedNetworkName = null;
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(this.getClassName());

        if (loadedNetworks != null)
        {
            // The read passes no slot name; it returns whatever the entry shared by this class
            // holds.
            lastLoadedNetworkName = loadedNetworks.getLastLoadedNetworkName();
        }

        return lastLoadedNetworkName;
    }

    private String getClassName()
    {
        // Uses the simple name only, so classes with the same simple name in different packages
        // share one entry.
        return this.getClass().getSimpleName();
    }

    private void addLastLoadedNetworkForAdSlotType()
    {
        // Creates the entry for this class once; later controllers of the same class reuse the
        // existing one.
        if (BaseAdSlotController.loadedNetworks.get(this.getClassName()) == null)
        {
            BaseAdSlotController.loadedNetworks.put(this.getClassName(), new LoadedNetworks());
        }
    }

}
