/*
 * Serializes with the key "app_orientation"; built through a Lombok builder whose unset
 * wasPortrait defaults to false, which toJson reports as landscape.
 */
package net.norvetro.data.events;

import lombok.Builder;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.Event;

/**
 * Orientation event. Sends a duration together with the former orientation
 * (portrait or landscape).
 */
public class EventOrientation extends Event {

    /**
     * True when the orientation before the change was portrait; there is no third value, so
     * anything else counts as landscape.
     */
    final boolean wasPortrait;
    final long duration;

    public static EventOrientationBuilder newBuilder() {
        return new EventOrientationBuilder();
    }

    @Builder(builderMethodName = "newBuilder")
    public EventOrientation(final long timestamp, final boolean wasPortrait, final long duration) {
        super("app_orientation", timestamp);
        this.wasPortrait = wasPortrait;
        this.duration = duration;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        try {
            // The boolean becomes a string: wasPortrait=true sends "former_orientation":
            // "portrait", false sends "landscape".
            return super.toJson()
                    .put("duration", duration)
                    .put("former_orientation", wasPortrait ? "portrait" : "landscape");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
