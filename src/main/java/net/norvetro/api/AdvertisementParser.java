/*
 * Converts the server's ad JSON into Advertisement objects. parseBanners walks the "banners" array
 * and calls parseAdvertisement for each entry, which assembles an Advertisement through its
 * builder. parseAdvertisement uses parsePlace for the placement, then parseBanner and parseContent
 * for the content. The place type found first is passed down and decides how image content fills
 * the screen. Required keys are read with get* and throw JSONException when absent or mistyped,
 * while optional keys use opt* with defaults.
 */
package net.norvetro.api;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementBanner;
import net.norvetro.data.Content;
import net.norvetro.data.ContentType;
import net.norvetro.data.ParametrizedPlace;
import net.norvetro.data.PlaceType;
import net.norvetro.data.TriggerToHide;
import net.norvetro.data.TriggerToShow;
import net.norvetro.data.contents.ContentHtml;
import net.norvetro.data.contents.ContentImage;
import net.norvetro.data.parametrized_places.ParametrizedPlaceFullscreen;
import net.norvetro.data.parametrized_places.ParametrizedPlaceSide;
import net.norvetro.data.parametrized_places.ParametrizedPlaceStatic;
import net.norvetro.data.parametrized_places.ParametrizedPlaceSticky;
import net.norvetro.data.places.PlaceSide;
import net.norvetro.data.places.PlaceSticky;
import net.norvetro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementParser {

    /**
     * id, sections, place, show_on and content are required, and a missing one fails the whole ad.
     * hide_on, expanded_content, url, online_only and max_show_count are optional.
     */
    public Advertisement parseAdvertisement(@NonNull JSONObject json) throws JSONException {

        if (json == null) {
            throw new NullPointerException("json");
        }


        Advertisement.AdvertisementBuilder builder = Advertisement.builder();

        builder.setId(json.getString("id"));
        builder.setSections(parseStringSet(json.getJSONArray("sections")));

        // The place is parsed before the content because its place type is needed by parseBanner.
        ParametrizedPlace parametrizedPlace = parsePlace(json.getJSONObject("place"));
        builder.setParametrizedPlace(parametrizedPlace);

        if (json.has("max_show_count")) {
            builder.setMaxShowCount(json.getInt("max_show_count"));
        } else {
            builder.setMaxShowCount(1);
        }

        // An absent url and an empty url both end up as null.
        String url = json.optString("url", null);
        builder.setUrl(url == null || "".equals(url) ? null : url);

        builder.setOnlineOnly(json.optBoolean("online_only", false));

        {
            // Each show_on key maps to an options object. "waiting" only sets the show delay, and
            // every other key becomes a trigger. Example:
            // {"waiting":{"delay":5000},"x":{"count":3}} gives showAfterWaitingMillis 5000 and one
            // trigger "x" with count 3 and delay 0.
            Map<String, TriggerToShow> triggers = new HashMap<>();

            JSONObject onJson = json.getJSONObject("show_on");
            Iterator<?> keys = onJson.keys();

            while (keys.hasNext()) {
                String key = keys.next().toString();
                // A key whose value is not a JSON object throws here and fails the whole
                // advertisement.
                JSONObject options = onJson.getJSONObject(key);

                long delay = options.optLong("delay", 0L);
                int count = options.optInt("count", 1);

                switch (key) {

                    case "waiting":
                        builder.setShowAfterWaitingMillis(delay);
                        break;

                    default:
                        triggers.put(key, new TriggerToShow(key, count, delay));
                }
            }

            builder.setTriggersToShow(Collections.unmodifiableMap(triggers));
        }

        {
            // hide_on may be absent, which gives an empty trigger map. "showing" sets the hide
            // delay, and other keys become TriggerToHide entries holding the key and count.
            Map<String, TriggerToHide> triggers = new HashMap<>();

            JSONObject onJson = json.optJSONObject("hide_on");
            if (onJson != null) {
                Iterator<?> keys = onJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    JSONObject options = onJson.getJSONObject(key);

                    long delay;
                    int count;

                    delay = options.optLong("delay", 0L);
                    count = options.optInt("count", 1);

                    switch (key) {

                        case "showing":
                            builder.setHideAfterShowingMillis(delay);
                            break;

                        default:
                            triggers.put(key, new TriggerToHide(key, count));
                    }
                }
            }

            builder.setTriggersToHide(Collections.unmodifiableMap(triggers));
        }

        // The expanded banner is parsed with PlaceType.EXPANDED, so its image content always fills
        // the screen regardless of the ad's own place.
        builder.setBanner(parseBanner(json.getJSONObject("content"), parametrizedPlace.getPlaceType()));

        if (json.has("expanded_content")) {
            builder.setBannerExpanded(
                    parseBanner(json.getJSONObject("expanded_content"), PlaceType.EXPANDED)
            );
        }


        return builder.build();
    }

    @NonNull
    public List<Advertisement> parseBanners(JSONObject response) {

        // The list is empty when "banners" is missing or not an array. A bad entry is logged and
        // dropped so the remaining ads still load.
        List<Advertisement> list = new ArrayList<>();

        JSONArray banners = response.optJSONArray("banners");
        if (banners != null) {
            for (int i = 0; i < banners.length(); ++i) {
                try {
                    list.add(parseAdvertisement(banners.getJSONObject(i)));
                } catch (Exception e) {
                    Logger.logException("ADSDK-AdvertisementParser", "Error", e);
                }
            }
        }

        return list;
    }

    /**
     * Maps the place "type" to a ParametrizedPlace. sticky needs stick_type begin or end, and side
     * needs top, bottom, left or right. Any other value throws JSONException.
     */
    ParametrizedPlace parsePlace(@NonNull JSONObject jsonPlace) throws JSONException {

        if (jsonPlace == null) {
            throw new NullPointerException("json");
        }

        String placeType;
        placeType = jsonPlace.getString("type");

        switch (placeType) {
            case "sticky":
                String stickMode;
                stickMode = jsonPlace.getString("stick_type");

                PlaceSticky.StickType stickType;
                switch (stickMode) {
                    case "begin":
                        stickType = PlaceSticky.StickType.BEGIN;
                        break;
                    case "end":
                        stickType = PlaceSticky.StickType.END;
                        break;
                    default:
                        throw new JSONException("Unsupported banner stick mode '" + stickMode + "'");
                }

                return new ParametrizedPlaceSticky(stickType);

            case "fullscreen":
                return new ParametrizedPlaceFullscreen();

            case "static":
                // A missing container_name gives an empty string, not null.
                return new ParametrizedPlaceStatic(jsonPlace.optString("container_name"));

            case "side":
                // dont_overlay defaults to false when absent.
                boolean dontOverlay = jsonPlace.optBoolean("dont_overlay");

                String side = jsonPlace.getString("side");
                PlaceSide.Side sideRq;
                switch (side) {
                    case "top":
                        sideRq = PlaceSide.Side.TOP;
                        break;
                    case "bottom":
                        sideRq = PlaceSide.Side.BOTTOM;
                        break;
                    case "left":
                        sideRq = PlaceSide.Side.LEFT;
                        break;
                    case "right":
                        sideRq = PlaceSide.Side.RIGHT;
                        break;
                    default:
                        throw new JSONException("Unsupported banner side '" + side + "'");
                }

                return new ParametrizedPlaceSide(sideRq, dontOverlay);

            default:
                // The error message embeds the whole place object, not just the type string.
                throw new JSONException("Unsupported banner place type '" + jsonPlace + "'");
        }
    }

    /**
     * data_type must be "img" or "html" and applies to both orientations. closable, is_external
     * and is_non_interactive default to false. is_non_interactive here is the banner-level default
     * that each content object may override.
     */
    AdvertisementBanner parseBanner(@NonNull JSONObject jsonBanner, @NonNull PlaceType placeType) throws JSONException {

        if (jsonBanner == null) {
            throw new NullPointerException("jsonBanner");
        }

        if (placeType == null) {
            throw new NullPointerException("placeType");
        }

        AdvertisementBanner.AdvertisementBannerBuilder builder = AdvertisementBanner.builder();

        ContentType contentType;
        String dataType = jsonBanner.getString("data_type");
        switch (dataType) {
            case "img":
                contentType = ContentType.IMAGE;
                break;

            case "html":
                contentType = ContentType.HTML;
                break;

            default:
                throw new JSONException("Unsupported data type '" + dataType + "'");
        }

        builder.setCloseable(jsonBanner.optBoolean("closable", false));

        boolean isExternal = jsonBanner.optBoolean("is_external", false);
        builder.setExternal(isExternal);

        boolean isNonInteractive = jsonBanner.optBoolean("is_non_interactive", false);

        builder.setUrlsToKnockOnShow(
                parseStringList(jsonBanner.optJSONArray("knock_on_show"))
        );

        // The portrait and landscape objects are each optional. A missing one yields null content
        // for that orientation.
        builder.setContentForPortraitScreen(
                parseContent(jsonBanner.optJSONObject("portrait"), isExternal, jsonBanner, placeType, contentType, isNonInteractive)
        );

        builder.setContentForLandscapeScreen(
                parseContent(jsonBanner.optJSONObject("landscape"), isExternal, jsonBanner, placeType, contentType, isNonInteractive)
        );

        return builder.build();
    }

    /**
     * Returns null for a null jsonContent, but only after the other arguments pass their null
     * checks. data_url is required when content is present.
     */
    @Nullable
    Content parseContent(@Nullable JSONObject jsonContent, boolean isExternal, @NonNull JSONObject jsonBanner, @NonNull PlaceType placeType, @NonNull ContentType contentType, boolean isNonInteractive) throws JSONException {
        if (jsonBanner == null) {
            throw new NullPointerException("jsonBanner");
        }

        if (placeType == null) {
            throw new NullPointerException("placeType");
        }

        if (contentType == null) {
            throw new NullPointerException("contentType");
        }

        if (jsonContent == null) {
            return null;
        }

        Content content;

        String dataUrl = jsonContent.getString("data_url");
        boolean isVolatile = jsonContent.optBoolean("volatile");

        switch (contentType) {
            case IMAGE:
                // Cropping is preferred if the content sets prefer_crop or the banner's scale_mode
                // is "crop".
                boolean preferCrop = jsonContent.optBoolean("prefer_crop") || "crop".equals(jsonBanner.optString("scale_mode"));
                boolean fillScreen;

                // EXPANDED and FULLSCREEN always fill, and other places follow preferCrop.
                // Example: a sticky place whose banner has scale_mode "crop" fills, while a side
                // place with neither setting does not.
                switch (placeType) {
                    default:
                        fillScreen = preferCrop;
                        break;

                    case EXPANDED:
                    case FULLSCREEN:
                        fillScreen = true;
                        break;
                }

                content = new ContentImage(dataUrl, isExternal, fillScreen, isVolatile);
                break;

            case HTML:
                // The third argument is interactivity. It is the negation of the content's
                // is_non_interactive, falling back to the banner's value. Example: banner true and
                // no content key gives false.
                content = new ContentHtml(
                        dataUrl,
                        isExternal,
                        !jsonContent.optBoolean("is_non_interactive", isNonInteractive),
                        isVolatile
                );

                break;

            default:
                throw new IllegalArgumentException("contentType");
        }
        return content;

    }

    @NonNull
    Set<String> parseStringSet(@Nullable JSONArray jsonArray) throws JSONException {
        // Duplicate strings collapse. A null array gives an empty unmodifiable set.
        Set<String> set = new HashSet<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                set.add(jsonArray.getString(i));
            }
        }

        return Collections.unmodifiableSet(set);
    }

    @NonNull
    List<String> parseStringList(@Nullable JSONArray jsonArray) throws JSONException {
        // Unlike parseStringSet, this keeps order and duplicates, and a null array gives an empty
        // list.
        List<String> list = new ArrayList<>();

        if (jsonArray != null) {
            int i;
            for (i = 0; i < jsonArray.length(); ++i) {
                list.add(jsonArray.getString(i));
            }
        }

        return Collections.unmodifiableList(list);
    }

}
