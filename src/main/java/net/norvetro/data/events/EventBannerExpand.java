/*
 * Banner expand event, adding only the "banner_expand" key to BannerEvent.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import net.norvetro.data.AppSection;

public class EventBannerExpand extends BannerEvent {

    public static EventBannerExpandBuilder newBuilder() {
        return new EventBannerExpandBuilder();
    }


    /**
     * Unset bannerId or section stays null and trips Lombok's null check, throwing
     * NullPointerException, when build() runs.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventBannerExpand(final long timestamp, @NonNull String bannerId, final boolean online, @NonNull AppSection section) {
        super("banner_expand", timestamp, bannerId, online, section);
    }

}
