/*
 * Banner link open event, adding only the "banner_link_open" key to BannerEvent.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import net.norvetro.data.AppSection;

public class EventBannerLinkOpen extends BannerEvent {

    public static EventBannerLinkOpenBuilder newBuilder() {
        return new EventBannerLinkOpenBuilder();
    }

    /**
     * Leaving bannerId or section unset in the builder makes build() throw NullPointerException.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventBannerLinkOpen(final long timestamp, @NonNull String bannerId, final boolean online,
                               @NonNull AppSection section) {
        super("banner_link_open", timestamp, bannerId, online, section);
    }
}
