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
     * Идентификатор устройства.
     */
    @NonNull
    String getDeviceId();

    @NonNull
    String getOsVersion();

    /**
     * Возвращает модель устройства
     */
    @NonNull
    String getDeviceModel();

    /**
     * Получить тип устройства, на котором используется приложение - телефон, планшет, телевизор или персональный компьютер.
     *
     * @return тип устройства
     */
    @NonNull
    DeviceType getDeviceType();

    /**
     * @return текущая локаль устройства
     */
    @NonNull
    String getLocale();

    /**
     * Возвращает код страны
     */
    @NonNull
    String getCountryCode();

    /**
     * Название сотового оператора
     */
    @NonNull
    String getCarrierName();
    @NonNull
    String getTimeZone();

    int getDensityDpi();

    float getScreenWidth();

    float getScreenHeight();
    /**
     * Возвращает ориентацию экрана
     */
    int getOrientation();
    /**
     * Тип используемой сети
     */
    @NonNull
    String getNetworkType();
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

    enum DeviceType {
        PHONE("phone"), TABLET("tablet"), TV("tv"), PC("pc");
        public final String value;

        DeviceType(String displayName) {
            this.value = displayName;
        }
    }
}
