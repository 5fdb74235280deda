/*
 * Resolves an advertisement to one concrete showing: normal or expanded banner, portrait or
 * landscape screen, and the content that banner has for that orientation. Instances come only from
 * ofNormal and ofExpanded, which delegate to the private constructor. The constructor rejects an
 * orientation the ad is not visible on, an expanded request without an expanded banner, and a
 * chosen banner lacking content for the orientation.
 */
package net.norvetro.data;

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
public final class ConcreteAdvertisement {

    @NonNull
    private final Advertisement advertisement;

    private final boolean forPortraitScreen;
    private final boolean expanded;

    @NonNull
    private final AdvertisementBanner banner;
    @NonNull
    private final Content content;

    private ConcreteAdvertisement(@NonNull Advertisement advertisement, boolean expanded, boolean forPortraitScreen) {
        if (advertisement == null) {
            throw new NullPointerException("advertisement");
        }
        // Visibility is judged by the normal banner, so this check also applies to expanded
        // requests.
        if (!advertisement.isVisibleOn(forPortraitScreen)) {
            throw new IllegalArgumentException("forPortraitScreen");
        }
        if (expanded && !advertisement.hasBannerExpanded()) {
            throw new IllegalArgumentException("expanded");
        }

        this.advertisement = advertisement;
        this.forPortraitScreen = forPortraitScreen;
        this.expanded = expanded;
        this.banner = expanded ? advertisement.getBannerExpanded() : advertisement.getBanner();
        this.content = banner.getContentFor(forPortraitScreen);
        // Catches gaps the visibility check misses: if the normal banner has portrait content but
        // the expanded banner has only landscape content, ofExpanded with a portrait screen fails
        // here.
        if (content == null) {
            throw new IllegalArgumentException("forPortraitScreen");
        }
    }

    public static ConcreteAdvertisement ofNormal(@NonNull Advertisement advertisement,
                                                 boolean forPortraitScreen) {
        if (advertisement == null) {
            throw new NullPointerException("advertisement");
        }
        return new ConcreteAdvertisement(advertisement, false, forPortraitScreen);
    }

    public static ConcreteAdvertisement ofExpanded(@NonNull Advertisement advertisement,
                                                   boolean forPortraitScreen) {
        if (advertisement == null) {
            throw new NullPointerException("advertisement");
        }
        return new ConcreteAdvertisement(advertisement, true, forPortraitScreen);
    }

    public boolean isCloseable() {
        return banner.isCloseable();
    }

    /**
     * Replaces the generated string with the ad id, orientation and an expanded marker, instead of
     * dumping every field.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("ConcreteAdvertisement(").append(advertisement.getId()).append(", ")
                .append(forPortraitScreen ? "portScreen" : "landScreen")
                .append(expanded ? ", expanded" : "")
                .append(")")
                .toString();
    }
}
