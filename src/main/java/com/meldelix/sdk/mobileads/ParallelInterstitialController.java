/*
 * Treats several interstitial controllers as one ad. precache takes every controller not yet
 * attempted, marks it attempted under a new request id and asks the remote service to select ads
 * for those slot names. PALSelectAdsListener then hands each slot result to its controller through
 * the tracker. A per-controller PALInterstitialListener reacts to lifecycle events: a load puts
 * the controller into a priority queue, while a failure, skip, dismissal or memory failure frees
 * it for the next precache. show pops the queue head, which is the highest revenue, then the
 * lowest priority value. A display failure moves on to the next loaded controller. setDelegate
 * must be called for events to reach the app.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;

class ParallelInterstitialController implements InterstitialAd {

    private static final String LOG_TAG = "ParallelInterstitialController";

    /**
     * Null until the first precache that finds unattempted controllers; each such precache
     * replaces it with a new UUID string.
     */
    private String requestId;
    /**
     * Holds the id that the last precache replaced; it is sent with the client auction report.
     */
    private String previousRequestId;
    private InterstitialAdDelegate delegate;

    private AdRemoteService adRemoteService;
    private AdReportService adReportService;
    private AdConfiguration adConfiguration;
    private AdTargetingParameters adTargetingParameters;
    /**
     * Because it is an inner instance, its callbacks reach this object's tracker, map and request
     * ids.
     */
    private PALSelectAdsListener selectAdsListener = new PALSelectAdsListener();
    /**
     * Shared by precache, show and every wrapper listener, so they all see the same attempted and
     * loaded state.
     */
    private PALInterstitialControllersTracker interstitialControllersTracker;
    /**
     * Controllers keyed by their ad slot name.
     */
    private Map<String, InterstitialController> interstitialControllersMap;

    /**
     * Combined in reportClientAuctionResultTaxonomy as "FULL_" or "PARTIAL_" followed by CPM,
     * PRIORITY or OTHER, for example "PARTIAL_CPM".
     */
    interface WINNING_REASON {
        String FULLY_LOADED = "FULL";
        String PARTIALLY_LOADED = "PARTIAL";
        String CPM = "CPM";
        String PRIORITY = "PRIORITY";
        String OTHER = "OTHER";
    }

    ParallelInterstitialController(final List<InterstitialController> interstitialControllers,
                                   final AdRemoteService adRemoteService,
                                   final AdReportService adReportService,
                                   final AdConfiguration adConfiguration) {
        // The queue's initial capacity is the number of controllers passed in;
        // PriorityBlockingQueue grows past it if needed.
        this(interstitialControllers, adRemoteService, adReportService, adConfiguration,
                new AdTargetingParameters(),
                new PALInterstitialControllersTracker(interstitialControllers.size()));
    }

    ParallelInterstitialController(
            final List<InterstitialController> interstitialControllers,
            final AdRemoteService adRemoteService,
            final AdReportService adReportService,
            final AdConfiguration adConfiguration,
            final AdTargetingParameters adTargetingParameters,
            final PALInterstitialControllersTracker interstitialControllersTracker) {
        this.adRemoteService = adRemoteService;
        this.adReportService = adReportService;
        this.adConfiguration = adConfiguration;
        // Wrapper listeners are attached here, but they forward nothing to the app until
        // setDelegate supplies a delegate.
        this.interstitialControllersMap = createMapForControllersAndAddListeners(interstitialControllers);
        this.adTargetingParameters = adTargetingParameters;
        this.interstitialControllersTracker = interstitialControllersTracker;
    }

    public String getName() {
        /**
         * @note: Since the interstitial controllers are stored in a map we pull out the keys from
         * the map and put them in a TreeSet in order to sort the keys.  We need a TreeSet
         * to keep all elements unique & sorted
         */
        Set<String> uniqueAndSortedNames = new TreeSet<String>(interstitialControllersMap.keySet());
        // Example: slot names "b" and "a" give "a:b", regardless of the map's iteration order.
        return TextUtils.join(":", uniqueAndSortedNames);
    }

    @Override
    public void precache() {
        // Only controllers outside the tracker's attempted set are requested, so calling this
        // again while loads are pending sends nothing.
        loadUnattemptedAdsWithCallbackToListener(selectAdsListener);
    }

    @Override
    public void show(String surfaceName) {
        // poll removes the head, so two show calls never reuse the same loaded controller; it
        // returns null when nothing is loaded.
        InterstitialController bestLoadedController = interstitialControllersTracker.popBestLoaded();
        if (bestLoadedController != null) {
            showFromInterstitialController(bestLoadedController, surfaceName);
        } else {
            AdLog.w(LOG_TAG, "Failed to display ads because no ads have been loaded");
            if (delegate != null) {
                // The joined name of all slots is reported, because no single controller was
                // chosen.
                delegate.onFailedToDisplayAd(getName(), false, surfaceName);
            }
        }
    }

    @Override
    public void show(boolean preAdsOnly, String surfaceName) {
        // Both branches only log; either way the call falls through to show(surfaceName), which
        // uses only precached ads.
        if (!preAdsOnly)
            AdLog.w(LOG_TAG, "Argument 'preachedOnly' is ignored, PAL interstitial ads are only shown after precaching");
        if (TextUtils.isEmpty(surfaceName))
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        show(surfaceName);
    }

    @Override
    public boolean isAvailable() {
        // True while at least one loaded controller has not yet been popped by show.
        return interstitialControllersTracker.containsLoadedControllers();
    }

    @Override
    public void destroy() {
        // Each controller is destroyed, but the tracker's queue and attempted set keep their
        // entries.
        destroyInterstitialControllers();
    }

    @Override
    public void addDelegate(InterstitialAdDelegate interstitialAdDelegate) {
        setDelegate(interstitialAdDelegate);
    }

    /**
     * Replaces the app delegate and pushes it into every controller's wrapper; events that fire
     * before the first call reach no app delegate.
     */
    public void setDelegate(InterstitialAdDelegate interstitialAdDelegate) {
        delegate = interstitialAdDelegate;
        addDelegateToInterstitialControllerListeners();
    }

    @Override
    public void addTargetingParameter(String key, AdTargetingValue adTargetingValue) {
        adTargetingParameters.add(key, adTargetingValue);
    }

    @Override
    public void removeTargetingParameter(String key) {
        adTargetingParameters.remove(key);
    }

    @Override
    public void removeAllTargetingParameters() {
        adTargetingParameters.removeAll();
    }

    @Override
    public void onResumeActivity() {
        AdLog.w(LOG_TAG, "Method onResumeActivity is unsupported");
    }

    @Override
    public void onPauseActivity() {
        AdLog.w(LOG_TAG, "Method onPauseActivity is unsupported");
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public BrandedHudIcon getBrandedHudIcon() {
        // No single value represents several controllers, so this getter and the next two return
        // null.
        return null;
    }

    @Override
    public String getAdCreativeType() {
        return null;
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return null;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate facebookDelegate) {
        // Every controller receives the same delegate instance.
        setFacebookDelegateInInterstitialControllers(facebookDelegate);
    }

    @Override
    public String offerImageUrl() {
        // Example: two controllers with URLs "u1" and "u2" give "u1,u2", in HashMap value order.
        // Controllers without a URL are skipped, and null is returned when none has one.
        List<String> offerImageUrls = getOfferImageUrlFromInterstitialControllers();
        if (offerImageUrls.isEmpty()) {
            return null;
        } else {
            return TextUtils.join(",", offerImageUrls);
        }
    }

    PALSelectAdsListener getSelectAdsListener() {
        return selectAdsListener;
    }

    AdRemoteService getAdRemoteService() {
        return adRemoteService;
    }

    AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    Collection<InterstitialController> getInterstitialControllers() {
        // Returns a live view of the map values, whose iteration order HashMap leaves undefined.
        return interstitialControllersMap.values();
    }

    InterstitialAdDelegate getDelegate() {
        return delegate;
    }

    private Map<String, InterstitialController> createMapForControllersAndAddListeners(List<InterstitialController> interstitialControllers) {
        Map<String, InterstitialController> result = new HashMap<>();
        for (InterstitialController controller : interstitialControllers) {
            // The wrapper is attached before the put, so a controller displaced by a duplicate
            // slot name still has one.
            addLifeCycleListenersToController(controller);
            result.put(controller.getAdSlotName(), controller);
        }
        return result;
    }

    private void addLifeCycleListenersToController(final InterstitialController controller) {
        // Each wrapper is bound to its own controller, so its tracker calls act on the controller
        // that fired the event.
        controller.addDelegate(new PALInterstitialListener(controller));
    }

    private void addDelegateToInterstitialControllerListeners() {
        for (InterstitialController controller : getInterstitialControllers()) {
            // Runs before the cast below, which requires the first entry of the controller's
            // delegate set to be a PALInterstitialListener.
            updateBadControllerListenerJustInCase(controller);
            if (!isAdDelegatesNullOrEmpty(controller.getDelegates())) {
                PALInterstitialListener listener = (PALInterstitialListener) controller.getDelegates().toArray()[0];
                listener.setDelegate(delegate);
            }
        }
    }

    private void updateBadControllerListenerJustInCase(final InterstitialController controller) {
        // The first element depends on the delegate set's iteration order; an empty or null set
        // yields null.
        InterstitialAdDelegate controllersDelegate = (!isAdDelegatesNullOrEmpty(controller.getDelegates())
                ? controller.getDelegates().toArray(new InterstitialAdDelegate[0])[0] : null);
        /**
         * If the controller has no delegate, or its first delegate is not our wrapper
         * listener, add a wrapper listener.
         */
        if (controllersDelegate == null || delegateIsNotPALInterstitialListener(controllersDelegate)) {
            // Adds a fresh wrapper bound to this controller, with no app delegate until the loop
            // in addDelegateToInterstitialControllerListeners sets one.
            controller.addDelegate(new PALInterstitialListener(controller));
        }
    }

    private boolean isAdDelegatesNullOrEmpty(Set<InterstitialAdDelegate> adDelegates) {
        // A null set and an empty set are treated alike.
        return adDelegates == null || adDelegates.isEmpty();
    }

    private boolean delegateIsNotPALInterstitialListener(final InterstitialAdDelegate delegate) {
        return !(delegate instanceof PALInterstitialListener);
    }

    private void destroyInterstitialControllers() {
        for (InterstitialController controller : getInterstitialControllers())
            controller.destroy();
    }

    private void setFacebookDelegateInInterstitialControllers(FacebookDelegate facebookDelegate) {
        for (InterstitialController controller : getInterstitialControllers())
            controller.setFacebookDelegate(facebookDelegate);
    }

    private List<String> getOfferImageUrlFromInterstitialControllers() {
        List<String> offerImageUrls = new ArrayList<>();
        for (InterstitialController controller : getInterstitialControllers()) {
            if (controller.offerImageUrl() != null) {
                offerImageUrls.add(controller.offerImageUrl());
            }
        }
        return offerImageUrls;
    }

    private void loadUnattemptedAdsWithCallbackToListener(final PALSelectAdsListener palSelectAdsListener) {
        // Returns a new set holding all controllers minus those still marked attempted.
        Set<InterstitialController> unattemptedControllers = interstitialControllersTracker.getUnattempted(getInterstitialControllers());
        // When every controller is still attempted, no request is made and requestId stays
        // unchanged.
        if (unattemptedControllers.isEmpty()) {
            AdLog.i(LOG_TAG, "Skipping precache since all ads are still being attempted");
        } else {
            // Marked before the request, so a repeat precache before the callback does not ask for
            // these slots again.
            interstitialControllersTracker.addToAttempted(unattemptedControllers);
            // The id must change before the load report and the request, so both carry the new id
            // while the old one is kept for the auction report.
            updateCurrentAndPreviousRequestId();
            reportLoadAdTaxonomy();
            // Results are delivered to palSelectAdsListener; the line-item cap comes from the
            // configuration.
            adRemoteService.selectAds(
                    getControllerNames(unattemptedControllers),
                    requestId,
                    adTargetingParameters,
                    adConfiguration.getMaxInterstitialLineItems(),
                    palSelectAdsListener);
        }
    }

    private void updateCurrentAndPreviousRequestId() {
        previousRequestId = requestId;
        requestId = UUID.randomUUID().toString();
    }

    private List<String> getControllerNames(Collection<InterstitialController> controllers) {
        List<String> controllerNames = new ArrayList();
        for (InterstitialController controller : controllers) {
            controllerNames.add(controller.getAdSlotName());
        }
        return controllerNames;
    }

    private void reportLoadAdTaxonomy() {
        adReportService.reportLoadAd(getName(), LineItem.AdSlotType.Interstitial, requestId, true, null);
    }

    private void reportClientAuctionTaxonomy() {
        // Reports the total number of controllers in the map, the number loaded at callback time
        // and the id of the previous request.
        adReportService.reportClientAuction(
                getName(),
                requestId,
                interstitialControllersMap.size(),
                interstitialControllersTracker.loadedControllersSize(),
                previousRequestId
        );
    }

    private void reportClientAuctionResultTaxonomy(final InterstitialController controller) {
        // peek leaves the queue intact; the displayed controller was already polled by show, so
        // this is the best one still waiting, or null.
        InterstitialController bestController = interstitialControllersTracker.peekBestLoaded();
        boolean wasLoseRequest = bestController == null;
        // Adds one for the displayed controller that show removed. Example: 3 controllers, 2
        // loaded, show pops one and 1 is left, so the count is 2 and does not equal 3, giving
        // "PARTIAL_".
        int loadedControllers = interstitialControllersTracker.loadedControllersSize() + 1;
        String winningReason = (loadedControllers == interstitialControllersMap.size()) ?
                WINNING_REASON.FULLY_LOADED + "_" : WINNING_REASON.PARTIALLY_LOADED + "_";
        winningReason += getWinningMetric(controller, bestController);
        adReportService.reportClientAuctionResult(
                controller.getAdSlotName(),
                requestId,
                (wasLoseRequest) ? null : bestController.getAdSlotName(),
                winningReason,
                loadedControllers,
                (wasLoseRequest) ? null : Double.valueOf(bestController.getRevenue()));
    }

    private String getWinningMetric(final InterstitialController controller, final InterstitialController currentBest) {
        String result = WINNING_REASON.OTHER;
        if (currentBest != null) {
            // compareRevenueDescending returns -1 when the displayed controller's revenue is
            // higher. Example: 2.0 against 1.5 gives Double.compare(1.5, 2.0) = -1, so the metric
            // is CPM. With equal revenue and a lower priority value the metric is PRIORITY;
            // anything else, or no current best, gives OTHER.
            if (InterstitialControllerComparator.compareRevenueDescending(controller, currentBest) == -1)
                result = WINNING_REASON.CPM;
            else if (InterstitialControllerComparator.comparePriorityAscending(controller, currentBest) == -1)
                result = WINNING_REASON.PRIORITY;
        }
        return result;
    }

    private void loadLineItemsByInterstitialControllers (
            final List<String> controllerNames,
            final String matchId,
            final Map<String, AdSlotResult> lineItemsKeyedByControllerNames) {
        for (String controllerName : controllerNames) {
            // Names with no map entry are skipped; a name missing from the result map passes a
            // null AdSlotResult to load.
            InterstitialController controller = interstitialControllersMap.get(controllerName);
            if (controller != null)
                interstitialControllersTracker.load(controller, matchId, lineItemsKeyedByControllerNames.get(controllerName));
        }
    }

    private void showFromInterstitialController(InterstitialController controller, String surfaceName) {
        /**
         * Reset the display state so the controller accepts the show call;
         * this class decides which controllers are attempted and loaded.
         */
        controller.mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
        controller.show(true, surfaceName);
    }

    /**
     * Holds two collections, and a controller can be in both. The loaded queue loses a controller
     * only through popBestLoaded. The attempted set loses one only through removeFromAttempted,
     * which wrapper events call; a load or a display does not remove it.
     */
    static class PALInterstitialControllersTracker {
        /**
         * loadedControllers stores an InterstitialController once its ad has loaded,
         * ordered best first. Showing an ad pops the best one from here.
         */
        private PriorityBlockingQueue<InterstitialController> loadedControllers;
        /**
         * attemptedControllers stores an InterstitialController when an ad has been
         * set to be attempted with the server. It stays here until the ad fails,
         * is skipped or is dismissed.
         */
        private Set<InterstitialController> attemptedControllers;

        PALInterstitialControllersTracker(int size) {
            // The comparator puts the highest revenue at the head, breaking ties by the lowest
            // priority value.
            loadedControllers = new PriorityBlockingQueue(size, new InterstitialControllerComparator());
            // synchronizedSet makes each individual call on the set synchronized.
            attemptedControllers = Collections.synchronizedSet(new HashSet<InterstitialController>());
        }

        int loadedControllersSize() {
            return loadedControllers.size();
        }

        boolean containsLoadedControllers() {
            return !loadedControllers.isEmpty();
        }

        boolean isBeingAttempted(final InterstitialController controller) {
            return attemptedControllers.contains(controller);
        }

        void removeFromAttempted(InterstitialController controller) {
            attemptedControllers.remove(controller);
        }

        void load(final InterstitialController controller, final String matchId, final AdSlotResult adSlotResult) {
            // The controller takes the match id as its request id before loading; adding to the
            // attempted set again has no effect if precache already added it.
            controller.setRequestId(matchId);
            attemptedControllers.add(controller);
            prepareAndLoadCreative(controller, matchId, adSlotResult);
        }

        void addToAttempted(final Collection<InterstitialController> controllers) {
            attemptedControllers.addAll(controllers);
        }

        void addLoaded(final InterstitialController controller) {
            loadedControllers.add(controller);
        }

        InterstitialController popBestLoaded() {
            return loadedControllers.poll();
        }

        InterstitialController peekBestLoaded() {
            return loadedControllers.peek();
        }

        Set<InterstitialController> getUnattempted(final Collection<InterstitialController> controllers) {
            // Works on a copy, so the caller's collection is left unchanged.
            Set<InterstitialController> result = new HashSet<>(controllers);
            result.removeAll(attemptedControllers);
            return result;
        }

        private void prepareAndLoadCreative(InterstitialController controller, String matchId, AdSlotResult adSlotResult) {
            // The loading state is set first, then the slot's result is passed as a one-element
            // list, which may hold null.
            controller.setInternalStatesToLoading();
            controller.onSelectAdsComplete(matchId, Collections.singletonList(adSlotResult));
        }
    }

    /**
     * A negative result sorts lhs first. Example: revenues 3.0 and 1.0 put 3.0 first; with equal
     * revenues, priorities 1 and 2 put 1 first. When both revenue and priority tie, the result is
     * 0 and the queue's order between the two is undefined.
     */
    static class InterstitialControllerComparator implements Comparator<InterstitialController> {
        @Override
        public int compare(InterstitialController lhs, InterstitialController rhs) {
            int compareValue = compareRevenueDescending(lhs, rhs);
            if (compareValue == 0)
                compareValue = comparePriorityAscending(lhs, rhs);
            return compareValue;
        }

        private static int compareRevenueDescending(final InterstitialController lhsController, final InterstitialController rhsController) {
            return Double.compare(rhsController.getRevenue(), lhsController.getRevenue());
        }

        private static int comparePriorityAscending(final InterstitialController lhsController, final InterstitialController rhsController) {
            return Double.compare(lhsController.getPriority(), rhsController.getPriority());
        }
    }

    /**
     * Updates the shared tracker on each lifecycle event, then forwards the event to its own
     * delegate field when one is set; that field shadows the outer class's delegate.
     */
    class PALInterstitialListener implements InterstitialAdDelegate {

        private InterstitialController controller;
        private InterstitialAdDelegate delegate;

        PALInterstitialListener(final InterstitialController controller) {
            this.controller = controller;
        }

        public void setDelegate(InterstitialAdDelegate delegate) {
            this.delegate = delegate;
        }

        public InterstitialAdDelegate getDelegate() {
            return delegate;
        }

        public void onLoadedAd(String slotName) {
            // The controller also stays in the attempted set, so precache does not request its
            // slot again while it is loaded or showing.
            interstitialControllersTracker.addLoaded(controller);
            if (delegate != null) {
                delegate.onLoadedAd(slotName);
            }
        }

        public void onFailedToLoadAd(String slotName) {
            interstitialControllersTracker.removeFromAttempted(controller);
            if (delegate != null) {
                delegate.onFailedToLoadAd(slotName);
            }
        }

        public void onDisplayedAd(String slotName, String surfaceName) {
            // The auction result is reported before the app is told about the display, so the
            // report sees the queue as show left it.
            reportClientAuctionResultTaxonomy(controller);
            if (delegate != null) {
                delegate.onDisplayedAd(slotName, surfaceName);
            }
        }

        public void onSkippedAd(String slotName) {
            interstitialControllersTracker.removeFromAttempted(controller);
            if (delegate != null) {
                delegate.onSkippedAd(slotName);
            }
        }

        public void onFailedToDisplayAd(String slotName, boolean isPresenting, String surfaceName) {
            // The failure is not forwarded directly; the wrapper first tries the next loaded
            // controller.
            interstitialControllersTracker.removeFromAttempted(controller);
            showNextIfLoadedOtherWiseNotifyWithError(slotName, isPresenting, surfaceName);
        }

        public void onDismissedAd(String slotName, boolean rewardCreditGranted, String surfaceName) {
            interstitialControllersTracker.removeFromAttempted(controller);
            if (delegate != null) {
                delegate.onDismissedAd(slotName, rewardCreditGranted, surfaceName);
            }
        }

        public void onFailedMemoryThreshold(String error, String slotName, String surfaceName) {
            interstitialControllersTracker.removeFromAttempted(controller);
            if (delegate != null) {
                delegate.onFailedMemoryThreshold(error, slotName, surfaceName);
            }
        }

        public float getVolumeForAd(String slotName) {
            if (delegate != null) {
                return delegate.getVolumeForAd(slotName);
            } else {
                // 0.0f is returned when no app delegate is set.
                return 0.0f;
            }
        }

        public void onClickedAd(String slotName, String surfaceName) {
            if (delegate != null) {
                delegate.onClickedAd(slotName, surfaceName);
            }
        }

        private void showNextIfLoadedOtherWiseNotifyWithError(String slotName, boolean isPresenting, String surfaceName) {
            // With the queue empty, the failure is forwarded with the failing slot's name.
            // Otherwise the outer show pops the next controller, and its own failure repeats this
            // step until the queue runs out.
            if (interstitialControllersTracker.loadedControllersSize() == 0) {
                if (delegate != null) {
                    delegate.onFailedToDisplayAd(slotName, isPresenting, surfaceName);
                }
            } else {
                show(surfaceName);
            }
        }
    }

    class PALSelectAdsListener implements SelectAdsListener {

        @Override
        public void onSelectAdsComplete(final String matchId, final List<AdSlotResult> adSlotResultList) {
            // This overload always throws, so results must arrive through the three-argument
            // overload.
            throw new UnsupportedOperationException("This method should never be called, and will go away in a future release");
        }

        public void onSelectAdsComplete(final List<String> controllerNames, final String matchId, final Map<String, AdSlotResult> adSlotResultMap) {
            // A null map becomes empty, so every known controller in controllerNames is still
            // loaded, each with a null result.
            Map<String, AdSlotResult> safeMap = adSlotResultMap != null ? adSlotResultMap : Collections.<String, AdSlotResult>emptyMap();
            // The auction is reported before this batch loads, so its loaded count covers only
            // controllers loaded earlier.
            reportClientAuctionTaxonomy();
            loadLineItemsByInterstitialControllers(controllerNames, matchId, safeMap);
        }
    }
}
