/*
 * Trigger with a count of at least one and an unchecked delay, compared by key, count and delay.
 */
package net.norvetro.data;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data @EqualsAndHashCode(callSuper = true)
public final class TriggerToShow extends Trigger {
    @Getter
    private final int count;
    @Getter private final long delay;
    public TriggerToShow(String triggerKey, int count, long delay) {
        super(triggerKey);
        if(count < 1)
            throw new IllegalArgumentException("count");
        this.count = count;
        this.delay = delay;
    }
}
