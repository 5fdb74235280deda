/*
 * Feeds the ad loader from a bundled test resource instead of a remote source. loadAds reads
 * banners.json through TestResourceLoader, parses it into a JSON object, lets AdvertisementParser
 * turn that into banners, and returns them with empty attached response data.
 */
package net.norvetro.testing;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.NonNull;

import net.norvetro.api.AbsAdLoaderService;
import net.norvetro.api.AdvertisementParser;
import net.norvetro.data.AttachedResponseData;
import net.norvetro.util.JsonStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads banners stub.
 */
public class BannerLoader extends AbsAdLoaderService {
    private final AdvertisementParser parser = new AdvertisementParser();

    @Override
    @NonNull
    protected  LoadResult loadAds() throws IOException, JSONException {
        // Get banners json
        InputStream bannersStream = TestResourceLoader.openTestResource("banners.json");
        // JsonStreamReader closes the stream after reading, so it is not closed again here.
        JSONObject bannersJson = JsonStreamReader.readJson(bannersStream);

        // Parse json
        List banners = this.parser.parseBanners(bannersJson);

        return new LoadResult(banners, AttachedResponseData.EMPTY);
    }
}
