/*
 * System state that reports fixed values and keeps no state of its own. refresh and setListener do
 * nothing, so readings never change and no listener is ever called. Text getters return empty
 * strings rather than null to meet their @NonNull contracts.
 */
package net.norvetro.dummy;

import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.core.SystemState;

public class DummyDeviceInfo implements SystemState {

    /**
     * Fixed size; the width exceeds the height, which matches isPortrait returning false.
     */
    @Override
    public float getScreenWidth() {
        return 1980;
    }

    @Override
    public float getScreenHeight() {
        return 666;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setListener(@Nullable SystemStateListener listener) {

    }

    @Override
    public boolean isPortrait() {
        return false;
    }

    /**
     * Always reports offline, whatever the device's actual connection.
     */
    @Override
    public boolean isOnline() {
        return false;
    }

    /**
     * A zero offset, so local time is treated as UTC.
     */
    @Override
    public int getUtcOffsetMinutes() {
        return 0;
    }

    @NonNull
    @Override
    public String getCountry() {
        return "";
    }

    @NonNull
    @Override
    public String getOsName() {
        return "";
    }

    @NonNull
    @Override
    public String getOsVersion() {
        return "";
    }

    @NonNull
    @Override
    public String getLibraryVersion() {
        return "";
    }

    @NonNull
    @Override
    public String getAppId() {
        return "";
    }

    @NonNull
    @Override
    public String getAppVersion() {
        return "";
    }


    @NonNull
    @Override
    public String getManufacturer() {
        return "";
    }

    /**
     * Reports TABLET regardless of the actual device.
     */
    @NonNull
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.TABLET;
    }

    /**
     * A fixed density that refresh never updates.
     */
    @Override
    public int getDensityDpi() {
        return 42;
    }

    @NonNull
    @Override
    public String getDeviceModel() {
        return "";
    }

    @NonNull
    @Override
    public String getLanguage() {
        return "";
    }

    @NonNull
    @Override
    public String getDeviceId() {
        return "";
    }

    @NonNull
    @Override
    public String getAndroidId() { return ""; }
}
