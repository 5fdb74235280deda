/*
 * Runs one ad on one AdView through the states NONE, PREPARING_VIEW, SHOWING, PAUSED and FINISHED.
 * startOrResume attaches a place, held weakly, and either reuses the content view kept from the
 * last pause or builds a new one and waits for viewListener.onReady. Content-view callbacks and
 * the place's dismiss callback go through handle methods that check the state, update the place
 * and report to the AdRunListener. The stopwatch counts display time: showView starts it and
 * hideView stops it.
 */
package net.norvetro.ad_showing;

import android.content.Context;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import lombok.NonNull;

import net.norvetro.core.AdView;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementWithDisplayableContent;
import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.DisplayableContent;
import net.norvetro.data.PlaceType;
import net.norvetro.util.ContextUtils;
import net.norvetro.util.Logger;
import net.norvetro.util.Stopwatch;

public class AdRun {

    /**
     * Callbacks to the owner of the run; each one passes this run.
     */
    public interface AdRunListener {
        void onShown(@android.support.annotation.NonNull AdRun adRun);
        void onOpenUrl(@android.support.annotation.NonNull AdRun adRun, @android.support.annotation.NonNull String url);
        void onCancelled(@android.support.annotation.NonNull AdRun adRun);
        void onFailed(@android.support.annotation.NonNull AdRun adRun);
        void onCloseRequested(@android.support.annotation.NonNull AdRun adRun);
        void onClicked(@android.support.annotation.NonNull AdRun adRun);
    }

    private enum AdRunState {
        NONE,
        PREPARING_VIEW,
        SHOWING,
        PAUSED,
        FINISHED
    }

    @NonNull
    private final AdvertisementWithDisplayableContent displayableAd;
    /**
     * Selects the expanded content variants and requires an EXPANDED place; otherwise the ad's own
     * placement is required.
     */
    private final boolean expanded;
    @NonNull
    private final AdRunListener listener;

    private final AdContentViewFactory viewTracker = new AdContentViewFactory();

    /**
     * Accumulates showing time across pause and resume cycles.
     */
    private final Stopwatch stopwatch = new Stopwatch();
    /**
     * Held weakly so the run does not keep the place alive; a collected place makes the show and
     * create steps return silently.
     */
    @Nullable private WeakReference<AdView> realPlaceRef;
    /**
     * Weak handle to the view hidden by pause, kept so a resume can reuse it.
     */
    @Nullable private WeakReference<AdContentViewController> viewRef;

    /**
     * Strong reference to the view while it is being prepared or shown.
     */
    @Nullable private AdContentViewController view;

    @NonNull private AdRunState state = AdRunState.NONE;

    public AdRun(@NonNull AdvertisementWithDisplayableContent ad, boolean expanded, @NonNull AdRunListener listener)
    {
        if (ad == null) throw new NullPointerException("displayableAd");
        if (listener == null) throw new NullPointerException("listener");

        this.displayableAd = ad;
        this.expanded = expanded;
        this.listener = listener;
    }

    @Nullable
    private DisplayableContent chooseConfig(@NonNull Context context)
    {
        if (context == null)
            throw new NullPointerException("context");

        // Picks one of four variants by the expanded flag and the current orientation; returns
        // null when the ad lacks that variant.
        boolean portrait = ContextUtils.isPortrait(context);
        return expanded? (portrait? displayableAd.getContentExpandedForPortraitScreen(): displayableAd.getContentExpandedForLandscapeScreen()):
               (portrait? displayableAd.getContentNormalForPortraitScreen(): displayableAd.getContentNormalForLandscapeScreen());
    }

    private boolean isViewReusable(@NonNull AdContentViewController vc) {
        if (vc == null)
            throw new NullPointerException("vc");

        AdView realPlace;
        // A view is reused only if it can still show, the place is alive, the Context is the same
        // and the content is not transient. Its content must also equal what would be chosen now,
        // so an orientation change forces a new view.
        return vc.canShow() && (realPlace = getRealPlace()) != null &&
                vc.getContext() == realPlace.getContext() && vc.getContent().equals(chooseConfig(realPlace.getContext())) &&
                !vc.getContent().isTransient();
    }


    private boolean tryReuseHiddenView() {
        AdContentViewController vc = viewRef == null? null: viewRef.get();
        // The handle is cleared in either case: the view is either taken over or destroyed.
        viewRef = null;

        if (vc == null)
            return false;

        if (isViewReusable(vc)) {
            view = vc;
            return true;
        }
        else {
            vc.destroy();
            return false;
        }
    }

    private void showView() {

        Logger.debug("APRICOT-AdRun", this + ".showView()");

        AdView realPlace = getRealPlace();
        if (realPlace == null)
        {
            Logger.debug("APRICOT-AdRun", "Trying to show in dead place: returning");
            return;
        }
        if (view == null)
            throw new IllegalStateException();

        // The state is set before show, so any callback reaching this run during or after show
        // sees SHOWING.
        state = AdRunState.SHOWING;


        stopwatch.start();

        boolean portrait = ContextUtils.isPortrait(realPlace.getContext());

        // Uses the same orientation test as chooseConfig, so the placement data matches the
        // content shown.
        realPlace.show(expanded?
                       ConcreteAdvertisement.ofExpanded(getAd(), portrait):
                       ConcreteAdvertisement.ofNormal(getAd(), portrait),
                       view.getView(), realPlaceListener);

        listener.onShown(this);
    }

