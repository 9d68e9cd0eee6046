package com.meldelix.sdk.mobileads.adquality;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;

public class AdQualityAdapterFactory {

    private static final String ADAPTER_CLASS_NAME_FORMAT = "com.meldelix.sdk.mobileads.adquality.%sAdapter";

    /**
     * Loads the adapter of the named Ad Quality SDK by reflection.
     * @return the adapter, or null if it is not in the build.
     */
    public static AdQualityAdapter createAdQualityAdapterFactory(String adapterName) {
        Class<?> adapterClass = ReflectionClass.load(String.format(ADAPTER_CLASS_NAME_FORMAT, adapterName));
        Object adapter = new ReflectionConstructor(adapterClass).invoke();
        return adapter instanceof AdQualityAdapter ? (AdQualityAdapter) adapter : null;
    }
}
