package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface PlaceRegistry extends AdView.AdViewListener {
    void initialize(@NonNull Context context);

    /**
     * Установить или очистить слушателя, который будет вызываться методами onPlaceAdded и onPlaceRemoved.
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
     * Следующее место показа.
     */
    @NonNull
    Place getNextPlace(@NonNull Context context);

    /**
     * Текущее место показа.
     */
    @NonNull
    Place getCurrentPlace(@NonNull Context context);

    interface Place {
        @NonNull
        AdView getAdView();

        long getTimeoutMillis();
    }

    interface PlaceListener {
        void onPlaceAdded(@NonNull PlaceRegistry placeRegistry, @NonNull Place place);

        void onPlaceRemoved(@NonNull PlaceRegistry placeRegistry, @NonNull Place place);
    }
}