    private void hideView() {

        Logger.debug("APRICOT-AdRun", this + ".hideView()");

        stopwatch.stop();
        // The view is not closed but kept weakly for reuse, and the place is cleared.
        viewRef = new WeakReference<>(view);

        view = null;

        clearRealPlace();
    }

    private void cancelPrepareView() {
        Logger.debug("APRICOT-AdRun", this + ".cancelPrepareView()");

        // Unlike hideView, the half-built view is closed and nothing is kept for reuse.
        if (view != null)
            view.close();

        view = null;

        clearRealPlace();
    }

    private void startCreatingNewView() {
        Logger.debug("APRICOT-AdRun", this + ".startCreatingNewView()");

        AdView realPlace = getRealPlace();
        if (realPlace == null)
        {
            Logger.debug("APRICOT-AdRun", "Trying to start creating new view in dead place: returning");
            return;
        }

        // Set before loading starts, so a failure or cancel arriving now passes the state checks.
        state = AdRunState.PREPARING_VIEW;

        realPlace.showLoading();

        Context context = realPlace.getContext();
        DisplayableContent config = chooseConfig(context);

        // With no variant for this orientation the run fails; handleFailed accepts this because
        // the state is already PREPARING_VIEW.
        if (config == null)
        {
            Logger.error("APRICOT-AdRun", "Trying to create new view for incompatible configuration");
            handleFailed();
            return;
        }

        // onReady later confirms this view and calls showView.
        view = viewTracker.create(context, config.getContentType(), viewListener);
        view.setContent(config);
    }

    private void releaseHiddenView() {
        if (viewRef != null) {
            AdContentViewController vc = viewRef.get();
            if (vc != null) {
               vc.destroy();
            }
            viewRef = null;
        }
    }

    private void clearRealPlace() {
        AdView realPlace = getRealPlace();
        if (realPlace != null)
            realPlace.clear();

        realPlaceRef = null;
    }


    private void handleCancelled() {
        Logger.debug("APRICOT-AdRun", this + ".onCancelled()");

        // Cancellation is accepted only while preparing; in any other state it is logged and
        // ignored.
        if (state != AdRunState.PREPARING_VIEW) {
            Logger.warn("APRICOT-AdRun", "Unexpected onCancelled in state '" + state + "'");
            return;
        }

        AdView realPlace = getRealPlace();
        if (realPlace == null)
            Logger.warn("APRICOT-AdRun", "Unexpected onCancelled when realPlace is not set");
        else
            realPlace.showCancelled();

        // The view references are dropped without destroy, and the run ends for good.
        view = null;
        viewRef = null;
        state = AdRunState.FINISHED;
        listener.onCancelled(this);
    }

    private void handleFailed() {
        Logger.debug("APRICOT-AdRun", this + ".onError()");

        // Failures are accepted while preparing or showing, so load and display errors both end
        // the run.
        if (state != AdRunState.PREPARING_VIEW && state != AdRunState.SHOWING) {
            Logger.warn("APRICOT-AdRun", "Unexpected onError in state '" + state + "'");
            return;
        }

        AdView realPlace = getRealPlace();
        if (realPlace == null)
            Logger.warn("APRICOT-AdRun", "Unexpected onError when realPlace is not set");
        else
            realPlace.showError();

        view = null;
        viewRef = null;
        state = AdRunState.FINISHED;
        listener.onFailed(this);
    }

    private void handleCloseRequired() {
        Logger.debug("APRICOT-AdRun", this + ".onCloseRequired()");

        // Only forwards the request; the listener decides whether to finish, and the state stays
        // SHOWING.
        if (state != AdRunState.SHOWING) {
            Logger.warn("APRICOT-AdRun", "Unexpected onRequireClose in state '" + state + "'");
            return;
        }

        listener.onCloseRequested(this);
    }


