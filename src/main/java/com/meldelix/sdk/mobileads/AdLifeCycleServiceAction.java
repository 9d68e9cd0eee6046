package com.meldelix.sdk.mobileads;

/** An action performed on each life cycle ad service. */
public interface AdLifeCycleServiceAction {

    void perform(AdLifeCycleService service);
}
