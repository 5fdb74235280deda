/*
 * Runs ad loading on a background runner. Each tick calls the subclass's loadAds only when a
 * refresh was requested or more than two minutes have passed since the last successful load. The
 * outcome is then handed to the main looper. A success clears the refresh flag, stamps the load
 * time and reports the ads and attached data. A failure leaves both untouched and reports onLoaded
 * instead. Every tick schedules the next one 30 seconds later, and load() forces a fresh load on
 * the next tick.
 */
package net.norvetro.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.Value;

import net.norvetro.core.AdLoader.AdLoaderListener;
import net.norvetro.core.AdLoaderService;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AttachedResponseData;
import net.norvetro.util.BackgroundTaskRunner;
import net.norvetro.util.Logger;

import org.json.JSONException;

public abstract class AbsAdLoaderService extends BackgroundTaskRunner implements AdLoaderService {

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdLoaderListener listener;

    private long lastLoadTime = 0;
    /**
     * Starts true so the first tick after start always loads.
     */
    private boolean needsRefresh = true;

    @Value
    protected static class LoadResult {

        @NonNull
        List<Advertisement> ads;
        @NonNull
        AttachedResponseData attachedResponseData;
    }

    private boolean shouldLoad() {
        // lastLoadTime and needsRefresh change only after a success, so a failed load is retried
        // on the next tick. Example: after a success at time t, a tick at t+90s finds 90000 ms not
        // above 120000, so it skips unless load() was called.
        return needsRefresh || (System.currentTimeMillis() - lastLoadTime) > TimeUnit.MINUTES.toMillis(2);
    }

    @NonNull
    abstract protected LoadResult loadAds() throws IOException, JSONException;

    @Override
    public void load() {
        needsRefresh = true;
        scheduleTickNow();
    }

    @Override
    public void start(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        super.startRunner();
    }

    @Override
    public void setListener(@Nullable AdLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        super.stopRunner();
    }

    @Override
    public boolean isRunning() {
        return super.isRunnerActive();
    }

    @Override
    protected void onTick() {

        if (shouldLoad()) {
            // Any exception from loadAds is logged and leaves res null, which selects the onLoaded
            // branch below.
            LoadResult res = null;
            try {
                res = loadAds();
            } catch (Exception e) {
                Logger.logException("ADSDK-AbsAdLoaderService", "Error", e);
            }

            // A final copy is needed so the anonymous Runnable can capture the result.
            final LoadResult result = res;
            mainHandler
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                // These fields are updated on the main thread, while shouldLoad
                                // reads them on the tick.
                                needsRefresh = false;
                                lastLoadTime = System.currentTimeMillis();
                                if (listener != null) {
                                    listener.onAdsUpdated(
                                            AbsAdLoaderService.this,
                                            result.getAds(), result.getAttachedResponseData());
                                }
                            } else {
                                if (listener != null) {
                                    listener.onLoaded(
                                            AbsAdLoaderService.this
                                    );
                                }
                            }
                        }
                    });
        }
        // The tick is rescheduled even when nothing was loaded, so the staleness check keeps
        // running every 30 seconds.
        scheduleTick(30 * 1000L);//30sec
    }
}
