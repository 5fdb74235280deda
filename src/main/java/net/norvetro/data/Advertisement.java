/*
 * Holds one advertisement's fixed settings, built through a Lombok builder whose setters start
 * with "set": sections, placement, show limits, timing, trigger maps, a URL and one or two
 * banners. The derived queries delegate to the banners and the place object, so callers never need
 * to inspect banner content directly.
 */
package net.norvetro.data;

import java.util.Map;
import java.util.Set;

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
@Builder(setterPrefix = "set")
public final class Advertisement {

    @NonNull
    private final String id;
    @NonNull
    private final Set<String> sections;
    @NonNull
    private final ParametrizedPlace parametrizedPlace;

    @Getter
    private final int maxShowCount;
    private final boolean onlineOnly;

    @NonNull
    private final AdvertisementBanner banner;
    @Getter
    private final AdvertisementBanner bannerExpanded;

    @Getter
    private final Long showAfterWaitingMillis;
    @Getter
    private final Long hideAfterShowingMillis;

    @NonNull
    @Getter
    private final Map triggersToShow;
    @NonNull
    @Getter
    private final Map triggersToHide;

    @Getter
    private final String url;

    /**
     * Turns true when the flag is set or either banner is external; an expanded banner is only
     * consulted when present.
     */
    public boolean isOnlineOnly() {
        return onlineOnly
                || banner.isExternal()
                || (bannerExpanded != null && bannerExpanded.isExternal());
    }

    /**
     * Visibility depends only on the normal banner, so an expanded banner's content never makes
     * the ad visible in another orientation.
     */
    public boolean isVisibleOn(boolean onPortraitScreen) {
        return (onPortraitScreen) ? hasPortraitContent() : hasLandscapeContent();
    }

    public Place getPlacement() {
        return parametrizedPlace.getPlace();
    }

    public boolean hasBannerExpanded() {
        return bannerExpanded != null;
    }

    public boolean hasPortraitContent() {
        return banner.hasPortraitContent();
    }

    public boolean hasLandscapeContent() {
        return banner.hasLandscapeContent();
    }

}
