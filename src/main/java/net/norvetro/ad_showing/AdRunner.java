package net.norvetro.ad_showing;

import lombok.NonNull;

import net.norvetro.core.AdView;
import net.norvetro.core.ContentPreLoader;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementWithDisplayableContent;
import net.norvetro.data.Content;
import net.norvetro.data.Place;
import net.norvetro.data.places.PlaceExpanded;
import net.norvetro.data.places.PlaceFullscreen;
import net.norvetro.util.Logger;

/**
 * Advertisement in a show process.
 */
public class AdRunner {
    private final @NonNull Advertisement ad;
    private final @NonNull ContentPreLoader preLoader;
    private final @NonNull AdRunnerListener listener;

    private @NonNull RunState state;
    private boolean expandPrepared = false;
    private boolean displayed = false;
    private boolean expandedDisplayed = false;
    private AdvertisementWithDisplayableContent displayableAd;

    private AdRun adRun;

    public enum FinishReason {
        ERROR,
        CANCELLED,
        CLOSED,
        POSITIVE_USER_ACTION,
        EXTERNAL_REASON
    }

    private enum RunState {
        NONE,
        PRELOADING,
        FUNCTIONING,
        FINISHED
    }

    public interface AdRunnerListener {
        void onDisplayed(@android.support.annotation.NonNull AdRunner adRunner);
        void onExpandedDisplayed(@android.support.annotation.NonNull AdRunner adRunner);
        void onUrlRequested(@android.support.annotation.NonNull AdRunner adRunner, @android.support.annotation.NonNull String url);
        void onFinished(@android.support.annotation.NonNull AdRunner adRunner, @android.support.annotation.NonNull FinishReason finishReason);
        void onAdLoaded(@android.support.annotation.NonNull AdRunner adRunner);
        void onExpandPrepared(@android.support.annotation.NonNull AdRunner adRunner);
    }

    /**
     * Creates new item.
     * Item is created in {@link RunState#NONE}.
     *
     * @param ad ad content for display
     * @param preLoader used content preloader
     * @param listener listener of events
     * @throws NullPointerException if {@code ad} is {@code null} or {@code preLoader} is {@code null}
     * or {@code listener} is {@code null}
     */
    public AdRunner(@NonNull Advertisement ad, @NonNull ContentPreLoader preLoader,
                    @NonNull AdRunnerListener listener) {
        this.ad = ad;
        this.preLoader = preLoader;
        this.listener = listener;
        this.state = RunState.NONE;
    }

    /**
     * Finishes run.
     *
     * @param reason finish reason
     * @throws NullPointerException if {@code reason} is {@code null}
     */
    private void finish(@NonNull FinishReason reason) {
        Logger.debug("APRICOT-AdRunner", this + ".onFinish(" + reason.name() + ")");
        // Computed before the state becomes FINISHED, so only the first finish after a display
        // reaches the listener. A second finish stays silent, and so does finishing an ad that was
        // never displayed, such as an error or external stop while preloading.
        boolean shouldNotify = this.displayed && this.state != RunState.FINISHED;
        // The run is ended and dropped, so afterwards getElapsedTime and getRunningTime return 0
        // and getCurrentRun returns null.
        if (adRun != null && !adRun.isFinished()) {
            adRun.finish();
        }
        adRun = null;
        state = RunState.FINISHED;

        // Removing the preloader listener keeps content that arrives after the finish from
        // building a new run on a finished runner.
        preLoader.removeListener(preLoaderListener);
        if (shouldNotify) {
            listener.onFinished(this, reason);
        }
    }

    /**
     * Records that content was loaded for {@link #getAd() current advertisement}
     *
     * @throws NullPointerException if {@code displayableAd} is {@code null}
     */
    private void onContentLoaded(@NonNull AdvertisementWithDisplayableContent displayableAd) {
        Logger.debug("APRICOT-AdRunner", this + ".onContentLoaded(...)");

        this.displayableAd = displayableAd;
        // Set before the listener is notified, so isPrepared already returns true inside
        // onAdLoaded.
        this.state = RunState.FUNCTIONING;
        // Unsubscribed once content is in, so later content changes do not build a second run over
        // this one.
        preLoader.removeListener(preLoaderListener);
        // The first run is always the inline one; it becomes expanded only through prepareExpand.
        adRun = new AdRun(displayableAd, false, adRunListener);
        listener.onAdLoaded(this);
    }

    /**
     * Prepares expanded ad view.
     */
    private void prepareExpand() {
        Logger.debug("APRICOT-AdRunner", this + ".onExpandPrepareNeed()");
        // The inline run is ended before it is replaced. From here expandPrepared stays true until
        // restart, so getPlace returns the expanded place, startOrResume throws and startOnPlace
        // must be used.
        if (adRun != null && !adRun.isFinished()) {
            adRun.finish();
        }
        expandPrepared = true;
        adRun = new AdRun(displayableAd, true, expandedAdRunListener);
    }

