/*
 * Collects device, app, display, locale and connectivity facts from an Android Context, caches
 * them, and serves them through SystemStateService getters. start() keeps the application context,
 * loads app info only the first time a context is attached and display info on every start,
 * registers a connectivity receiver and notifies the listener. refresh() reloads only display
 * info. Most getters call ensureStarted(), which checks only that a context was ever attached, so
 * they keep returning cached values after stop(). The listener is told after start, after refresh
 * and after each connectivity broadcast.
 */
package net.norvetro.system_state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Calendar;

import lombok.NonNull;

import net.norvetro.core.SystemState;
import net.norvetro.core.SystemStateService;
import net.norvetro.util.DigestUtil;
import net.norvetro.util.Logger;

/**
 * Default {@link SystemStateService} implementation for Android.
 */
public class SystemStateHolder implements  SystemStateService {
    // Constants
    private final String osName = "Android";
    /**
     * These Build values are read when the instance is built, so their getters work without
     * start().
     */
    private final String osVersion = android.os.Build.VERSION.RELEASE;
    private final String libraryVersion = "2.5-21-a";
    private final String deviceModel = android.os.Build.MODEL;
    private final String manufacturer = android.os.Build.MANUFACTURER;

    // Display
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    // Cache
    private String packageName;
    /**
     * Written by loadAppInfo or loadDisplayInfo and read by the getters; they hold Java defaults
     * until start() runs.
     */
    private String androidId;
    private String versionName;
    private String deviceId;
    private Configuration configuration;
    private SystemState.DeviceType deviceType;
    private int densityDpi;
    private float widthInches;
    private float heightInches;
    private boolean portrait;
    private String country;
    private String language;
    private int utcOffsetMinutes;
    /**
     * Set only by the connectivity receiver, so it stays false until a broadcast arrives after
     * start().
     */
    private boolean connected;

    /**
     * Holds the application context rather than the caller's, so an Activity passed to start() is
     * not kept. Non-null here is the attached state that ensureStarted() checks.
     */
    @Nullable private Context context;
    @Nullable private SystemState.SystemStateListener listener;
    /**
     * Tracks receiver registration apart from the context: stop() clears this but leaves the
     * context and cached values in place.
     */
    private boolean started = false;

    /**
     * Constructor.
     */
    public SystemStateHolder() {

    }

    // Running
    /**
     * Start
     */
    @Override
    public void start(@NonNull Context context) {
        if(context == null) {
            throw new NullPointerException("context");
        }

        // Read before the context is set, so only the first start() of an instance counts as new.
        boolean isNew = !isAttached();
        started = true;

        // Load device info
        this.context = context.getApplicationContext();
        // Package, version and ids are read once per instance; display info can change with
        // rotation and is reloaded on every start.
        if(isNew) {
            loadAppInfo();
        }
        loadDisplayInfo();

        // Register event receivers
        this.context.registerReceiver(connectivityReceiver, connectivityFilter);

        // Notify listener
        notifyListener();
    }

    /**
     * Stop
     */
    @Override
    public void stop() {
        // A second stop() returns here instead of unregistering the receiver again.
        if (!started) {
            return;
        }
        // Unregister event receivers
        context.unregisterReceiver(connectivityReceiver);

        started = false;
    }

    /**
     * Is running
     */
    @Override
    public boolean isRunning() {
        return this.started;
    }

    // Misc
    /**
     * Set lister
     */
    @Override
    public void setListener(@Nullable SystemState.SystemStateListener listener) {
        this.listener = listener;
    }

    /**
     * Refresh
     */
    @Override
    public void refresh() {
        // Needs a prior start(): loadDisplayInfo dereferences the context, which is null until
        // then. App info and connectivity are not reloaded.
        loadDisplayInfo();
        notifyListener();
    }

    /**
     * Passes this holder as the state, so the listener reads current values through the getters.
     */
    private void notifyListener() {
        if(this.listener != null) {
            this.listener.onSystemStateChanged(this);
        }
    }

    // Network observer
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is true only when no network is left; when the extra is missing it
            // defaults to false, which counts as connected.
            setConnected(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    };

    private final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    // Getters
    /**
     * OS name
     */
    @Override
    @NonNull
    public String getOsName() {
        return osName;
    }

    /**
     * OS version
     */
    @Override
    @NonNull
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Library version
     */
    @Override
    @NonNull
    public String getLibraryVersion() {
        return libraryVersion;
    }

    /**
     * Package name
     */
    @Override
    @NonNull
    public String getAppId() {
        // Throws IllegalStateException until start() has set a context; the same holds for every
        // getter that calls ensureStarted().
        ensureStarted();
        return packageName;
    }

    /**
     * App version name
     */
    @Override
    @NonNull
    public String getAppVersion() {
        ensureStarted();
        return versionName;
    }

    /**
     * Device type
     */
    @Override
    @NonNull
    public SystemState.DeviceType getDeviceType() {
        ensureStarted();
        return deviceType;
    }

    /**
     * Device id hash
     */
    @Override
    @NonNull
    public String getDeviceId() {
        ensureStarted();
        return deviceId;
    }

