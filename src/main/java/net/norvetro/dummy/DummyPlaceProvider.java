/*
 * Place registry that tracks nothing: it ignores initialization, start, stop and view
 * notifications, always returns empty place lists, and always throws from the fullscreen and
 * expanded lookups. Since start records no state, calling it does not make those lookups succeed.
 */
package net.norvetro.dummy;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import lombok.NonNull;

import net.norvetro.core.PlaceRegistry;
import net.norvetro.core.AdView;

public class DummyPlaceProvider implements PlaceRegistry {

    @Override
    public void initialize(@NonNull final Context context) {

    }

    @Override
    public void onVisibilityChanged(@NonNull AdView realPlace) {

    }

    @Override
    public void setListener(@Nullable PlaceListener listener) {

    }

    @Override
    public void start(@NonNull Context context) {

    }

    @Override
    public void stop(@NonNull Context context) {

    }

    @Override
    public void onStateChanged(@NonNull AdView realPlace) {

    }

    /**
     * Returns a new empty list on each call, so iteration yields nothing and no two callers share
     * the returned object.
     */
    @Override
    @NonNull
    public Iterable<Place> getActivePlaces(@NonNull Context context) {
        return new ArrayList<>();
    }

    @Override
    @NonNull
    public Iterable<Place> getReadyPlaces(@NonNull Context context) {
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public Place getFullscreenPlace(@NonNull Context context) {
        // Throws IllegalStateException even after start, because start records nothing.
        throw new IllegalStateException("Context not started");
    }

    @NonNull
    @Override
    public Place getExpandedPlace(@NonNull Context context) {
        throw new IllegalStateException("Context not started");
    }
}
