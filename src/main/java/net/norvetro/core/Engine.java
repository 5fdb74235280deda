package net.norvetro.core;

import android.content.Context;
import android.support.annotation.NonNull;

import net.norvetro.data.AppSection;
import net.norvetro.data.KeyedTrigger;

/**
 * Главная точка доступа к ядру
 */
public interface Engine {
    /**
     * Получить реестр мест показа.
     */
    @NonNull
    PlaceRegistry getPlaceRegistry();

    /**
     * May be called while already active. EngineImpl then deactivates first and activates again
     * with the given section.
     */
    void activate(@NonNull Context context, @NonNull AppSection appSection);

    /**
     * Обработать полученное событие управления (части интерфейса по бокам экрана)
     *
     * @param controlEvent полученное событие управления
     */
    void handleControlEvent(@NonNull KeyedTrigger controlEvent);

    /**
     * Получить контроллер показа рекламы.
     */
    @NonNull
    AdShowingController getAdShowingController();

    /**
     * Интерфейсу пора сворачиваться или закрываться. Запоминается время деактивации: если следующий вызов
     * {@link #activate(Context, AppSection)} произойдёт позже чем через 5 минут, он считается новым запуском приложения.
     */
    void deactivate();

    /**
     * Деактивировать и снова активировать движок с той же секцией, если он активен.
     */
    void reactivate();
}
