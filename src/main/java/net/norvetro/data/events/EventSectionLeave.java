/*
 * Records leaving a section by name and duration; unlike the section events holding an AppSection,
 * it takes a plain string and sends it unchanged as "section".
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.Event;

public class EventSectionLeave extends Event {

    @NonNull final String sectionName;
    final long duration;

    public static EventSectionLeaveBuilder newBuilder() {
        return new EventSectionLeaveBuilder();
    }

    /**
     * Lombok rejects a null sectionName with NullPointerException; an empty name passes and is
     * sent as is.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventSectionLeave(@NonNull final String sectionName, final long duration, final long timestamp) {
        super("section_leave", timestamp);

        this.sectionName = sectionName;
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
                    .put("section", sectionName)
                    .put("duration", duration);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}
