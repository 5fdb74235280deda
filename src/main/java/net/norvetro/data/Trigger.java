/*
 * Base trigger identified by a required, non-null key string.
 */
package net.norvetro.data;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor @Data
public class Trigger {
    @NonNull
    final String triggerKey;
}
