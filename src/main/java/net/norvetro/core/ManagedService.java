package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Общий интерфейс для сервисов, которые можно включать и выключать.
 */
public interface ManagedService {
    /**
     * Стартовать работу сервиса (например, открыть лог или сразу начать загрузку)
     *
     * @param c контекст
     */
    void start(@NonNull Context c);

    /**
     * Остановить работу сервиса (например, закрыть лог или приостановить загрузку)
     */
    void stop();

    /**
     * Проверить, запущен ли сервис методом start и не остановлен ли методом stop
     *
     * @return запущен ли и не остановлен ли
     */
    boolean isRunning();
}
