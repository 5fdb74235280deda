package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import net.norvetro.data.ConcreteAdvertisement;
import net.norvetro.data.Place;

public interface AdView {
    /**
     * Получить контекст представления
     */
    @NonNull
    Context getContext2();

    /**
     * Получить информацию о рекламной площадке
     */
    @NonNull
    Place getAdInfo();

    /**
     * Скрыть контент
     */
    void load();

    /**
     * Показать указанный контент
     */
    void show(@NonNull ConcreteAdvertisement advertisement, @NonNull View contentView, @NonNull DismissCallback dismissCallback);

    /**
     * Загружен ли (доступен ли) контент.
     */
    boolean isLoaded();

    /**
     * Видимый или не видимый.
     * @return {@code true}, если видимый, {@code false} в противном случае.
     */
    boolean isVisible();

    /**
     * Развёрнутой ли является вкладка данной площадки.
     */
    boolean isExpanded();

    /**
     * Завершено ли открытие вкладки.
     */
    boolean isCompleted();

    /**
     * Приостановить уменьшение шкалы таймера обратного отсчёта.
     */
    void pause();

    /**
     * Возобновить уменьшение шкалы таймера обратного отсчёта.
     */
    void resume();

    /**
     * Освобождает занятые ресурсы.
     */
    void destroy();

    interface DismissCallback {
        void onDismissed();
    }

    interface AdViewListener {

        void onAdShown(@NonNull AdView adView);

        void onAdHidden(@NonNull AdView adView);
    }
}
