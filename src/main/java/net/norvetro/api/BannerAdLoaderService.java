/*
 * Supplies the base loader's loadAds with one request to the configured ads URL. The same response
 * is parsed twice, once for ads and once for attached commands. Network, status and server error
 * failures propagate to the base tick. A malformed individual banner is only logged by the parser.
 */
package net.norvetro.api;

import java.io.IOException;
import java.util.List;

import lombok.NonNull;

import net.norvetro.Apricot;
import net.norvetro.core.SystemState;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AttachedResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdLoaderService extends AbsAdLoaderService {

    private final ApiClient apiClient;
    private final AdvertisementParser advertisementParser = new AdvertisementParser();
    private final AttachedResponseDataParser attachedResponseDataParser = new AttachedResponseDataParser();

    public BannerAdLoaderService(
            @NonNull SystemState systemStateHolder
    ) {
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolder");
        }
        this.apiClient = new ApiClient(systemStateHolder);
    }

    @NonNull
    @Override
    protected LoadResult loadAds() throws IOException, JSONException {
        JSONObject response = apiClient.fetchJson(Apricot.getConfig().getAdsUrl());
        List<Advertisement> ads = advertisementParser.parseBanners(response);
        AttachedResponseData attachedResponseData = attachedResponseDataParser.parseResponse(response);
        return new LoadResult(ads, attachedResponseData);
    }
}