    private final AdRun.AdRunListener adRunListener = new AdRun.AdRunListener() {
        @Override
        public void onShown(@NonNull AdRun adRun) {
            // Shown may be reported repeatedly; the flag limits onDisplayed to once per cycle, and
            // restart clears it.
            if (!displayed) {
                displayed = true;
                listener.onDisplayed(AdRunner.this);
            }
        }

        @Override
        public void onOpenUrl(@NonNull AdRun adRun, @NonNull String url) {
            // The runner is already finished when onUrlRequested arrives. onFinished is delivered
            // first, and only if the ad was displayed.
            finish(FinishReason.POSITIVE_USER_ACTION);
            listener.onUrlRequested(AdRunner.this, url);
        }

        @Override
        public void onCancelled(@NonNull AdRun adRun) {
            finish(FinishReason.CANCELLED);
        }

        @Override
        public void onFailed(@NonNull AdRun adRun) {
            finish(FinishReason.ERROR);
        }

        @Override
        public void onCloseRequested(@NonNull AdRun adRun) {
            finish(FinishReason.CLOSED);
        }

        @Override
        public void onClicked(@NonNull AdRun adRun) {
            // prepareExpand runs before the notification, so the listener already sees isExpanded
            // true and can call startOnPlace.
            prepareExpand();
            listener.onExpandPrepared(AdRunner.this);
        }
    };

    private final AdRun.AdRunListener expandedAdRunListener = new AdRun.AdRunListener() {
        @Override
        public void onShown(@NonNull AdRun adRun) {
            if (!expandedDisplayed) {
                expandedDisplayed = true;
                listener.onExpandedDisplayed(AdRunner.this);
            }
        }

        @Override
        public void onOpenUrl(@NonNull AdRun adRun, @NonNull String url) {
            finish(FinishReason.POSITIVE_USER_ACTION);
            listener.onUrlRequested(AdRunner.this, url);
        }

        @Override
        public void onCancelled(@NonNull AdRun adRun) {
            finish(FinishReason.CANCELLED);
        }

        @Override
        public void onFailed(@NonNull AdRun adRun) {
            finish(FinishReason.ERROR);
        }

        @Override
        public void onCloseRequested(@NonNull AdRun adRun) {
            finish(FinishReason.CLOSED);
        }

        @Override
        public void onClicked(@NonNull AdRun adRun) {
            // nothing to expand anymore
        }
    };

    private final ContentPreLoader.ContentListener preLoaderListener = new ContentPreLoader.ContentListener() {
        @Override
        public void onContentChanged(@NonNull ContentPreLoader preLoader, @NonNull Content content) {
            // only this runner's ad is looked up
            AdvertisementWithDisplayableContent preloaded = preLoader.getDisplayableAd(ad);
            // Null means content for this ad is not ready yet; the listener stays registered and
            // waits for a later change.
            if (preloaded != null) {
                onContentLoaded(preloaded);
            }
        }
    };

    /**
     * Returns elapsed time of the current run.
     *
     * @return elapsed time or {@code 0} if there is no current run
     */
    public long getElapsedTime() {
        return adRun == null
                ? 0
                : adRun.getElapsedTime();
    }

    /**
     * Starts or resumes display process.
     *
     * @param realPlace place of ad display
     * @throws NullPointerException if {@code realPlace} is {@code null}
     * @throws IllegalStateException if there is no current run or it is expanded
     * @see #startOnPlace(AdView)
     */
    public void startOrResume(@NonNull AdView realPlace) {
        Logger.debug("APRICOT-AdRunner", this + ".startOrResume(" + realPlace + ")");
        // An expanded run has to be started through startOnPlace instead.
        if (adRun == null || adRun.isExpanded()) {
            throw new IllegalStateException();
        }
        adRun.startOrResume(realPlace);
    }

    /**
     * Returns how long the current run has been showing since it last started or resumed.
     *
     * @return running time or {@code 0} if there is no current run
     */
    public long getRunningTime() {
        return adRun == null
                ? 0
                : adRun.getRunningTime();
    }

    /**
     * Starts or resumes display of expanded view.
     *
     * @param realPlace expanded place
     * @throws NullPointerException if {@code realPlace} is {@code null}
     * @throws IllegalStateException if there is no current run or it is not expanded
     * @see #startOrResume(AdView)
     */
    public void startOnPlace(@NonNull AdView realPlace) {
        Logger.debug("APRICOT-AdRunner", this + ".startOnPlace(" + realPlace + ")");
        if (adRun == null || !adRun.isExpanded()) {
            throw new IllegalStateException();
        }
        adRun.startOrResume(realPlace);
    }

