/*
 * Reports stored ad events to the remote service in batches, with one upload in flight at a time.
 * Public calls only post messages, and handleMessage runs the IDLE/UPLOADING/PENDING state machine
 * on the handler's looper. A request made during an upload only marks PENDING, so a single forced
 * upload follows when it completes. Reported events are marked pending in AdLocalStorage, then
 * deleted on success or, on failure, have attempts counted and are reset or dropped. After each
 * completion the next upload is scheduled one retry interval later, and pausing defers unforced
 * uploads until resume.
 */
package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Uploads events to remote service for tracking. Uses a simple state machine scheme
 * to ensure only one upload occurs at a time
 */
class AdEventUploader extends Handler
{
    //**************************************************************************************************************
    // PUBLIC MEMBERS
    //**************************************************************************************************************

    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";

    //**************************************************************************************************************
    // PROTECTED/PRIVATE MEMBERS
    //**************************************************************************************************************

    private static final String LOG_TAG       = "AdEventUploader";

    /**
     * While SHUTDOWN sits in the queue, handleMessage ignores every other message.
     */
    private static final int MSG_SHUTDOWN       = 0;
    private static final int MSG_UPLOAD_EVENTS = 1;
    private static final int MSG_PAUSE          = 2;
    private static final int MSG_RESUME         = 3;

    // While our state is UPLOADING or PENDING, new requests to uploadEvents
    // are deferred until the current upload finishes.
    enum State
    {
        IDLE,       // 0. No actions taken at this time
        UPLOADING,  // 1. Uploading tracking events
        PENDING     // 2. Additional requests to upload tracking events, made in UPLOADING state, are caught here.
    }

    private AdRemoteService mRemoteService;
    private AdLocalStorage mStore;
    private State           mState;
    /**
     * Set by shutdown on the caller's thread and read in handleMessage; once true, no message is
     * handled again.
     */
    private boolean         mDead;
    private AdConfiguration mConfig;

    /**
     * mPaused blocks unforced uploads, and mPendingUpload records that one was blocked so resume
     * can re-issue it.
     */
    private boolean         mPaused;
    private boolean         mPendingUpload;

    //**************************************************************************************************************
    // PUBLIC METHODS
    //**************************************************************************************************************

    AdEventUploader(AdRemoteService service, AdLocalStorage store, AdConfiguration config, Looper looper)
    {
        // The looper decides which thread runs handleMessage and the posted completion runnables,
        // so after construction mState, mPaused and mPendingUpload change only on that thread.
        super(looper);
        mRemoteService = service;
        mStore = store;
        mDead = false;
        mConfig = config;

        setState(State.IDLE);
    }

