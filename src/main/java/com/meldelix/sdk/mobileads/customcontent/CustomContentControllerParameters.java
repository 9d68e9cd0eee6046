package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * Adds the custom-content callback target to the shared ad-slot parameters.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {

    public CustomContentDelegate    delegate; // The class that implements our delegate interface.

}
