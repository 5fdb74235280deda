/*
 * Key-only "force_hide" trigger that is never repeatable and inherits KeyedTrigger's JSON
 * unchanged.
 */
package net.norvetro.data.events;

import net.norvetro.data.KeyedTrigger;

public class ForceHideEvent extends KeyedTrigger {

    public ForceHideEvent(final long timestamp) {
        super("force_hide", timestamp);
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }
}