    void pause()
    {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    void resume()
    {
        sendMessage(obtainMessage(MSG_RESUME));
    }

    /**
     * Marks the request forced so it runs even while paused. It also drops any queued or delayed
     * upload first, so this immediate request replaces a scheduled one.
     */
    void sendEventsImmediately()
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_FORCED, true);
        Message msg = obtainMessage(MSG_UPLOAD_EVENTS);
        msg.setData(bundle);
        removeMessages(MSG_UPLOAD_EVENTS);
        sendMessage(msg);
    }

    void shutdown()
    {
        // Queued uploads are removed and mDead is set before SHUTDOWN is posted, so nothing
        // already queued gets through. The SHUTDOWN message itself is then ignored because mDead
        // is true.
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(final Message msg)
    {
        if(mDead || msg == null || hasMessages(MSG_SHUTDOWN))
        {
            if(AdLog.isEnabled())
            {
                AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            }
            return;
        }

        boolean forced = false;

        Bundle data = msg.getData();
        if(data != null)
        {
            forced = data.getBoolean(BUNDLE_KEY_FORCED);
        }

        if(AdLog.isEnabled())
        {
            AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));
        }

        // Clears queued copies of this message code, so a burst of requests, or a delayed upload
        // still waiting, collapses into this one handling.
        removeMessages(msg.what);
        switch(msg.what)
        {
            // Send MSG_UPLOAD_EVENTS to send events, either in the initial state,
            // or in response to a previous upload completing
            case MSG_UPLOAD_EVENTS:
                // Example: after pause, two timed upload requests arrive. Both only set
                // mPendingUpload, and resume later posts a single upload.
                if(mPaused && !forced)
                {
                    mPendingUpload = true;
                    if(AdLog.isEnabled())
                    {
                        AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                    }
                }
                else if(getState() == State.UPLOADING || getState() == State.PENDING)
                {
                    // Already uploading, so the request is only remembered; the completion
                    // runnable turns PENDING into one forced upload.
                    setState(State.PENDING);
                }
                else
                {
                    setState(State.UPLOADING);
                    // State becomes UPLOADING before the call, so requests handled while the
                    // report is outstanding fall into PENDING. It returns to IDLE only in the
                    // posted success or failure runnable.
                    uploadEvents();
                }
                break;
            case MSG_PAUSE:
                mPaused = true;
                break;
            case MSG_RESUME:
                // If an upload was requested during the pause, this flag will have been set and the event sending
                // will be resumed
                mPaused = false;
                if(mPendingUpload)
                {
                    mPendingUpload = false;
                    removeMessages(MSG_UPLOAD_EVENTS);
                    // Posted without the forced flag. It still runs because mPaused is already
                    // false, unless a later pause is handled first.
                    sendMessage(obtainMessage(MSG_UPLOAD_EVENTS));
                    if(AdLog.isEnabled())
                    {
                        AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                    }
                }
                break;
        }

    }

    //**************************************************************************************************************
    // PROTECTED/PRIVATE METHODS
    //**************************************************************************************************************

    private void uploadEvents()
    {
        // Events already marked pending by an in-flight batch are excluded here.
        final List<AdEvent> events = mStore.getNonPendingEvents();

        // Nothing to upload? Get outta here!
        if(events == null || events.size() <= 0)
        {
            AdLog.d(LOG_TAG, "No events to send right now");
            // A null or empty batch still takes the success path. That returns the state to IDLE
            // and schedules the next timed upload, and the null is tolerated there.
            handleUploadEventsSuccess(events);
            return;
        }

        AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));

        // Marked pending before reporting. Success deletes the reported events, and failure resets
        // or deletes them.
        mStore.setEventsPending(events);

        try
        {
            mRemoteService.reportEvents(events, new ReportEventsListener()
            {
                @Override
                public void onReportedEvents(List<AdEvent> reportedEvents)
                {
                    if(AdLog.isEnabled())
                    {
                        AdLog.d(LOG_TAG, String.format("Reported %d events successfully", reportedEvents.size()));
                    }
                    handleUploadEventsSuccess(reportedEvents);
                }

                @Override
                public void onFailedToReportEvents(List<AdEvent> failedEvents, boolean willRetry, String error)
                {
                    AdLog.e(LOG_TAG, "report fail! " + error);
                    handleUploadEventsFailure(failedEvents, willRetry, error);
                }
            });
        }
        catch (final Exception e)
        {
            // A synchronous throw from reportEvents is treated as a retryable failure of the whole
            // batch.
            AdLog.e(LOG_TAG, "Failed to report " + events.size() + " events to remote service", e);
            handleUploadEventsFailure(events, true, e.getLocalizedMessage());
        }
    }

    private void handleUploadEventsSuccess(List<AdEvent> events)
    {
        final List<AdEvent> finalEvents = events;
        // Posted so the store update and the state change run on this handler's looper, whatever
        // thread delivered the result.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if(finalEvents != null && finalEvents.size() > 0)
                {
                    mStore.deleteEvents(finalEvents);
                }

                // If another upload was requested while we were uploading, the state will be PENDING
                if(getState() == State.PENDING)
                {
                    setState(State.IDLE);
                    // A request arrived during the upload, so it is issued now as a forced upload,
                    // which also cancels any delayed one.
                    sendEventsImmediately();
                }
                else
                {
                    setState(State.IDLE);
                    // With no waiting request, the next upload comes one retry interval later. An
                    // interval of 30 gives 30 * 1000L = 30000 ms, and the long literal keeps the
                    // product out of int arithmetic.
                    if(!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L))
                    {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    private void handleUploadEventsFailure(List<AdEvent> events, boolean retryError, String error)
    {
        final List<AdEvent> finalEvents = events;
        final boolean isRetryError = retryError;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                List<AdEvent> eventsToDelete = new ArrayList<>();

                if(isRetryError)
                {
                    // Handle retryable errors
                    ListIterator<AdEvent> iter = finalEvents.listIterator(finalEvents.size());

                    // Handle the list in reverse order here
                    while(iter.hasPrevious())
                    {
                        AdEvent currentEvent = iter.previous();
                        currentEvent.incrementAttemptCount();

                        // Example: with a retry limit of 3, an event at attempt count 2 is bumped
                        // to 3 and moved to the delete list. One at 1 becomes 2 and stays to be
                        // reset.
                        if(currentEvent.getAttemptCount() >= mConfig.getEventRetryLimit())
                        {
                            // handle retry limit reached: delete the event
                            eventsToDelete.add(currentEvent);
                            iter.remove();
                        }
                    }

                    // Update the attempt counts for the local store to match
                    mStore.updateEventAttemptCount(finalEvents);

                    if(AdLog.isEnabled() && eventsToDelete.size() > 0)
                    {
                        AdLog.v(LOG_TAG, "Retry limit reached for " + eventsToDelete.size() + " event(s), will delete");
                    }
                    // Exhausted events were already removed from finalEvents, so this deletion and
                    // the reset that follows touch disjoint sets.
                    mStore.deleteEvents(eventsToDelete);

                    // Reset pending states on events that made the cut, so they can be tried again
                    mStore.resetEvents(finalEvents);
                }
                else
                {
                    // Handle non-retryable errors: the events are dropped.
                    mStore.deleteEvents(finalEvents);
                }

                // If another upload was requested while we were uploading, the state will be PENDING
                if(getState() == State.PENDING)
                {
                    // Same completion rule as the success path: a waiting request forces an
                    // immediate upload, and otherwise the next upload, which retries the reset
                    // events, comes one retry interval later.
                    setState(State.IDLE);
                    sendEventsImmediately();
                }
                else
                {
                    setState(State.IDLE);
                    if(!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L))
                    {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    /**
     * Maps a message code to a name for verbose logging; unknown codes read UNKNOWN.
     */
    private String getMessageWhatString(int what)
    {
        String name = "UNKNOWN";
        switch(what)
        {
            case MSG_UPLOAD_EVENTS:
                name = "UPLOAD_EVENTS";
                break;
            case MSG_PAUSE:
                name = "PAUSE";
                break;
            case MSG_RESUME:
                name = "RESUME";
                break;
            case MSG_SHUTDOWN:
                name = "SHUTDOWN";
                break;
        }
        return name;
    }

    private State getState()
    {
        return mState;
    }

    private void setState(State state)
    {
        mState = state;
    }
}
