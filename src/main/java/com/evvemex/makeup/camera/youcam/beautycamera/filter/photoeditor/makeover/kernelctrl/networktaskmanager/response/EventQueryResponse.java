/*
 * Builds a map from event ID to event using the results array of an OK reply, constructing each
 * event from its JSON object. A non-OK reply leaves the map empty.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueryResponse extends BaseResponse {
    private final Map<String, EventUnit.Event> events = new HashMap<>();

    public EventQueryResponse(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        events.putAll(parseEvents(json));
    }

    private static Map<String, EventUnit.Event> parseEvents(final JSONObject json) {
        // Built in a separate map and then copied in, so a failure partway through still hands
        // over the events read so far.
        final Map<String, EventUnit.Event> events = new HashMap<>();
        try {
            final JSONArray eventsJSON = json.getJSONArray("results");
            for (int i = 0; i < eventsJSON.length(); ++i) {
                final EventUnit.Event event = new EventUnit.Event((JSONObject) eventsJSON.get(i));
                // Events with the same ID replace earlier ones, so the last one in the array wins.
                events.put(event.getEventId(), event);
            }
        } catch (JSONException e) {
            // A missing results array, or a JSONException while reading an element, ends the loop
            // here; the exception is logged and not rethrown.
            Log.e("GetEventsResponse", "parse json exception", e);
        }
        return events;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    public Map<String, EventUnit.Event> getEvents() {
        return events;
    }
}
