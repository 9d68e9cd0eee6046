package com.meldelix.sdk.mobileads;

/** Takes the delegate that receives the callbacks of a DAP. */
public interface DAPDelegateListener {

    void setDelegate(DAPDelegate delegate);
}
