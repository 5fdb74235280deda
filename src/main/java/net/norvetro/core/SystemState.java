package net.norvetro.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Содержит текущее состояние системы - модель, версия, сеть, а также ориентация и подключенность к сети.
 */
public interface SystemState {

    /**
     * Установить или очистить слушателя, который будет вызываться методом onSystemStateChanged.
     * Только один слушатель. Если был установлен ранее, заменяется.
     *
     * @param systemStateListener новый слушатель или {@code null}
     */
    void setListener(@Nullable SystemStateListener systemStateListener);

    /**
     * Портретная ли ориентация экрана.
     *
     * @return {@code true}, если ориентация портретная
     */
    boolean isPortrait();

    /**
     * Нынешнее состояние сети
     *
     * @return есть ли подключение к сети
     */
    boolean isOnline();

    /**
     * Название операционной системы.
     */
    @NonNull
    String getOsName();

    /**
     * Версия операционной системы.
     */
    @NonNull
    String getOsVersion();

    /**
     * Версия библиотеки.
     */
    @NonNull
    String getLibraryVersion();

    /**
     * Идентификатор приложения.
     */
    @NonNull
    String getAppId();

    /**
     * Возвращает версию текущего приложения
     */
    @NonNull
    String getAppVersion();

    /**
     * Получить тип устройства, на котором используется приложение - телефон, планшет, телевизор или персональный компьютер.
     *
     * @return тип устройства
     */
    @NonNull
    DeviceType getDeviceType();

    /**
     * Идентификатор устройства.
     */
    @NonNull
    String getDeviceId();

    /**
     * Возвращает модель устройства
     */
    @NonNull
    String getDeviceModel();

    /**
     * Производитель устройства
     */
    @NonNull
    String getManufacturer();
    @NonNull
    String getAndroidId();

    int getDensityDpi();

    float getScreenWidth();

    float getScreenHeight();
    /**
     * Смещение часового пояса от UTC в минутах
     */
    int getUtcOffsetMinutes();
    /**
     * Возвращает код страны
     */
    @NonNull
    String getCountry();
    /**
     * Язык интерфейса
     */
    @NonNull
    String getLanguage();

    /**
     * Обновить информацию.
     */
    void refresh();

    /**
     * Слушатель изменений состояния системы.
     */
    interface SystemStateListener {
        /**
         * Полученные данные о состоянии устройства изменились
         *
         * @param systemStateHolder текущий объект, который и является источником данных
         */
        void onSystemStateChanged(@NonNull SystemState systemStateHolder);
    }

    /**
     * value holds the lowercase string form, so TABLET gives "tablet". Renaming a constant does
     * not change it.
     */
    enum DeviceType {
        PHONE("phone"), TABLET("tablet"), TV("tv"), PC("pc");
        public final String value;

        /**
         * displayName is stored as value unchanged.
         */
        DeviceType(String displayName) {
            this.value = displayName;
        }
    }
}
