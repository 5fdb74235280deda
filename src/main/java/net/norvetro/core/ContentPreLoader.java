package net.norvetro.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementWithDisplayableContent;
import net.norvetro.data.Content;

/**
 * Загружает и обслуживает контент.
 */
public interface ContentPreLoader {
    /**
     * Paired with removeListener; pass the same instance there once updates are no longer needed.
     */
    void addListener(@NonNull ContentListener contentListener);

    void removeListener(@NonNull ContentListener contentListener);

    /**
     * Получить контент объявления.
     *
     * @param advertisement объявление, контент которого нужно получить.
     * @return Контент объявления. Возвращает {@code null}, если контент ещё не загружен.
     */
    @Nullable
    AdvertisementWithDisplayableContent getDisplayableAd(@NonNull Advertisement advertisement);

    /**
     * Запросить загрузку ещё не загруженного контента объявления.
     */
    void requestLoad(@NonNull Advertisement advertisement);

    /**
     * Удалить загруженный контент всех известных объявлений.
     */
    void reset();

    /**
     * getDisplayableAd returns null until content is loaded, so this callback is how a caller
     * learns the content has become available after requestLoad.
     */
    interface ContentListener {
        /**
         * Сообщение о том, что контент обновился.
         *
         * @param cc      загрузчик, который шлёт сообщение.
         * @param content обновлённый контент
         */
        void onContentChanged(@NonNull ContentPreLoader cc, @NonNull Content content);
    }

}
