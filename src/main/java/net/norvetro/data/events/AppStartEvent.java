/*
 * Records an app start within one section; toJson adds the section's name under "section" to
 * whatever the base event serializes.
 */
package net.norvetro.data.events;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.AppSection;
import net.norvetro.data.Event;

public class AppStartEvent extends Event {

    @NonNull final AppSection section;

    public AppStartEvent(@NonNull final AppSection section, final long timestamp) {
        super("app_start", timestamp);
        this.section = section;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        try {
            // The checked JSONException is rethrown unchecked so callers of toJson need not handle
            // it.
            return super.toJson()
                    .put("section", section.getName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
