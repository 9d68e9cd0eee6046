// Stand-in for Amazon Publisher Services (DTB) SDK: a bid request for the sizes set. It gets a bid once the SDK is registered and a slot is asked for.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        final AdError error;
        if (!AdRegistration.isInitialized()) {
            error = new AdError(AdError.ErrorCode.REQUEST_ERROR, "SDK not registered");
        } else if (sizes.length == 0 || TextUtils.isEmpty(sizes[0].getSlotUUID())) {
            error = new AdError(AdError.ErrorCode.NO_FILL, "unknown slot");
        } else {
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onFailure(error);
            } else {
                callback.onSuccess(new DTBAdResponse(UUID.randomUUID().toString()));
            }
        });
    }
}
