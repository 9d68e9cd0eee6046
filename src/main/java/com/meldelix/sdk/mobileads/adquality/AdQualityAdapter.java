package com.meldelix.sdk.mobileads.adquality;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;

/** Adapter to an Ad Quality SDK, loaded by name through AdQualityAdapterFactory. */
public interface AdQualityAdapter {

    enum AqInitStatus {
        NOT_STARTED,
        SUCCESS,
        FAILED
    }

    void start(Context context, AdReportService reportService);

    void changeUserId(String userId);

    AqInitStatus getAqInitStatus();
}
