package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * EngineImpl is set as the single listener and passes each reported place to
 * AdShowingController.showPlace.
 */
public interface PlaceRegistry extends AdView.AdViewListener {
    void initialize(@NonNull Context context);

    /**
     * Установить или очистить слушателя, который будет вызываться методами onPlaceVisibilityChanged и onPlaceStateChanged.
     * Только один слушатель. Если был установлен ранее, заменяется.
     * @param placeListener новый слушатель или {@code null}.
     */
    void setListener(@Nullable PlaceListener placeListener);

    /**
     * Активировать все вкладки.
     * @param context контекст
     */
    void start(@NonNull Context context);

    /**
     * Деактивировать все вкладки.
     */
    void stop(@NonNull Context context);

    /**
     * Активные места показа.
     */
    @NonNull
    Iterable<? extends Place> getActivePlaces(@NonNull Context context);

    /**
     * Готовые места показа.
     */
    @NonNull
    Iterable<? extends Place> getReadyPlaces(@NonNull Context context);

    /**
     * Полноэкранное место показа.
     */
    @NonNull
    Place getFullscreenPlace(@NonNull Context context);

    /**
     * Место показа развёрнутых баннеров.
     */
    @NonNull
    Place getExpandedPlace(@NonNull Context context);

    /**
     * Each place exposes exactly one AdView, which is what the showing controller fills.
     */
    interface Place {
        @NonNull
        AdView getAdView();

        long getTimestamp();
    }

    /**
     * EngineImpl handles both callbacks the same way: the place is handed to showPlace.
     */
    interface PlaceListener {
        void onPlaceVisibilityChanged(@NonNull PlaceRegistry placeRegistry, @NonNull Place place);

        void onPlaceStateChanged(@NonNull PlaceRegistry placeRegistry, @NonNull Place place);
    }
}
