/*
 * Records an app stop with a duration, appended as "duration" to the base event's JSON and always
 * reported as repeatable.
 */
package net.norvetro.data.events;

import lombok.Builder;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.Event;

/**
 * Application has stopped.
 */
public class EventAppStop extends Event {

    final long duration;

    /**
     * Returns a fresh Lombok builder whose build() calls the constructor below; unset duration or
     * timestamp stays 0.
     */
    public static EventAppStopBuilder newBuilder() {
        return new EventAppStopBuilder();
    }

    @Builder(builderMethodName = "newBuilder")
    public EventAppStop(final long duration, final long timestamp) {
        super("app_stop", timestamp);

        this.duration = duration;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        try {
            return super.toJson()
                    .put("duration", duration);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
