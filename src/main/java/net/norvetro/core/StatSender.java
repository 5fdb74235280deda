package net.norvetro.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.norvetro.data.AttachedResponseData;
import net.norvetro.data.Event;

/**
 * EngineImpl may call send while the service is not running, for example during the first activate
 * before services are started.
 */
public interface StatSender {

    /**
     * Установить или очистить слушателя, который будет вызываться методом onStatsSent.
     * Только один слушатель. Если был установлен ранее, заменяется.
     *
     * @param statSenderListener новый слушатель или {@code null}.
     */
    void setListener(@Nullable StatSenderListener statSenderListener);

    /**
     * Отправить событие на сервер.
     *
     * @param event - событие, нуждающееся в отправке
     */
    void send(@NonNull Event event);

    /**
     * attachedResponseData may carry server commands, which EngineImpl runs in order;
     * flush_banners is the one it acts on.
     */
    interface StatSenderListener {
        /**
         * Был отправлен список событий, и получен ответ {@link AttachedResponseData}
         *
         * @param statSenderService текущий сервис
         * @param attachedResponseData      результат отправки и команды сервера
         */
        void onStatsSent(@NonNull StatSenderService statSenderService, @Nullable AttachedResponseData attachedResponseData);
    }
}