    private final AdContentViewListener viewListener = new AdContentViewListener() {

        @Override
        public void onReady(@NonNull AdContentViewController vc) {
            if (vc == null)
                throw new NullPointerException("vc");

            Logger.debug("APRICOT-AdRun", AdRun.this + ".onReady()");

            // A view that becomes ready after a pause or finish is ignored.
            if (state != AdRunState.PREPARING_VIEW) {
                Logger.warn("APRICOT-AdRun", "Unexpected onReady in state '" + state + "'");
                return;
            }

            view = vc;
            showView();
        }

        @Override
        public void onError(@NonNull AdContentViewController vc, @Nullable Exception err) {
            if (vc == null)
                throw new NullPointerException("vc");

            // Any state filtering happens in handleFailed.
            handleFailed();
        }

        @Override
        public void onRequireClose(@NonNull AdContentViewController vc) {
            if (vc == null)
                throw new NullPointerException("vc");

            Logger.debug("APRICOT-AdRun", AdRun.this + ".onRequireClose()");
            handleCloseRequired();
        }

        @Override
        public void onClick(@NonNull AdContentViewController vc) {
            if (vc == null)
                throw new NullPointerException("vc");

            Logger.debug("APRICOT-AdRun", AdRun.this + ".onClick()");

            if (state != AdRunState.SHOWING)
                Logger.warn("APRICOT-AdRun", "Unexpected onClick in state '" + state + "'");
            else {
                // For a normal run of an ad that has an expanded banner, a click reports
                // onClicked. Otherwise the ad's URL is opened if one is set, and with no URL
                // nothing happens.
                if (getAd().hasBannerExpanded() && !expanded )
                    listener.onClicked(AdRun.this);
                else if (getAd().getUrl() != null)
                    listener.onOpenUrl(AdRun.this, getAd().getUrl());
            }

        }

        // vc canceled
        @Override
        public void onCancelled(@NonNull AdContentViewController vc) {
            if (vc == null)
                throw new NullPointerException("vc");

            Logger.debug("APRICOT-AdRun", AdRun.this + ".onCancelled()");
            handleCancelled();
        }

        @Override
        public void onRequireOpenUrl(@NonNull AdContentViewController vc, @NonNull String url) {
            if (vc == null)
                throw new NullPointerException("vc");
            if (url == null)
                throw new NullPointerException("url");

            Logger.debug("APRICOT-AdRun", AdRun.this + ".onRequireOpenUrl(" + url + ")");

            if (state != AdRunState.SHOWING)
                Logger.warn("APRICOT-AdRun", "Unexpected onRequireOpenUrl in state '" + state + "'");
            else {
                listener.onOpenUrl(AdRun.this, url);
            }

        }
    };

    private final AdView.DismissCallback realPlaceListener = new AdView.DismissCallback() {
        @Override
        public void onDismissed() {
            // Dismissing the place while preparing counts as a cancel; while showing it counts as
            // a close request.
            if (state == AdRunState.PREPARING_VIEW)
                handleCancelled();
            else if (state == AdRunState.SHOWING)
                handleCloseRequired();
            else
                Logger.warn("APRICOT-AdRun", "Unexpected onRealPlaceNeedsToBeClosed in state '" + state + "'");
        }
    };

    @Nullable
    public AdView getRealPlace() {
        return realPlaceRef == null? null: realPlaceRef.get();
    }

    public void startOrResume(@NonNull AdView realPlace) {
        if (realPlace == null)
            throw new NullPointerException("realPlace");

        Logger.debug("APRICOT-AdRun", this + ".startOrResume(" + realPlace + ")");

        // A run still preparing drops the pending view and starts again. SHOWING or FINISHED
        // throws IllegalStateException, so a shown run must be paused before it is moved.
        if (state == AdRunState.PREPARING_VIEW) {
            cancelPrepareView();
        } else if (state == AdRunState.NONE || state == AdRunState.PAUSED) {
            // ok
        } else
            throw new IllegalStateException();

        // An expanded run needs an EXPANDED place; a normal run needs exactly the ad's own
        // placement.
        if (isExpanded() && realPlace.getPlace().getPlaceType() != PlaceType.EXPANDED)
            throw new IllegalArgumentException("realPlace");
        if (!isExpanded() && !realPlace.getPlace().equals(getAd().getPlacement()))
            throw new IllegalArgumentException("realPlace");

        realPlaceRef = new WeakReference<>(realPlace);

        // On resume from pause, a still-valid kept view is shown at once without reloading.
        if (tryReuseHiddenView()) {
            showView();
        } else {
            startCreatingNewView();
        }
    }


    @NonNull
    public Advertisement getAd() {
        return displayableAd.getAdvertisement();
    }

    public boolean isFinished() {
          return state == AdRunState.FINISHED;
    }

    public boolean isPaused() {
        return state == AdRunState.PAUSED;
    }

    public boolean isActive() {
        return state == AdRunState.PREPARING_VIEW || state == AdRunState.SHOWING;
    }


    public long getElapsedTime() {
        return stopwatch.getElapsed();
    }

    public long getRunningTime() {
        return stopwatch.getRunningTime();
    }

    public void pause() {
        Logger.debug("APRICOT-AdRun", this + ".pause()");

        // Pausing while showing keeps the view for reuse; pausing while preparing discards it; in
        // other states nothing changes.
        if (state == AdRunState.SHOWING) {
            state = AdRunState.PAUSED;
            hideView();
        } else if (state == AdRunState.PREPARING_VIEW) {
            state = AdRunState.PAUSED;
            cancelPrepareView();
        }
        // if finished or not started, do nothing
    }

    public void finish() {
        Logger.debug("APRICOT-AdRun", this + ".finish()");

        if (state == AdRunState.SHOWING) {
            hideView();
        } else if (state == AdRunState.PREPARING_VIEW) {
            cancelPrepareView();
        }

        // Any state ends as FINISHED, and a view kept from an earlier pause is destroyed.
        state = AdRunState.FINISHED;

        releaseHiddenView();
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public String toString() {
        return "AdRun(" + displayableAd.getAdvertisement().getId() + (expanded? ", expanded": "") + ")";
    }
}
