/*
 * Records a section being deactivated after some duration, appending the section's name and the
 * duration to the base event JSON.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.AppSection;
import net.norvetro.data.Event;

public class EventSectionDeactivate extends Event {

    @NonNull final AppSection section;
    final long duration;

    public static EventSectionDeactivateBuilder newBuilder() {
        return new EventSectionDeactivateBuilder();
    }

    /**
     * A null section fails Lombok's check after the super call, so build() throws
     * NullPointerException.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventSectionDeactivate(@NonNull final AppSection section, final long duration, final long timestamp) {
        super("section_deactivate", timestamp);

        this.section = section;
        this.duration = duration;
    }

    /**
     * Returns false for every instance, matching SectionActivateEvent; the leave and enter events
     * return true.
     */
    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        try {
            return super.toJson()
                    .put("section", section.getName())
                    .put("duration", duration);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
