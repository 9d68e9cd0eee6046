package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * A subclass of AdEngineResult that keeps the reported events.
 *
 */
public class ReportResult extends AdEngineResult {

    private final List<AdEvent> mEvents;

    /**
     * Constructor.
     *
     * @param httpResult Data received back from the HTTP API response
     */
    public ReportResult(final SimpleHttpResponse httpResult, final List<AdEvent> events) {
        super(httpResult);
        // Stores the list as given, without copying it.
        mEvents = events;
    }

    public ReportResult(final JSONObject data, final List<AdEvent> events) {
        // Supplies data with no error code or message.
        this(data, null, null, events);
    }

    public ReportResult(final String errorCode, final String errorMessage, final List<AdEvent> events) {
        // Null data makes isSuccess false and gives no storage updates.
        this(null, errorCode, errorMessage, events);
    }

    /**
     * Constructor.
     *
     * @param data Data received back from the HTTP API response
     * @param errorCode String containing the error if one was returned by the request
     * @param errorMessage String containing the message if one was returned by the request
     */
    protected ReportResult(final Object data, final String errorCode, final String errorMessage,
                           final List<AdEvent> events) {
        super(data, errorCode, errorMessage);
        mEvents = events;
    }

    /**
     * Gets the events posted as part of the API request
     *
     * @return List of AdEvent events
     */
    public List<AdEvent> getEvents() {
        return mEvents;
    }

    /**
     * Returns true whatever isSuccess or getErrors report.
     */
    public boolean shouldRetry() {
        // Reports are always retried.
        return true;
    }
}
