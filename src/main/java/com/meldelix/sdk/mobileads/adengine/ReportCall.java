/*
 * Sends AdEvents to the "report" method, adding an "events" array to the context, misc and format
 * parameters built by the base call. The same event list is handed to the result so the caller can
 * tell which events a response covers.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCall extends AdEngineMethodCall<ReportResult> {

    private static final String METHOD = "report";

    interface ReportParameter {
        public static final String Events = "events";
    }

    private final List<AdEvent> mEvents;

    public ReportCall(final Context context, final AdEvent event, int clientId) {
        super(context, METHOD, clientId);
        // A single event is wrapped in a list of one so both constructors share one path.
        mEvents = new ArrayList<AdEvent>(1);
        mEvents.add(event);
    }

    public ReportCall(final Context context, final List<AdEvent> events, int clientId) {
        super(context, METHOD, clientId);
        // Copying keeps later changes to the caller's list out of this request.
        mEvents = new ArrayList<AdEvent>(events);
    }

    public List<AdEvent> getEvents() {
        return mEvents;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        final JSONObject parameters = super.getParameters();
        final JSONArray events = new JSONArray();
        for (int i = 0; i < mEvents.size(); i++) {
            events.put(mEvents.get(i).toJSONObject());
        }
        parameters.put(ReportParameter.Events, events);
        return parameters;
    }

    @Override
    public ReportResult createResult(final SimpleHttpResponse response) {
        // The result gets this call's own list, not a fresh copy.
        return new ReportResult(response, mEvents);
    }
}
