package net.norvetro.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import net.norvetro.data.AttachedResponseData;

/**
 * Loads ad lists from the server. EngineImpl sets itself as the listener in its constructor and
 * passes every loaded list to the ad showing controller.
 */
public interface AdLoader {

    /**
     * Начать загрузку объявлений с сервера
     */
    void load();

    /**
     * Установить слушателя, который будет получать уведомления о событиях этого сервиса
     *
     * @param listener новый слушатель. Если {@code null}, то уведомления никуда не шлются
     */
    void setListener(@Nullable AdLoaderListener listener);

    /**
     * EngineImpl applies updatedAdList to the controller before it runs any server commands
     * carried in attachedResponseData.
     */
    interface AdLoaderListener {
        /**
         * Единичная загрузка прошла успешно.
         *
         * @param loaderService сервис, который произвёл загрузку
         */
        void onLoaded(@NonNull AdLoader loaderService);

        /**
         * Список объявлений изменился
         *
         * @param loaderService  сервис, который произвёл загрузку новых объявлений
         * @param updatedAdList  изменённый список объявлений
         * @param attachedResponseData дополнительная информация с сервера
         */
        void onAdsUpdated(@NonNull AdLoader loaderService, @NonNull List updatedAdList
                , @Nullable AttachedResponseData attachedResponseData);
    }
}
