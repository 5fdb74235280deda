/*
 * Carries the server commands attached to a response, built with Lombok's builder.
 */
package net.norvetro.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Immutable
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class AttachedResponseData {

    /**
     * Shared instance whose command list is unmodifiable, so adding to it throws instead of
     * changing what every user sees.
     */
    public static final AttachedResponseData EMPTY = AttachedResponseData.builder()
            .commands(Collections.unmodifiableList(new ArrayList()))
            .build();

    @NonNull
    private final List<ServerCommand> commands;

}
