/*
 * Base for ad places that tracks a lifecycle state (EMPTY, LOADING, ERROR, CANCELLED, SHOWING) and
 * a visibility, and reports each change to the engine's place registry. The final public methods
 * first set the state. They then call a subclass hook that does the actual drawing or clearing
 * (showBannerView, clearBanner, onLoading, showErrorBanner, showCancelledBanner), and only then
 * notify the registry, so the registry reads the settled state. Subclasses report visibility
 * through onBecameVisible and onBecameInvisible. They route user close actions through notifyClose
 * and end an error or cancelled display through finishErrorState.
 */
package net.norvetro.real_places;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lombok.NonNull;

import net.norvetro.R;
import net.norvetro.core.AdView;
import net.norvetro.core.EngineHolder;
import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.Place;
import net.norvetro.util.Logger;

public abstract class AbstractRealPlace implements AdView {

    private final static String TAG = "APRICOT-AbsRealPlace";

    @NonNull
    private final Context context;

    @NonNull
    private final Place place;

    /**
     * Starts as UNAVAILABLE, so isVisible is false until a subclass calls onBecameVisible.
     */
    @NonNull
    private Visibility visibility = Visibility.UNAVAILABLE;

    @NonNull
    private State state = State.EMPTY;

    /**
     * Dismiss callback from the latest show, held until clear so notifyClose can reach it; null
     * before any show.
     */
    private DismissCallback closeListener;

    public AbstractRealPlace(@NonNull Context context, @NonNull Place place) {
        if (context == null) throw new NullPointerException("context");
        if (place == null) throw new NullPointerException("place");
        this.context = context;
        this.place = place;
    }

    /**
     * Looked up on each call rather than cached, so every notice goes to whatever registry the
     * engine holds at that moment.
     */
    private AdViewListener getPlaceRegistry() {
        return EngineHolder.getEngine().getPlaceRegistry();
    }

    private ViewGroup createContainer() {
        return new FrameLayout(context);
    }

    @Override
    @NonNull
    public final Context getContext() {
        return context;
    }

    @NonNull
    protected View createCloseButton(@NonNull final DismissCallback listener) {
        if (listener == null) throw new NullPointerException("closeButtonClickListener");

        // The throwaway FrameLayout only serves as the parent whose layout params the inflated
        // root gets; with attachToRoot false the button comes back unattached, ready for a
        // subclass to place.
        View view = LayoutInflater.from(context).inflate(R.layout.apricot_view_close, createContainer(), false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismissed();
            }
        });
        return view;
    }

    @Override
    @NonNull
    public final Place getPlace() {
        return place;
    }

    @Override
    public final boolean isBusy() {
        // ERROR and CANCELLED count as neither busy nor empty.
        return state == State.LOADING || state == State.SHOWING;
    }

    @Override
    public final boolean isEmpty() {
        return state == State.EMPTY;
    }

    @Override
    public boolean isVisible() {
        return visibility == Visibility.VISIBLE;
    }

    @Override
    public final void showLoading() {
        state = State.LOADING;
        onLoading();
        getPlaceRegistry().onStateChanged(this);
    }

    @Override
    public final void showError() {
        state = State.ERROR;
        // The subclass decides whether it can display an error; with the default hook returning
        // false, the place falls straight back to EMPTY and the registry is told EMPTY, never
        // ERROR.
        if (!showErrorBanner()) {
            state = State.EMPTY;
            clearBanner();
        }
        getPlaceRegistry().onStateChanged(this);
    }

    @Override
    public final void showCancelled() {
        state = State.CANCELLED;
        if (!showCancelledBanner()) {
            state = State.EMPTY;
            clearBanner();
        }
        getPlaceRegistry().onStateChanged(this);
    }

    @Override
    public final void clear() {
        state = State.EMPTY;
        // Dropping the listener makes later notifyClose calls do nothing until the next show.
        closeListener = null;
        clearBanner();
        getPlaceRegistry().onStateChanged(this);
    }

    @Override
    public final void show(@NonNull ConcreteAdvertisement advertisement,
                           @NonNull View bannerView,
                           @NonNull DismissCallback realPlaceNeedsToBeClosedListener) {
        if (advertisement == null) throw new NullPointerException("advertisement");
        if (bannerView == null) throw new NullPointerException("bannerView");
        if (realPlaceNeedsToBeClosedListener == null) throw new NullPointerException("realPlaceNeedsToBeClosedListener");

        closeListener = realPlaceNeedsToBeClosedListener;
        state = State.SHOWING;

        // Only closeable advertisements get a close button, and it invokes the same callback that
        // notifyClose uses.
        View closeButton = advertisement.isCloseable() ? createCloseButton(realPlaceNeedsToBeClosedListener) : null;
        if (bannerView.getParent() instanceof ViewGroup) {
            // a reused banner view still sits in the place that showed it before
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        showBannerView(advertisement, bannerView, closeButton);
        getPlaceRegistry().onStateChanged(this);
    }

    protected abstract void showBannerView(@NonNull ConcreteAdvertisement advertisement,
                                           @NonNull View bannerView,
                                           @Nullable View closeButton);

    protected abstract void clearBanner();

    protected void onLoading() {
    }

    protected boolean showErrorBanner() {
        return false;
    }

    protected boolean showCancelledBanner() {
        return false;
    }

    protected final void onBecameVisible() {
        visibility = Visibility.VISIBLE;
        getPlaceRegistry().onVisibilityChanged(this);
        Logger.debug(TAG, this + ".onBecameVisible()");
    }

    protected final void onBecameInvisible() {
        visibility = Visibility.INVISIBLE;
        getPlaceRegistry().onVisibilityChanged(this);
        Logger.debug(TAG, this + ".onBecameInvisible()");
    }

    protected final void notifyClose() {
        // Does nothing when no show has stored a callback, or after clear.
        DismissCallback listener = closeListener;
        if (listener != null) {
            listener.onDismissed();
        }
    }

    protected final void finishErrorState() {
        // Only an ERROR or CANCELLED display can be finished. In any other state, such as a second
        // call after the place already went EMPTY, it logs a warning and leaves the state and
        // banner untouched.
        if (state != State.ERROR && state != State.CANCELLED) {
            Logger.warn(TAG, "Unexpected onErrorStateFinished in state '" + state + "'");
            return;
        }
        state = State.EMPTY;
        clearBanner();
        getPlaceRegistry().onStateChanged(this);
    }

    private static enum Visibility {
        UNAVAILABLE,
        INVISIBLE,
        VISIBLE
    }

    private static enum State {
        EMPTY,
        LOADING,
        ERROR,
        CANCELLED,
        SHOWING
    }
}
