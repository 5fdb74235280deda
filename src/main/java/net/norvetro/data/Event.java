/*
 * Base for named, timestamped events that subclasses mark as repeatable or not, serialized to a
 * JSON object holding only the name and timestamp.
 */
package net.norvetro.data;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    @Getter final String event;
    @Getter final long timestamp;
    public Event(String event, long timestamp) {
        this.event = event;
        this.timestamp = timestamp;
    }
    public abstract boolean isRepeatable();
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("event", event)
                    .put("timestamp", timestamp);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked so callers need no handling.
            throw new RuntimeException(e);
        }
    }

}
