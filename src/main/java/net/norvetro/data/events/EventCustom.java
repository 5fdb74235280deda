package net.norvetro.data.events;

import android.support.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.KeyedTrigger;

/**
 * Custom event. Its key is the given key prefixed with "x_", an optional parameter
 * is sent along, and whether it is repeatable follows forStats.
 */
public class EventCustom extends KeyedTrigger {

    final boolean forStats;
    final String param;

    public static EventCustomBuilder newBuilder() {
        return new EventCustomBuilder();
    }

    /**
     * The prefix is applied before the key reaches the base class, e.g. "promo" is sent as
     * "x_promo".
     */
    @Builder(builderMethodName = "newBuilder")
    public EventCustom(@NonNull final String customEventKey, final long timestamp, final boolean forStats, @Nullable final String param) {
        super("x_" + customEventKey, timestamp);
        this.forStats = forStats;
        this.param = param;
    }

    @Override
    public boolean isRepeatable() {
        return forStats;
    }

    @Override
    public JSONObject toJson() {
        try {
            // org.json removes a key that is put with a null value, so a null param leaves "param"
            // out of the JSON.
            return super.toJson()
                    .put("param", param);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
