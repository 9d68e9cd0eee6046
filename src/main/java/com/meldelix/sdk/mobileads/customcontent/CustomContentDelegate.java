package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

/**
 * Two success/failure callback pairs: loading, keyed by ad slot name, and click handling, keyed by
 * slot, line item id and URI. Only the failure variants carry a text reason.
 */
public interface CustomContentDelegate {
    /**
     * Called when a Successful loaded custom content is called from the CustomContentController
     *
     * @param customContent the list of CustomContent objects
     * @param adSlotName the name of the AdSlot these Custom Content was generated from
     */
    void onLoadedCustomContent(List<CustomContent> customContent, String adSlotName);

    /**
     * Called when a failed loaded custom content is called in the CustomContentController
     *
     * @param adSlotName the name of the AdSlot these Custom Content was generated from
     * @param cause was  the reason for the failed Load
     */
    void onFailedLoadCustomContent(String adSlotName, String cause);

    /**
     * Called when a successfully handled click has occured. This means that URLRedirect.open() returned true.
     */
    void onHandledClick(String adSlotName, long lineItemId, String uri);

    /**
     * Called when an unsuccessfully handled click was called. This means that URLRedirect.open() returned false.
     */
    void onFailedHandleClick(String adSlotName, long lineItemId, String uri, String errorReason);
}
