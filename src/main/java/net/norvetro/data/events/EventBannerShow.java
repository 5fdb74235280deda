/*
 * Banner show event: BannerEvent with the "banner_show" key and nothing else.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import net.norvetro.data.AppSection;

public class EventBannerShow extends BannerEvent {

    /**
     * Returns a new Lombok builder whose build() calls the constructor below; unset online stays
     * false.
     */
    public static EventBannerShowBuilder newBuilder() {
        return new EventBannerShowBuilder();
    }

    @Builder(builderMethodName = "newBuilder")
    public EventBannerShow(final long timestamp, @NonNull String bannerId, final boolean online,
                           @NonNull AppSection section) {
        super("banner_show", timestamp, bannerId, online, section);
    }
}
