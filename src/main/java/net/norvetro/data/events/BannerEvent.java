/*
 * Shared base for banner events: each subclass passes its own key, and this class stores banner
 * id, online flag and section and appends them to the base event's JSON.
 */
package net.norvetro.data.events;

import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.AppSection;
import net.norvetro.data.Event;

public abstract class BannerEvent extends Event {

    @NonNull final String bannerId;
    final boolean online;
    @NonNull final AppSection section;

    public BannerEvent(@NonNull final String key, final long timestamp,
                       @NonNull final String bannerId, final boolean online, @NonNull final AppSection section) {
        super(key, timestamp);
        this.bannerId = bannerId;
        this.online = online;
        this.section = section;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Online is stored but sent inverted: online=true yields "offline": false, and
            // online=false yields "offline": true.
            return super.toJson()
                    .put("banner", bannerId)
                    .put("offline", !online)
                    .put("section", this.section.getName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
