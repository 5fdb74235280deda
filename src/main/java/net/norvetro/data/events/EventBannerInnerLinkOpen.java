/*
 * Records opening a link inside a banner: the BannerEvent fields plus the opened url, which toJson
 * appends as "url" to the BannerEvent JSON.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.AppSection;

public class EventBannerInnerLinkOpen extends BannerEvent {

    @NonNull final String url;

    public static EventBannerInnerLinkOpenBuilder newBuilder() {
        return new EventBannerInnerLinkOpenBuilder();
    }

    /**
     * build() passes the builder's values here; a null bannerId, section or url makes construction
     * throw NullPointerException.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventBannerInnerLinkOpen(final long timestamp, @NonNull String bannerId, final boolean online,
                                    @NonNull AppSection section, @NonNull final String url) {
        super("banner_inner_link_open", timestamp, bannerId, online, section);

        this.url = url;
    }

    @Override
    public JSONObject toJson() {
        try {
            return super.toJson()
                    .put("url", url);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
