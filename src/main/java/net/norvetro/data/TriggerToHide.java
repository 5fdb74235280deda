/*
 * Trigger with a hide count that must be at least one; equality covers both the key and the count.
 */
package net.norvetro.data;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data @EqualsAndHashCode(callSuper = true)
public final class TriggerToHide extends Trigger {
    @Getter
    private final int count;
    public TriggerToHide(String triggerKey, int count) {
        super(triggerKey);
        if(count < 1)
            throw new IllegalArgumentException("count");
        this.count = count;
    }
}