    /**
     * Device model
     */
    @Override
    @NonNull
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Manufacturer
     */
    @Override
    @NonNull
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Android id
     */
    @Override
    @NonNull
    public String getAndroidId() {
        ensureStarted();
        return androidId;
    }

    /**
     * Density in dots
     */
    @Override
    public int getDensityDpi() {
        ensureStarted();
        return this.densityDpi;
    }

    /**
     * Screen width in inches
     */
    @Override
    public float getScreenWidth() {
        ensureStarted();
        return this.widthInches;
    }

    /**
     * Screen height in inches
     */
    @Override
    public float getScreenHeight() {
        ensureStarted();
        return this.heightInches;
    }

    /**
     * UTC offset in minutes
     */
    @Override
    public int getUtcOffsetMinutes() {
        ensureStarted();
        return utcOffsetMinutes;
    }

    /**
     * Country
     */
    @Override
    @NonNull
    public String getCountry() {
        ensureStarted();
        return country;
    }

    /**
     * Language
     */
    @Override
    @NonNull
    public String getLanguage() {
        ensureStarted();
        return language;
    }

    /**
     * Is portrait
     */
    @Override
    public boolean isPortrait() {
        ensureStarted();
        return this.portrait;
    }

    /**
     * Is online
     */
    @Override
    public boolean isOnline() {
        ensureStarted();
        return this.connected;
    }

    /**
     * Checks the context, not the started flag, so the getters still work after stop().
     */
    private void ensureStarted() {
        if(!isAttached()) {
            throw new IllegalStateException("Was not started");
        }
    }

    // Init
    private boolean isAttached() {
        return this.context != null;
    }

    /**
     * Runs once per instance, from the first start(), after the context has been set.
     */
    private void loadAppInfo() {
        // Load native values
        packageName = this.context.getPackageName();
        try {
            versionName = this.context
                    .getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("APRICOT-SystemStateHolderImpl", "Couldn't get application version", e);
            // If the package can't be looked up, the version falls back to "0.0.0" and the error
            // is logged rather than thrown.
            versionName = "0.0.0";
        }
        // Settings can return null here. The device id below uses an empty string in that case,
        // then appends a colon and eleven digits, each the length mod 10 of a Build string (a
        // BOARD of length 13 adds "3"), and passes the result to DigestUtil.md5.
        androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Compute cached values
        deviceId = DigestUtil.md5(
                (androidId == null ? "" : androidId) +
                        ":" + android.os.Build.BOARD.length() % 10 +
                        "" + android.os.Build.BRAND.length() % 10 +
                        "" + android.os.Build.DEVICE.length() % 10 +
                        "" + android.os.Build.DISPLAY.length() % 10 +
                        "" + android.os.Build.HOST.length() % 10 +
                        "" + android.os.Build.ID.length() % 10 +
                        "" + android.os.Build.MODEL.length() % 10 +
                        "" + android.os.Build.PRODUCT.length() % 10 +
                        "" + android.os.Build.TAGS.length() % 10 +
                        "" + android.os.Build.TYPE.length() % 10 +
                        "" + android.os.Build.USER.length() % 10
        );
    }

    /**
     * Called on every start() and refresh(); the device type, locale and UTC offset are recomputed
     * along with the metrics.
     */
    private void loadDisplayInfo() {
        // Load Android native values
        ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getMetrics(this.displayMetrics);
        configuration = this.context.getResources().getConfiguration();

        // Compute cached values
        densityDpi = this.displayMetrics.densityDpi;
        // The size in inches is pixels divided by pixels per inch on each axis: 1080 px at 420
        // xdpi gives about 2.57 in.
        widthInches = this.displayMetrics.widthPixels / this.displayMetrics.xdpi;
        heightInches = this.displayMetrics.heightPixels / this.displayMetrics.ydpi;
        // A square screen counts as portrait because equal sides pass the <= test.
        portrait = (widthInches <= heightInches);

        // The checks run in order. A television UI mode wins first. Then a screen under 5 inches
        // on both sides is a PHONE, then an exposed hard keyboard means PC, and anything else is a
        // TABLET. For example, a 2.6 by 4.6 inch screen is a PHONE, and a 6.0 by 9.5 inch screen
        // without a hard keyboard is a TABLET.
        if((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceType = SystemState.DeviceType.TV;
        } else if(widthInches < 5 &&
                  heightInches < 5) {
            deviceType = SystemState.DeviceType.PHONE;
        } else if(configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            deviceType = SystemState.DeviceType.PC;
        } else {
            deviceType = SystemState.DeviceType.TABLET;
        }

        country = this.configuration.locale.getCountry();
        language = this.configuration.locale.getLanguage();

        utcOffsetMinutes = computeUtcOffsetMinutes();
    }

    /**
     * Uses the default time zone at the current moment, so the result changes when daylight saving
     * starts or ends.
     */
    private int computeUtcOffsetMinutes() {
        Calendar cal = Calendar.getInstance();
        // Both offsets are in milliseconds. A +01:00 zone during summer time gives (3600000 +
        // 3600000) / 60000 = 120.
        return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
    }

    /**
     * Notifies on every broadcast, even when the value did not change.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;
        notifyListener();
    }
}
