/*
 * Immutable command carrying a name and id, created through its Lombok builder.
 */
package net.norvetro.data;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;

@Value
@Builder
public class ServerCommand {
    @Getter String name;
    @Getter String id;
}
