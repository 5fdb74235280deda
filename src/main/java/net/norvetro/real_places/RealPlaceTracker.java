/*
 * Registry that keeps one RealPlaceState per ad view, plus per-Context start and pause times, all
 * in weak maps. start and initialize set the start time and stamp every active place. initialize
 * instead shifts the stored times forward by the pause recorded by stop when it can resume rather
 * than restart. Each visibility or state notice from a place creates its state on first sight and
 * is forwarded to the optional listener. ensurePlaces lazily creates one fullscreen dialog place
 * and one expanded loading dialog place per Context, and the state getters call it first.
 */
package net.norvetro.real_places;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.WeakHashMap;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.core.AdView;
import net.norvetro.core.PlaceRegistry;
import net.norvetro.util.FilteringIterable;

public class RealPlaceTracker implements PlaceRegistry {

    private final WeakHashMap<AdView, RealPlaceState> realPlaceStates = new WeakHashMap<>();

    private final WeakHashMap<Context, AdView> expandedPlaces = new WeakHashMap<>();
    private final WeakHashMap<Context, AdView> fullscreenPlaces = new WeakHashMap<>();

    /**
     * Milliseconds since the epoch, per Context; a missing start time reads as -1.
     */
    private final WeakHashMap<Context, Long> startTimes = new WeakHashMap<>();
    private final WeakHashMap<Context, Long> pauseTimes = new WeakHashMap<>();

    @Nullable
    private PlaceListener listener;

    @Override
    public void initialize(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        long storedStartTime = getStartTime(context);
        // Zero or negative counts as missing, which covers the -1 returned for a Context that was
        // never started.
        boolean missingStartTime = storedStartTime <= 0;
        boolean hasPauseTime = pauseTimes.containsKey(context);

        // Without a stop to resume from, or without a usable start time, the clock restarts at
        // now.
        if (missingStartTime || !hasPauseTime) {
           start(context);
        } else {
            // Shift the stored times forward by the time spent paused
            long pauseDuration = System.currentTimeMillis() - pauseTimes.get(context);
            // For example, started at 1000, stopped at 5000 and resumed at 8000: the pause lasts
            // 3000, the start time becomes 4000 and a place stamped 2000 becomes 5000, so elapsed
            // time reads as if the pause never happened.
            startTimes.put(context, storedStartTime + pauseDuration);
            for (RealPlaceState state : (Iterable<RealPlaceState>) getActivePlaces(context)) {
                state.setTimestamp(state.getTimestamp() + pauseDuration);
            }

            ensurePlaces(context);
        }
    }

    @Override
    public void setListener(@Nullable PlaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        long now = System.currentTimeMillis();
        // Stored before ensurePlaces so that places created there take this same start time
        // through createState.
        startTimes.put(context, now);
        for (RealPlaceState placeState : (Iterable<RealPlaceState>) getActivePlaces(context)) {
            placeState.setTimestamp(now);
        }

        ensurePlaces(context);
    }

    @Override
    public void stop(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        pauseTimes.put(context, System.currentTimeMillis());
    }

    @Override
    @NonNull
    public Iterable getActivePlaces(@NonNull final Context context) {
        if (context == null) throw new NullPointerException("context");

        // A live, lazy view over the map's values; a place counts as active when its view's
        // Context is the very object given, compared by identity.
        return new FilteringIterable(realPlaceStates.values()) {
            @Override
            protected boolean accepts(Object o) {
                return accepts((RealPlaceState) o);
            }

            protected boolean accepts(@Nullable RealPlaceState placeState) {
                return placeState != null && placeState.getContext() == context;
            }
        };
    }

    @Override
    @NonNull
    public Iterable getReadyPlaces(@NonNull final Context context) {
        if (context == null) throw new NullPointerException("context");

        return new FilteringIterable(realPlaceStates.values()) {
            @Override
            protected boolean accepts(Object o) {
                return accepts((RealPlaceState) o);
            }

            protected boolean accepts(@Nullable RealPlaceState placeState) {
                // A ready place must also be visible at the moment it is iterated.
                return placeState != null
                       && placeState.getContext() == context
                       && placeState.getAdView().isVisible();
            }
        };
    }

    @Override
    public Place getFullscreenPlace(Context context) {
        return fullscreenStateOf(context);
    }

    @Override
    public Place getExpandedPlace(Context context) {
        return expandedStateOf(context);
    }

    @Override
    public void onVisibilityChanged(@NonNull AdView realPlace) {
        if (realPlace == null) throw new NullPointerException("realPlace");

        RealPlaceState state = realPlaceStates.get(realPlace);
        if (state == null) {
            state = createState(realPlace);
        }
        if (listener != null) {
            listener.onPlaceVisibilityChanged(this, state);
        }
    }

    @Override
    public void onStateChanged(@NonNull AdView realPlace) {
        if (realPlace == null) throw new NullPointerException("realPlace");

        RealPlaceState state = realPlaceStates.get(realPlace);
        if (state == null) {
            state = createState(realPlace);
        }
        // A timestamp records when a place last became empty, or holds its context's start time
        // until then.
        if (realPlace.isEmpty()) {
            state.setTimestamp(System.currentTimeMillis());
        }
        if (listener != null) {
            listener.onPlaceStateChanged(this, state);
        }
    }

    public long getStartTime(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");
        return startTimes.containsKey(context) ? startTimes.get(context) : -1;
    }

    @NonNull
    public RealPlaceState fullscreenStateOf(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        ensurePlaces(context);
        // ensurePlaces has just run, so both lookups find the place and its state.
        return realPlaceStates.get(fullscreenPlaces.get(context));
    }

    @NonNull
    public RealPlaceState expandedStateOf(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        ensurePlaces(context);
        return realPlaceStates.get(expandedPlaces.get(context));
    }


    private RealPlaceState createState(@NonNull AdView realPlace) {
        if (realPlace == null) throw new NullPointerException("realPlace");

        RealPlaceState state = new RealPlaceState(realPlace);
        // Takes the context's start time, or -1 if that context was never started.
        state.setTimestamp(getStartTime(realPlace.getContext()));
        realPlaceStates.put(realPlace, state);
        return state;
    }

    private void ensurePlaces(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");

        if (!fullscreenPlaces.containsKey(context)) {
            // Each Context gets at most one place of each kind; later calls find them in the maps.
            DialogRealPlace place = new DialogRealPlace(context);
            fullscreenPlaces.put(context, place);
            createState(place);
        }

        if (!expandedPlaces.containsKey(context)) {
            LoadingDialogRealPlace place = new LoadingDialogRealPlace(context);
            expandedPlaces.put(context, place);
            createState(place);
        }
    }

    /**
     * Equality and hash code come from the ad view alone, so the timestamp does not affect them.
     */
    @EqualsAndHashCode(of = "realPlace")
    public static class RealPlaceState implements Place {

        @NonNull
        final AdView realPlace;

        /**
         * Stays -1 for a place whose context was never started and which has not yet become empty.
         */
        long timestamp = -1;

        public RealPlaceState(@NonNull AdView realPlace) {
            if (realPlace == null) throw new NullPointerException("realPlace");
            this.realPlace = realPlace;
        }

        @Override
        @NonNull
        public AdView getAdView() {
            return realPlace;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Nullable
        public Context getContext() {
            return realPlace.getContext();
        }
    }
}
