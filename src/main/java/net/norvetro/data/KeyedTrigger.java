/*
 * Base for Event subclasses that are identified by a string key. A null key throws, but only after
 * Event's constructor has received it.
 */
package net.norvetro.data;

import lombok.NonNull;

public abstract class KeyedTrigger extends Event {

    public KeyedTrigger(@NonNull String key, long timestamp) {
        super(key, timestamp);

        if (key == null) {
            throw new NullPointerException("key");
        }
    }

}
