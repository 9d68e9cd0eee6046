package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/***
 * Interface to handle the notification callbacks of events being reported or failed to be reported.
 */
public interface ReportEventsListener {
    //Notify when the list of AdEvents has been reported
    void onReportedEvents(List<AdEvent> eventsReported);
    //Notify when the list of AdEvents failed to be reported
    void onFailedToReportEvents(List<AdEvent> eventsNotReported, boolean retry, String error);
}