    /**
     * Returns started state.
     *
     * @return {@code true} if {@link RunState} is {@link RunState#FUNCTIONING} or {@link RunState#FINISHED},
     * {@code false} otherwise
     */
    public boolean isPrepared() {
        return state != RunState.NONE && state != RunState.PRELOADING;
    }

    /**
     * Returns active state.
     *
     * @return {@code true} if there is a current run and it is active
     */
    public boolean isRunning() {
        return adRun != null && adRun.isActive();
    }

    /**
     * Returns paused state of the current run.
     *
     * @return {@code true} if there is a current run and it is paused
     */
    public boolean isPaused() {
        return adRun != null && adRun.isPaused();
    }

    /**
     * Returns finished state.
     *
     * @return {@code true} if ad is finished
     */
    public boolean isFinished() {
        return state == RunState.FINISHED;
    }

    /**
     * Returns place
     * If ad is {@link #isExpanded() expanded} now, returned value is {@link PlaceExpanded#getInstance()},
     * otherwise it is {@link #getAd()}'s {@link Advertisement#getPlacement()}.
     *
     * @return place
     */
    public Place getPlace() {
        return isExpanded()
                ? PlaceExpanded.getInstance()
                : ad.getPlacement();
    }

    /**
     * Returns {@code true} when ad is running or will be run in {@link PlaceFullscreen#getInstance()}
     * or it is {@link #isExpanded() expanded} now,
     * returns {@code false} otherwise.
     *
     * @return {@code true} when ad is running or will be run in {@link PlaceFullscreen#getInstance()}
     * or it is expanded, returns {@code false} otherwise
     */
    public boolean isReady() {
        return isExpanded() || getPlace().equals(PlaceFullscreen.getInstance());
    }

    /**
     * Starts preparation for ad to be run.
     * Does nothing if preparation is already in progress.
     *
     * @throws IllegalStateException if state is neither {@link RunState#NONE} nor {@link RunState#PRELOADING}
     * @see #startOrResume(AdView)
     */
    public void prepare() {
        Logger.debug("APRICOT-AdRunner", this + ".prepare()");
        // Repeated calls while waiting for content are ignored, not treated as an error.
        if (state == RunState.PRELOADING) {
            return;
        }
        if (state != RunState.NONE) {
            throw new IllegalStateException();
        }

        // Set before the lookup because onContentLoaded may move the state straight on to
        // FUNCTIONING.
        state = RunState.PRELOADING;

        AdvertisementWithDisplayableContent preloaded = preLoader.getDisplayableAd(ad);
        if (preloaded != null) {
            onContentLoaded(preloaded);
            return;
        }

        // Registered before the load is requested, so a change reported during requestLoad is not
        // missed.
        preLoader.addListener(preLoaderListener);
        preLoader.requestLoad(ad);
    }

    /**
     * Resets this item to {@link RunState#NONE} from {@link RunState#FINISHED}.
     *
     * @throws IllegalStateException if current state is not {@link RunState#FINISHED}
     */
    public void restart() {
        Logger.debug("APRICOT-AdRunner", this + ".restart()");
        if (state != RunState.FINISHED) {
            throw new IllegalStateException();
        }
        // adRun is already null after finish. Resetting the flags lets the next cycle report
        // display, expansion and finish again; prepare must be called before the ad can start.
        state = RunState.NONE;
        displayed = expandedDisplayed = expandPrepared = false;
    }

    public void pause() {
        Logger.debug("APRICOT-AdRunner", this + ".pause()");
        // Pausing before start, after finish or while already paused throws.
        if (!isRunning()) {
            throw new IllegalStateException();
        }
        adRun.pause();
    }

    /**
     * Notifies this runner that external conditions for ad to run became invalid
     * so ad run may not be executed further.
     */
    public void stopExternally() {
        // If the ad was never displayed, no onFinished is delivered for this stop.
        finish(FinishReason.EXTERNAL_REASON);
    }

    /**
     * Returns advertisement.
     *
     * @return advertisement
     */
    public @NonNull Advertisement getAd() {
        return ad;
    }

    /**
     * Returns current run.
     * {@code null} when not running
     */
    public AdRun getCurrentRun() {
        return adRun;
    }

    /**
     * Returns {@code true} when advertisement was prepared to be expanded for display in {@link PlaceExpanded#getInstance()},
     * returns {@code false} in other cases.
     *
     * @see AdRun
     * @return {@code true} when advertisement was prepared to be expanded for display in {@link PlaceExpanded#getInstance()},
     * returns {@code false} in other cases
     */
    public boolean isExpanded() {
        return expandPrepared;
    }

    /**
     * Returns String representation with the ad id.
     *
     * @return representation
     */
    @Override
    public String toString() {
        return "AdRunner(" + ad.getId() + ")";
    }
}
