/*
 * Pairs an advertisement with up to four prepared displayable contents, one for each combination
 * of normal or expanded banner and portrait or landscape screen. The constructor walks the normal
 * banner, then the expanded banner if there is one, and rejects the pairing when a side with
 * internal content lacks its displayable counterpart. External or absent content may have a null
 * counterpart. For example, a banner with internal portrait content and external landscape content
 * needs only contentNormalForPortraitScreen.
 */
package net.norvetro.data;

import android.support.annotation.Nullable;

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
public final class AdvertisementWithDisplayableContent {
    
    @NonNull
    private final Advertisement advertisement;

    @Nullable
    private final DisplayableContent contentNormalForPortraitScreen;
    @Nullable
    private final DisplayableContent contentNormalForLandscapeScreen;
    @Nullable
    private final DisplayableContent contentExpandedForPortraitScreen;
    @Nullable
    private final DisplayableContent contentExpandedForLandscapeScreen;

    public AdvertisementWithDisplayableContent(@NonNull Advertisement advertisement,
                                               @Nullable DisplayableContent contentNormalForPortraitScreen,
                                               @Nullable DisplayableContent contentNormalForLandscapeScreen,
                                               @Nullable DisplayableContent contentExpandedForPortraitScreen,
                                               @Nullable DisplayableContent contentExpandedForLandscapeScreen) {
        if (advertisement == null) {
            throw new NullPointerException("ad");
        }

        // Each check throws with the name of the missing argument, so the message identifies which
        // of the four slots was left null.
        AdvertisementBanner banner = advertisement.getBanner();
        // internal content requires its displayable counterpart
        if (isInternalContent(banner.getContentForPortraitScreen()) && contentNormalForPortraitScreen == null) {
            throw new IllegalArgumentException("contentNormalForPortraitScreen");
        }
        if (isInternalContent(banner.getContentForLandscapeScreen()) && contentNormalForLandscapeScreen == null) {
            throw new IllegalArgumentException("contentNormalForLandscapeScreen");
        }

        // Without an expanded banner the two expanded arguments are not checked at all and are
        // stored as given.
        if (advertisement.hasBannerExpanded()) {
            AdvertisementBanner bannerExpanded = advertisement.getBannerExpanded();
            if (isInternalContent(bannerExpanded.getContentForPortraitScreen()) && contentExpandedForPortraitScreen == null) {
                throw new IllegalArgumentException("contentExpandedForPortraitScreen");
            }
            if (isInternalContent(bannerExpanded.getContentForLandscapeScreen()) && contentExpandedForLandscapeScreen == null) {
                throw new IllegalArgumentException("contentExpandedForLandscapeScreen");
            }
        }

        this.advertisement = advertisement;
        this.contentNormalForPortraitScreen = contentNormalForPortraitScreen;
        this.contentNormalForLandscapeScreen = contentNormalForLandscapeScreen;
        this.contentExpandedForPortraitScreen = contentExpandedForPortraitScreen;
        this.contentExpandedForLandscapeScreen = contentExpandedForLandscapeScreen;
    }

    /**
     * Null content counts as not internal, so a missing orientation never demands a displayable
     * counterpart.
     */
    private boolean isInternalContent(@Nullable Content content) {
        return content != null && !content.isExternal();
    }

}
