/*
 * Records a section becoming active, sending its name as "section" on top of the base event JSON;
 * it is never reported as repeatable.
 */
package net.norvetro.data.events;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.AppSection;
import net.norvetro.data.Event;

public class SectionActivateEvent extends Event {

    @NonNull final AppSection section;

    /**
     * A null section throws NullPointerException here; toJson relies on it being set.
     */
    public SectionActivateEvent(@NonNull final AppSection section, final long timestamp) {
        super("section_activate", timestamp);

        this.section = section;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public JSONObject toJson() {
        try {
            return super.toJson()
                    .put("section", section.getName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
