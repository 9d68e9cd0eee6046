/*
 * Stores ad events on the device, with a pending state and an attempt count that callers change in
 * batches of events.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;
import java.util.List;

public interface AdLocalStorage extends AdService {

    void addEvent(AdEvent event);
    void deleteEvents(List<AdEvent> events);
    List<AdEvent> getNonPendingEvents();
    void setEventsPending(List<AdEvent> events);
    void resetEvents(List<AdEvent> events);
    void resetAllEvents();
    void updateEventAttemptCount(List<AdEvent> events);
}
