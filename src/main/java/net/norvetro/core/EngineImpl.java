/*
 * Drives the ad engine's lifecycle: activate and deactivate track the current app section, send
 * session statistics through the stat sender, and start or stop the loader, content preloader and
 * stat sender depending on activity and network state. Callbacks from the loader, place registry,
 * stat sender and system state all come back to this object and are forwarded to an
 * AdShowingController built in the constructor. Server commands attached to responses are
 * dispatched here. Deactivation state is saved as JSON, so the first activation of a later
 * instance can report how the previous session ended.
 */
package net.norvetro.core;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import net.norvetro.ad_showing.AdShowManagerImpl;
import net.norvetro.data.AppSection;
import net.norvetro.data.AttachedResponseData;
import net.norvetro.data.KeyedTrigger;
import net.norvetro.data.ServerCommand;
import net.norvetro.data.events.AppStartEvent;
import net.norvetro.data.events.EventAppStop;
import net.norvetro.data.events.EventCommandPerform;
import net.norvetro.data.events.EventOrientation;
import net.norvetro.data.events.SectionActivateEvent;
import net.norvetro.data.events.EventSectionDeactivate;
import net.norvetro.data.events.SectionEnterEvent;
import net.norvetro.data.events.EventSectionLeave;
import net.norvetro.util.Logger;
import net.norvetro.util.Stopwatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineImpl implements AdLoader.AdLoaderListener
        , Engine
        , PlaceRegistry.PlaceListener
        , StatSender.StatSenderListener
        , SystemState.SystemStateListener
{

    private final static String TAG = "ADCORE-EngineImpl";
    private final static String LATEST_SECTION_INFO_KEY = "section_deactivation_info";

    @Nullable
    private Context context;
    /**
     * Флаг активности движка.
     */
    private boolean activated = false;
    /**
     * Текущая (или последняя активная) секция. {@code null}, пока движок ни разу не активировался.
     */
    @Nullable
    private AppSection section;
    /**
     * Time of the last deactivate in ms, or -1 before the first one. isExpired treats a value of
     * zero or less as expired, so the first activate of an instance always counts as a new app
     * start.
     */
    private long deactivationTimeMillis = -1;

    /**
     * Reset only when an activation is expired, so it runs across sections for the whole app
     * session. Its elapsed time is what gets reported as the app duration.
     */
    private final Stopwatch sectionTimer = new Stopwatch();
    /**
     * Reset whenever the section changes, so it measures time in the current section. It is
     * reported as the section duration on deactivation and in the saved info.
     */
    private final Stopwatch appTimer = new Stopwatch();
    /**
     * Measures time since the last orientation change and is reset after each EventOrientation is
     * sent.
     */
    private final Stopwatch orientationTimer = new Stopwatch();
    /**
     * Orientation seen at the last activation or system state change. It is compared with the
     * current orientation to detect a rotation.
     */
    private boolean lastPortrait;

    /* Dependencies */

    @NonNull
    private final ContentPreLoaderService contentPreLoader;
    @NonNull
    private final PlaceRegistry placeRegistry;
    @NonNull
    private final StatSenderService statSender;
    @NonNull
    private final SystemStateService systemState;
    @NonNull
    private final AdLoaderService adLoader;
    @NonNull
    private final PersistentStorage persistentStorage;
    @NonNull
    private final AdShowingController adShowingController;

    /**
     * Runs each server command attached to a response, in list order.
     */
    private void dispatchResponse(@NonNull AttachedResponseData attachedResponseData) {
        if (attachedResponseData == null) {
            throw new NullPointerException("attachedResponseData");
        }
        for (ServerCommand cmd : attachedResponseData.getCommands()) {
            handleCommand(cmd);
        }
    }

    private void handleCommand(@NonNull ServerCommand cmd) {
        if (cmd == null) {
            throw new NullPointerException("cmd");
        }
        // Only flush_banners is understood: it releases the controller's ad tabs and reports the
        // executed command. Any other name is only logged.
        if (cmd.getName().equals("flush_banners")) {
            adShowingController.release();
            statSender.send(EventCommandPerform.newBuilder()
                    .command(cmd)
                    .timestamp(System.currentTimeMillis())
                    .build());
        } else {
            Logger.warn(TAG, "Unknown command: '" + cmd.getName() + "'");
        }
    }

    /**
     * The limit is 300000 ms and the comparison is strict. Deactivated at t and reactivated at
     * t+299000 is not expired; at exactly t+300000 it is still not expired; at t+301000 it is.
     */
    private boolean isExpired(long nowMillis, long deactivationTimeMillis) {
        return deactivationTimeMillis <= 0 || nowMillis - deactivationTimeMillis > 5 /*min*/ * 60 * 1000/* ms */;
    }

    private boolean hasSection() {
        return section != null;
    }

    /**
     * Deletes the stored value before parsing, so it is reported at most once even if it fails to
     * parse. On success, the previous session's orientation, section leave and app stop events are
     * sent, each stamped with the saved deactivation time.
     */
    private void restoreDeactivationInfo() {
        final String s = persistentStorage.getString(LATEST_SECTION_INFO_KEY);
        persistentStorage.remove(LATEST_SECTION_INFO_KEY);
        final SectionDeactivationInfo info = SectionDeactivationInfo.fromJsonOrNull(s);
        if (info != null) {
            statSender.send(EventOrientation.newBuilder()
                    .wasPortrait(info.isScreenPortrait())
                    .duration(info.getOrientationDurationMillis())
                    .timestamp(info.getDeactivationTimeMillis())
                    .build());
            statSender.send(EventSectionLeave.newBuilder()
                    .sectionName(info.getSectionName())
                    .duration(info.getSectionDurationMillis())
                    .timestamp(info.getDeactivationTimeMillis())
                    .build());
            statSender.send(EventAppStop.newBuilder()
                    .duration(info.getAppDurationMillis())
                    .timestamp(info.getDeactivationTimeMillis())
                    .build());
        }
    }

    /**
     * section is non-null here because deactivate calls this only while activated, and activation
     * requires a prior activate. By this point the timers are already stopped, so the stored
     * durations are final.
     */
    private void saveDeactivationInfo() {
        persistentStorage.remove(LATEST_SECTION_INFO_KEY);
        persistentStorage.putString(LATEST_SECTION_INFO_KEY, SectionDeactivationInfo.builder()
                .setAppDurationMillis(sectionTimer.getElapsed())
                .setSectionName(section.getName())
                .setSectionDurationMillis(appTimer.getElapsed())
                .setDeactivationTimeMillis(deactivationTimeMillis)
                .setOrientationDurationMillis(orientationTimer.getElapsed())
                .setScreenPortrait(lastPortrait)
                .build()
                .toString());
    }

    /**
     * Keeps the three network services running only while the engine is activated and the system
     * is online, and stopped otherwise. The isRunning checks mean repeated calls never start or
     * stop a service twice, so this can be called after every activation, deactivation and system
     * state change.
     */
    private void updateServices() {
        if (isActivated() && systemState.isOnline()) {
            if (!statSender.isRunning()) {
                statSender.start(context);
            }
            if (!adLoader.isRunning()) {
                adLoader.start(context);
            }
            if (!contentPreLoader.isRunning()) {
                contentPreLoader.start(context);
            }
        } else {
            if (statSender.isRunning()) {
                statSender.stop();
            }
            if (adLoader.isRunning()) {
                adLoader.stop();
            }
            if (contentPreLoader.isRunning()) {
                contentPreLoader.stop();
            }
        }
    }

    /**
     * Checks every dependency for null and builds the AdShowingController from the same services.
     * It then registers this object as the listener on the registry, stat sender, loader and
     * system state.
     */
    @Builder(setterPrefix = "set")
    public EngineImpl(@NonNull PersistentStorage persistentStorage, @NonNull ContentPreLoaderService contentPreLoaderService
            , @NonNull PlaceRegistry placeRegistry, @NonNull StatSenderService statSenderService
            , @NonNull AdLoaderService adLoaderService
            , @NonNull SystemStateService systemStateHolderService
    ) {
        if (persistentStorage == null) {
            throw new NullPointerException("persistentStorage");
        }
        if (contentPreLoaderService == null) {
            throw new NullPointerException("contentPreLoaderService");
        }
        if (placeRegistry == null) {
            throw new NullPointerException("realPlaceRegistry");
        }
        if (statSenderService == null) {
            throw new NullPointerException("statSenderService");
        }
        if (adLoaderService == null) {
            throw new NullPointerException("adLoaderService");
        }
        if (systemStateHolderService == null) {
            throw new NullPointerException("systemStateHolderService");
        }
        this.persistentStorage = persistentStorage;
        this.contentPreLoader = contentPreLoaderService;
        this.placeRegistry = placeRegistry;
        this.statSender = statSenderService;
        this.adLoader = adLoaderService;
        this.systemState = systemStateHolderService;
        this.adShowingController = AdShowManagerImpl.builder()
                .setAdLoader(adLoaderService)
                .setStatSender(statSenderService)
                .setContentPreLoader(contentPreLoaderService)
                .setRealPlaceRegistry(placeRegistry)
                .setSystemStateHolder(systemStateHolderService)
                .build();
        // Listeners are registered last, after every field is assigned, so a callback fired during
        // registration finds a fully built engine.
        placeRegistry.setListener(this);
        statSenderService.setListener(this);
        adLoaderService.setListener(this);
        systemStateHolderService.setListener(this);
    }

    @NonNull
    @Override
    public PlaceRegistry getPlaceRegistry() {
        return placeRegistry;
    }

    @Override
    public void activate(@NonNull Context context, @NonNull AppSection section) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (section == null) {
            throw new NullPointerException("section");
        }
        final long nowMillis = System.currentTimeMillis();
        // Both flags must be computed from the state before the deactivate call below. That call
        // overwrites deactivationTimeMillis with the current time, which would make an already
        // active engine look unexpired.
        final boolean expired = isExpired(nowMillis, deactivationTimeMillis);
        // A new section means an expired session, a first activation, or a different section name.
        // Equal names count as the same section.
        final boolean sectionChanged = expired || this.section == null
                || !section.getName().equals(this.section.getName());
        // Calling activate while already active first closes the running activation, so its
        // deactivation event and saved info are still produced.
        if (isActivated()) {
            deactivate();
        }

        // Если движок ещё не активировался, то отправляем данные, сохранённые при прошлой деактивации.
        if (!hasSection()) {
            restoreDeactivationInfo();
        }

        // Если ранее была активна другая секция, то нужно отправить событие выхода из неё.
        if (hasSection() && sectionChanged) {
            // Sends a leave event for the previous section. If the session expired, the previous
            // app session is also closed, using the whole-session time from sectionTimer.
            statSender.send(EventSectionLeave.newBuilder()
                    .sectionName(this.section.getName())
                    .timestamp(nowMillis)
                    .build());
            if (expired) {
                statSender.send(EventAppStop.newBuilder()
                        .duration(sectionTimer.getElapsed())
                        .timestamp(nowMillis)
                        .build());
            }
        }
        // System state must be started before isPortrait is read below.
        systemState.start(context);
        // Если ориентация изменилась, то нужно отправить событие
        if (hasSection() && lastPortrait != systemState.isPortrait()) {
            // lastPortrait comes from the previous activation or the last system state callback.
            // hasSection skips this check on the very first activation, when there is no earlier
            // orientation.
            statSender.send(EventOrientation.newBuilder()
                    .timestamp(nowMillis)
                    .duration(orientationTimer.getElapsed())
                    .wasPortrait(lastPortrait)
                    .build());
            orientationTimer.reset();
        }

        // Если последняя деактивация была более 5 минут назад, то нужно отправить событие старта
        if (expired) {
            statSender.send(new AppStartEvent(section, nowMillis));
        }
        // Если попали на новую секцию, то нужно отправить событие начала сессии данной секции
        if (sectionChanged) {
            statSender.send(new SectionEnterEvent(section, nowMillis));
        }
        // Отправить событие активации текущей секции
        statSender.send(new SectionActivateEvent(section, nowMillis));

        // Example: returning after 2 minutes to the same section resets neither timer. Returning
        // after 6 minutes resets both, because expired also makes sectionChanged true.
        if (expired) {
            sectionTimer.reset();
        }
        sectionTimer.start();
        if (sectionChanged) {
            appTimer.reset();
        }
        // context is set and activated is raised before updateServices, because it needs both to
        // start the services.
        this.context = context;
        appTimer.start();
        this.section = section;
        lastPortrait = systemState.isPortrait();
        orientationTimer.start();
        activated = true;
        updateServices();
        // An expired session restarts the controller fully, a section change switches it, and a
        // quick return to the same section resumes it.
        if (expired) {
            adShowingController.start(context, section);
        } else if (sectionChanged) {
            adShowingController.switchSection(context, section);
        } else {
            adShowingController.resume(context, section);
        }
    }

    @Override
    public void onLoaded(@NonNull AdLoader adLoaderService) {
        if (adLoaderService == null) {
            throw new NullPointerException("adLoader");
        }

        adShowingController.refresh();
    }

    @Override
    public void onAdsUpdated(@NonNull AdLoader adLoader, @NonNull List updatedAdList, @Nullable AttachedResponseData attachedResponseData) {
        if (adLoader == null) {
            throw new NullPointerException("adLoader");
        }
        if (updatedAdList == null) {
            throw new NullPointerException("updatedAdList");
        }
        // The controller receives the new list before any attached commands run, so a
        // flush_banners command acts after the update.
        adShowingController.updateAds(updatedAdList);
        if (attachedResponseData != null) {
            dispatchResponse(attachedResponseData);
        }
    }

    @Override
    public void onPlaceVisibilityChanged(@NonNull PlaceRegistry placeRegistry, @NonNull final PlaceRegistry.Place place) {
        if (placeRegistry == null) {
            throw new NullPointerException("realPlaceRegistry");
        }
        if (place == null) {
            throw new NullPointerException("place");
        }
        // Visibility changes and state changes of a place both lead to the same call, asking the
        // controller to show that place.
        adShowingController.showPlace(place);
    }

    @Override
    public void onStatsSent(@NonNull StatSenderService statSender, @Nullable AttachedResponseData attachedResponseData) {
        if (statSender == null) {
            throw new NullPointerException("statSenderService");
        }
        // Stat responses can also carry server commands, which are handled the same way as those
        // that come with ad loads.
        if (attachedResponseData != null) {
            dispatchResponse(attachedResponseData);
        }
    }

    @Override
    public void onSystemStateChanged(@NonNull SystemState systemStateHolder) {
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolder");
        }
        // The controller is told first, then the services follow the online state. A changed
        // orientation is reported with how long the previous one lasted, and the orientation timer
        // restarts.
        adShowingController.onSystemStateChanged();
        updateServices();
        if (lastPortrait != systemState.isPortrait()) {
            statSender.send(EventOrientation.newBuilder()
                    .timestamp(System.currentTimeMillis())
                    .duration(orientationTimer.getElapsed())
                    .wasPortrait(lastPortrait)
                    .build());
            orientationTimer.reset();
        }
        lastPortrait = systemStateHolder.isPortrait();
    }

    @Override
    public void handleControlEvent(@NonNull KeyedTrigger controlEvent) {
        if (controlEvent == null) {
            throw new NullPointerException("controlEvent");
        }
        // Each control event is first reported as a statistic and then passed to the controller.
        statSender.send(controlEvent);
        adShowingController.handleControlEvent(controlEvent);
    }

    @NonNull
    @Override
    public AdShowingController getAdShowingController() {
        return adShowingController;
    }

    @Override
    public void onPlaceStateChanged(@NonNull PlaceRegistry realPlaceRegistry, @NonNull final PlaceRegistry.Place place) {
        if (realPlaceRegistry == null) {
            throw new NullPointerException("realPlaceRegistry");
        }
        if (place == null) {
            throw new NullPointerException("place");
        }
        adShowingController.showPlace(place);
    }

    @Override
    public void deactivate() {

        // Does nothing unless activated, so repeated calls are ignored.
        if (isActivated()) {
            activated = false;
            context = null;
            // The duration comes from appTimer, which is reset on each section change.
            statSender.send(EventSectionDeactivate.newBuilder()
                    .section(section)
                    .duration(appTimer.getRunningTime())
                    .build());
            // Recorded before saving, because saveDeactivationInfo stores it and the next activate
            // compares against it in isExpired.
            deactivationTimeMillis = System.currentTimeMillis();
            // Timers are stopped before saving so their elapsed values are fixed. activate starts
            // them again and resets only the ones its conditions require.
            sectionTimer.stop();
            appTimer.stop();
            orientationTimer.stop();
            saveDeactivationInfo();
            adShowingController.deactivate();
            // With activated now false, this stops all three network services. System state is
            // stopped last.
            updateServices();
            systemState.stop();

        }
    }

    @Override
    public void reactivate() {
        if (isActivated()) {
            // The context is copied because deactivate clears the field.
            Context contextCopy = this.context;
            deactivate();
            // System state is refreshed between the two calls, so the new activation reads
            // up-to-date orientation and network data.
            systemState.refresh();
            //noinspection ConstantConditions
            activate(contextCopy, section);
        }
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * Snapshot of one deactivation, saved under LATEST_SECTION_INFO_KEY and read back by the first
     * activation of a later engine instance.
     */
    @Builder(setterPrefix = "set")
    @Getter
    @EqualsAndHashCode
    private static final class SectionDeactivationInfo {
        private final String sectionName;
        private final long sectionDurationMillis;
        private final long appDurationMillis;
        private final long deactivationTimeMillis;
        private final boolean screenPortrait;
        private final long orientationDurationMillis;

        SectionDeactivationInfo(String sectionName, long sectionDurationMillis, long appDurationMillis, long deactivationTimeMillis, boolean screenPortrait, long orientationDurationMillis) {
            this.sectionName = sectionName;
            this.sectionDurationMillis = sectionDurationMillis;
            this.appDurationMillis = appDurationMillis;
            this.deactivationTimeMillis = deactivationTimeMillis;
            this.screenPortrait = screenPortrait;
            this.orientationDurationMillis = orientationDurationMillis;
        }

        @NonNull
        public static SectionDeactivationInfo fromJson(@NonNull String s) throws JSONException {
            if (s == null) {
                throw new NullPointerException("s");
            }
            final JSONObject j = new JSONObject(s);
            return builder()
                    .setSectionName(j.getString("sectionName"))
                    .setSectionDurationMillis(j.getLong("sectionDurationMillis"))
                    .setAppDurationMillis(j.getLong("appDurationMillis"))
                    .setDeactivationTimeMillis(j.getLong("deactivationTimeMillis"))
                    .setScreenPortrait(j.getBoolean("screenPortrait"))
                    .setOrientationDurationMillis(j.getLong("orientationDurationMillis"))
                    .build();
        }

        @Nullable
        public static SectionDeactivationInfo fromJsonOrNull(@Nullable String s) {
            SectionDeactivationInfo info = null;
            try {
                if (s != null) {
                    info = fromJson(s);
                }
            } catch (Exception e) {
                Logger.logException(TAG, "Error parsing " + SectionDeactivationInfo.class.getSimpleName(), e);
            }
            return info;
        }

        /**
         * Writes the JSON that fromJson reads back, using the same key names. Renaming a key here
         * without renaming it there makes saved info fail to parse, so it is dropped.
         */
        public String toString() {
            try {
                return new JSONObject()
                        .put("sectionName", sectionName)
                        .put("sectionDurationMillis", sectionDurationMillis)
                        .put("appDurationMillis", appDurationMillis)
                        .put("deactivationTimeMillis", deactivationTimeMillis)
                        .put("screenPortrait", screenPortrait)
                        .put("orientationDurationMillis", orientationDurationMillis)
                        .toString();
            } catch (JSONException e) {
                // should not happen
                throw new RuntimeException(e);
            }
        }
    }
}
