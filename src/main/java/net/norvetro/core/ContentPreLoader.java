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
     * Отменить показ заданного объявления, чтобы загрузчик мог начать освобождать для него ресурсы.
     */
    void requestLoad(@NonNull Advertisement advertisement);

    /**
     * Прекратить показ всех объявлений, чтобы загрузчик мог начать освобождать для них ресурсы.
     */
    void reset();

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
