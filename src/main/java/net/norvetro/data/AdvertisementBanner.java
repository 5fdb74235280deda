/*
 * Describes one banner of an advertisement: whether it is external or closeable, its content for
 * each screen orientation, and the URLs to knock on when it is shown. The constructor guarantees
 * that at least one orientation has content, which the content lookup and the has-content checks
 * rely on.
 */
package net.norvetro.data;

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
@Builder(setterPrefix = "set")
public final class AdvertisementBanner {

    private final boolean external;
    private final boolean closeable;
    private final Content contentForPortraitScreen;
    private final Content contentForLandscapeScreen;
    @NonNull
    private final List urlsToKnockOnShow;

    public AdvertisementBanner(boolean external,
                               boolean closeable,
                               Content contentForPortraitScreen,
                               Content contentForLandscapeScreen,
                               @NonNull List urlsToKnockOnShow) {
        if (urlsToKnockOnShow == null) {
            throw new NullPointerException("urlsToKnockOnShow");
        }
        // One side may be null, so a banner can target a single orientation, but a banner with no
        // content for either orientation is rejected.
        if ( contentForPortraitScreen == null && contentForLandscapeScreen == null ) {
            throw new IllegalArgumentException("Banner has no content");
        }
        this.external = external;
        this.closeable = closeable;
        this.contentForPortraitScreen = contentForPortraitScreen;
        this.contentForLandscapeScreen = contentForLandscapeScreen;
        this.urlsToKnockOnShow = urlsToKnockOnShow;
    }

    /**
     * Returns null for an orientation without content, for example landscape on a portrait-only
     * banner, so callers must check the result.
     */
    public Content getContentFor(boolean onPortraitScreen) {
        return onPortraitScreen ? contentForPortraitScreen : contentForLandscapeScreen;
    }

    public boolean hasPortraitContent() {
        return contentForPortraitScreen != null;
    }

    public boolean hasLandscapeContent() {
        return contentForLandscapeScreen != null;
    }

}
