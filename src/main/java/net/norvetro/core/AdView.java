package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.Place;

/**
 * One display slot bound to a single Place. Views report changes through AdViewListener, which
 * PlaceRegistry extends.
 */
public interface AdView {
    /**
     * Получить контекст представления
     */
    @NonNull
    Context getContext();

    /**
     * Получить место показа, которое представляет площадка
     */
    @NonNull
    Place getPlace();

    /**
     * Скрыть контент и освободить площадку
     */
    void clear();

    /**
     * Показать указанный контент
     */
    void show(@NonNull ConcreteAdvertisement advertisement, @NonNull View contentView, @NonNull DismissCallback dismissCallback);

    /**
     * Занята ли площадка: контент загружается или показан.
     */
    boolean isBusy();

    /**
     * Пуста ли площадка.
     */
    boolean isEmpty();

    /**
     * Видимый или не видимый.
     * @return {@code true}, если видимый, {@code false} в противном случае.
     */
    boolean isVisible();

    /**
     * Отсоединена ли площадка от окна.
     */
    boolean isDetached();

    /**
     * Показать, что контент загружается.
     */
    void showLoading();

    /**
     * Показать ошибку загрузки контента.
     */
    void showError();

    /**
     * Показать, что показ контента отменён.
     */
    void showCancelled();

    /**
     * Given with each show() call, so the caller learns when that particular content goes away.
     */
    interface DismissCallback {
        void onDismissed();
    }

    /**
     * PlaceRegistry extends this interface, so a registry can be handed to views as their listener
     * and receive both kinds of change.
     */
    interface AdViewListener {

        void onVisibilityChanged(@NonNull AdView adView);

        void onStateChanged(@NonNull AdView adView);
    }
}
