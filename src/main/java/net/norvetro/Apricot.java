/*
 * Static entry point for the ad engine. init builds an engine once, either a test or a normal one,
 * wires loader, stat sender, preloader, storage, place tracker and system state into it, and hands
 * it to EngineHolder. Every other call forwards to the engine that EngineHolder returns: section
 * activation and configuration changes come from the UI thread, while readiness checks and events
 * may come from any thread. The config is a static field that setConfig swaps whole.
 */
package net.norvetro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import net.norvetro.api.BannerAdLoaderService;
import net.norvetro.api.DefaultStatSenderService;
import net.norvetro.core.EngineHolder;
import net.norvetro.core.EngineImpl;
import net.norvetro.core.EngineMode;
import net.norvetro.data.AppSection;
import net.norvetro.data.events.EventCustom;
import net.norvetro.data.events.ForceHideEvent;
import net.norvetro.real_places.RealPlaceTracker;
import net.norvetro.storage.FileContentPreLoader;
import net.norvetro.storage.UnreliablePersistentStorage;
import net.norvetro.system_state.SystemStateHolder;
import net.norvetro.testing.BannerLoader;
import net.norvetro.testing.FileContentStorage;
import net.norvetro.testing.TestStatSenderService;

public class Apricot {

    /**
     * The default config logs errors only; adsUrl and statsUrl fall back to the builder defaults
     * declared in ApricotConfig.
     */
    private static @NonNull ApricotConfig config = ApricotConfig.builder()
            .logLevel(ApricotConfig.LogLevel.ERROR)
            .build();


    @UiThread
    public static void activateSection(@NonNull Activity activity, @NonNull String section, @Nullable String... additionalSections) {
        // The current section is always deactivated first, so switching sections never leaves two
        // active.
        deactivateCurrentSection();

        // Despite the NonNull annotation, a null section is tolerated: the call then just
        // deactivates.
        if (section != null)
            EngineHolder.getEngine().activate(activity, AppSection.of(section, additionalSections));
    }

    @UiThread
    public static void deactivateCurrentSection() {
        EngineHolder.getEngine().deactivate();
    }

    @NonNull
    public static ApricotConfig getConfig() {
        return config;
    }

    @UiThread
    public static void handleConfigurationChange() {
        // Asks the engine to reactivate whatever is active, for use after the device configuration
        // changes.
        EngineHolder.getEngine().reactivate();
    }

    @AnyThread
    public static boolean hasBannersReadyToDisplay(@NonNull String section) {
        return EngineHolder.getEngine().getAdShowingController().canShow(section);
    }

    @UiThread
    public static void init(final @NonNull Context context, boolean test) {
        // Calling init again with the same flag does nothing. Example: init(ctx, false) and then
        // init(ctx, true) finds NORMAL, which differs from TEST and is not DUMMY, so it throws.
        // Only a DUMMY engine may be replaced.
        EngineMode mode = EngineHolder.getMode();
        EngineMode newMode = test? EngineMode.TEST: EngineMode.NORMAL;
        if (mode != newMode) {
            if (mode == EngineMode.DUMMY)
            {
                // One SystemStateHolder serves the normal loader, the stat sender and the engine.
                // One storage instance serves both the stat sender and the engine.
                SystemStateHolder systemStateHolder = new SystemStateHolder();
                UnreliablePersistentStorage persistentStorage = new UnreliablePersistentStorage(context);
                EngineHolder.configure(
                        EngineImpl.builder()
                                .setAdLoaderService(test ? new BannerLoader() : new BannerAdLoaderService(systemStateHolder))
                                .setStatSenderService(test ? new TestStatSenderService() : new DefaultStatSenderService(systemStateHolder, persistentStorage))
                                .setContentPreLoaderService(test ?  new FileContentStorage() : new FileContentPreLoader())

                                .setPersistentStorage(persistentStorage)

                                .setPlaceRegistry(new RealPlaceTracker())
                                .setSystemStateHolderService(systemStateHolder)
                                .build(), newMode
                );
            } else {
                throw new IllegalStateException("Apricot is already initialized");
            }
        }
    }

    @AnyThread
    public static void sendCustomEvent(@NonNull String eventName, boolean isDebug, @Nullable String param) {
        // The event is stamped with the wall-clock time of this call. isDebug is passed to
        // forStats as is.
        EngineHolder.getEngine().handleControlEvent(EventCustom.newBuilder()
                        .customEventKey(eventName).forStats(isDebug).param(param).timestamp(System.currentTimeMillis())

                        .build());
    }

    @AnyThread
    public static void sendCustomEvent(@NonNull String eventName, boolean isDebug) {
        sendCustomEvent(eventName, isDebug, null);
    }

    @AnyThread
    public static void sendForceHideEvent() {
        EngineHolder.getEngine().handleControlEvent(new ForceHideEvent(System.currentTimeMillis()));
    }

    /**
     * Replaces the whole config object; it is read back through getConfig.
     */
    public static void setConfig(@NonNull ApricotConfig apricotConfig) {
        config = apricotConfig;
    }
}
