package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import net.norvetro.data.AppSection;
import net.norvetro.data.KeyedTrigger;

/**
 * Класс, управляющий показом объявлений.
 */
public interface AdShowingController {
    /**
     * Запустить показ соответствующих объявлений
     * @param context контекст
     * @param appSection текущая верхняя интерфейсная секция приложения
     */
    void start(@NonNull Context context, @NonNull AppSection appSection);

    /**
     * Обновить список объявлений.
     *
     * @param newAds новый список объявлений.
     */
    void updateAds(@NonNull List newAds);

    /**
     * Проверяет, возможно ли показать объявление для заданного идентификатора текущей секции.
     */
    boolean canShow(@Nullable String name);

    /**
     * Показать заданное место, если это возможно
     */
    void showPlace(@NonNull PlaceRegistry.Place adView);

    /**
     * Обработать полученное событие управления (части интерфейса по бокам экрана).
     *
     * @param controlEvent полученное событие управления
     */
    void handleControlEvent(@NonNull KeyedTrigger controlEvent);
    /**
     * Обновить показ после успешной загрузки объявлений
     */
    void refresh();

    /**
     * Возобновить показ рекламы в той же интерфейсной секции.
     *
     * @param context контекст
     * @param section активная интерфейсная секция
     */
    void resume(@NonNull Context context, @NonNull AppSection section);

    /**
     * Сообщить, что состояние системы изменилось. Это может быть изменение подключения или ориентации.
     */
    void onSystemStateChanged();

    /**
     * Поменять активную интерфейсную секцию.
     *
     * @param context контекст
     * @param section новая активная секция
     */
    void switchSection(@NonNull Context context, @NonNull AppSection section);

    /**
     * Завершить работу с рекламой.
     */
    void deactivate();

    /**
     * Сбросить все вкладки объявлений (по команде сервера flush_banners)
     */
    void release();
}
