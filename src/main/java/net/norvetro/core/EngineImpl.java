package net.norvetro.core;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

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
    private long deactivationTimeMillis = -1;

    private final Stopwatch sectionTimer = new Stopwatch();
    private final Stopwatch appTimer = new Stopwatch();
    private final Stopwatch orientationTimer = new Stopwatch();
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

    private boolean isExpired(long nowMillis, long deactivationTimeMillis) {
        return deactivationTimeMillis <= 0 || nowMillis - deactivationTimeMillis > 5 /*min*/ * 60 * 1000/* ms */;
    }

    public static EngineImplBuilder builder() {
        return new EngineImplBuilder();
    }

    private boolean hasSection() {
        return section != null;
    }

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

    public EngineImpl(@NonNull PersistentStorage persistentStorage, @NonNull ContentPreLoaderService contentPreLoader
            , @NonNull PlaceRegistry placeRegistry, @NonNull StatSenderService statSender
            , @NonNull AdLoaderService adLoader
            , @NonNull SystemStateService systemStateHolder
    ) {
        if (persistentStorage == null) {
            throw new NullPointerException("persistentStorage");
        }
        if (contentPreLoader == null) {
            throw new NullPointerException("contentPreLoaderService");
        }
        if (placeRegistry == null) {
            throw new NullPointerException("realPlaceRegistry");
        }
        if (statSender == null) {
            throw new NullPointerException("statSenderService");
        }
        if (adLoader == null) {
            throw new NullPointerException("adLoaderService");
        }
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolderService");
        }
        this.persistentStorage = persistentStorage;
        this.contentPreLoader = contentPreLoader;
        this.placeRegistry = placeRegistry;
        this.statSender = statSender;
        this.adLoader = adLoader;
        this.systemState = systemStateHolder;
        this.adShowingController = AdShowManagerImpl.builder()
                .setAdLoader(adLoader)
                .setStatSender(statSender)
                .setContentPreLoader(contentPreLoader)
                .setRealPlaceRegistry(placeRegistry)
                .setSystemStateHolder(systemStateHolder)
                .build();
        placeRegistry.setListener(this);
        statSender.setListener(this);
        adLoader.setListener(this);
        systemStateHolder.setListener(this);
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
        final boolean expired = isExpired(nowMillis, deactivationTimeMillis);
        final boolean sectionChanged = expired || this.section == null
                || !section.getName().equals(this.section.getName());
        if (isActivated()) {
            deactivate();
        }

        // Если движок ещё не активировался, то отправляем данные, сохранённые при прошлой деактивации.
        if (!hasSection()) {
            restoreDeactivationInfo();
        }

        // Если ранее была активна другая секция, то нужно отправить событие выхода из неё.
        if (hasSection() && sectionChanged) {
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
        systemState.start(context);
        // Если ориентация изменилась, то нужно отправить событие
        if (hasSection() && lastPortrait != systemState.isPortrait()) {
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

        if (expired) {
            sectionTimer.reset();
        }
        sectionTimer.start();
        if (sectionChanged) {
            appTimer.reset();
        }
        this.context = context;
        appTimer.start();
        this.section = section;
        lastPortrait = systemState.isPortrait();
        orientationTimer.start();
        activated = true;
        updateServices();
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
        adShowingController.showPlace(place);
    }

    @Override
    public void onStatsSent(@NonNull StatSenderService statSender, @Nullable AttachedResponseData attachedResponseData) {
        if (statSender == null) {
            throw new NullPointerException("statSenderService");
        }
        if (attachedResponseData != null) {
            dispatchResponse(attachedResponseData);
        }
    }

    @Override
    public void onSystemStateChanged(@NonNull SystemState systemStateHolder) {
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolder");
        }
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

        if (isActivated()) {
            activated = false;
            context = null;
            statSender.send(EventSectionDeactivate.newBuilder()
                    .section(section)
                    .duration(appTimer.getRunningTime())
                    .build());
            deactivationTimeMillis = System.currentTimeMillis();
            sectionTimer.stop();
            appTimer.stop();
            orientationTimer.stop();
            saveDeactivationInfo();
            adShowingController.deactivate();
            updateServices();
            systemState.stop();

        }
    }

    @Override
    public void reactivate() {
        if (isActivated()) {
            Context contextCopy = this.context;
            deactivate();
            systemState.refresh();
            //noinspection ConstantConditions
            activate(contextCopy, section);
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public static class EngineImplBuilder {
        private PersistentStorage persistentStorage;
        private ContentPreLoaderService contentPreLoaderService;
        private PlaceRegistry placeRegistry;
        private StatSenderService statSenderService;
        private AdLoaderService adLoaderService;
        private SystemStateService systemStateHolderService;

        EngineImplBuilder() {
        }

        public EngineImplBuilder setAdLoaderService(AdLoaderService adLoaderService) {
            this.adLoaderService = adLoaderService;
            return this;
        }

        public EngineImplBuilder setContentPreLoaderService(ContentPreLoaderService contentPreLoaderService) {
            this.contentPreLoaderService = contentPreLoaderService;
            return this;
        }

        public EngineImplBuilder setPersistentStorage(PersistentStorage persistentStorage) {
            this.persistentStorage = persistentStorage;
            return this;
        }

        public EngineImplBuilder setPlaceRegistry(PlaceRegistry placeRegistry) {
            this.placeRegistry = placeRegistry;
            return this;
        }

        public EngineImplBuilder setStatSenderService(StatSenderService statSenderService) {
            this.statSenderService = statSenderService;
            return this;
        }

        public EngineImplBuilder setSystemStateHolderService(SystemStateService systemStateHolderService) {
            this.systemStateHolderService = systemStateHolderService;
            return this;
        }

        public EngineImpl build() {
            return new EngineImpl(persistentStorage, contentPreLoaderService, placeRegistry, statSenderService, adLoaderService, systemStateHolderService);
        }

        public String toString() {
            return "EngineImpl.EngineImplBuilder(persistentStorage=" + this.persistentStorage + ", contentPreLoaderService=" + this.contentPreLoaderService + ", realPlaceRegistry=" + this.placeRegistry + ", statSenderService=" + this.statSenderService + ", adLoaderService=" + this.adLoaderService + ", systemStateHolderService=" + this.systemStateHolderService + ")";
        }
    }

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

        public static SectionDeactivationInfoBuilder builder() {
            return new SectionDeactivationInfoBuilder();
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

        public static class SectionDeactivationInfoBuilder {
            private String sectionName;
            private long sectionDurationMillis;
            private long appDurationMillis;
            private long deactivationTimeMillis;
            private boolean screenPortrait;
            private long orientationDurationMillis;

            SectionDeactivationInfoBuilder() {
            }

            public SectionDeactivationInfoBuilder setSectionDurationMillis(long sectionDurationMillis) {
                this.sectionDurationMillis = sectionDurationMillis;
                return this;
            }

            public SectionDeactivationInfoBuilder setSectionName(String sectionName) {
                this.sectionName = sectionName;
                return this;
            }

            public SectionDeactivationInfoBuilder setScreenPortrait(boolean screenPortrait) {
                this.screenPortrait = screenPortrait;
                return this;
            }

            public SectionDeactivationInfo build() {
                return new SectionDeactivationInfo(sectionName, sectionDurationMillis, appDurationMillis, deactivationTimeMillis, screenPortrait, orientationDurationMillis);
            }

            public SectionDeactivationInfoBuilder setAppDurationMillis(long appDurationMillis) {
                this.appDurationMillis = appDurationMillis;
                return this;
            }

            public SectionDeactivationInfoBuilder setDeactivationTimeMillis(long deactivationTimeMillis) {
                this.deactivationTimeMillis = deactivationTimeMillis;
                return this;
            }

            public SectionDeactivationInfoBuilder setOrientationDurationMillis(long orientationDurationMillis) {
                this.orientationDurationMillis = orientationDurationMillis;
                return this;
            }

            public String toString() {
                return "EngineImpl.SectionDeactivationInfo.SectionDeactivationInfoBuilder(sectionName=" + this.sectionName + ", sectionDurationMillis=" + this.sectionDurationMillis + ", appDurationMillis=" + this.appDurationMillis + ", deactivationTimeMillis=" + this.deactivationTimeMillis + ", screenIsPortrait=" + this.screenPortrait + ", orientationDurationMillis=" + this.orientationDurationMillis + ")";
            }
        }

        public String getSectionName() {
            return this.sectionName;
        }

        public long getSectionDurationMillis() {
            return this.sectionDurationMillis;
        }

        public long getAppDurationMillis() {
            return this.appDurationMillis;
        }

        public long getDeactivationTimeMillis() {
            return this.deactivationTimeMillis;
        }

        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SectionDeactivationInfo)) return false;
            final SectionDeactivationInfo other = (SectionDeactivationInfo) o;
            final Object this$sectionName = this.getSectionName();
            final Object other$sectionName = other.getSectionName();
            if (this$sectionName == null ? other$sectionName != null : !this$sectionName.equals(other$sectionName)) return false;
            if (this.getSectionDurationMillis() != other.getSectionDurationMillis()) return false;
            if (this.getAppDurationMillis() != other.getAppDurationMillis()) return false;
            if (this.getDeactivationTimeMillis() != other.getDeactivationTimeMillis()) return false;
            if (this.isScreenPortrait() != other.isScreenPortrait()) return false;
            if (this.getOrientationDurationMillis() != other.getOrientationDurationMillis())
                return false;
            return true;
        }

        public boolean isScreenPortrait() {
            return this.screenPortrait;
        }

        public long getOrientationDurationMillis() {
            return this.orientationDurationMillis;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $sectionName = this.getSectionName();
            result = result * PRIME + ($sectionName == null ? 0 : $sectionName.hashCode());
            final long $sectionDurationMillis = this.getSectionDurationMillis();
            result = result * PRIME + (int) ($sectionDurationMillis >>> 32 ^ $sectionDurationMillis);
            final long $appDurationMillis = this.getAppDurationMillis();
            result = result * PRIME + (int) ($appDurationMillis >>> 32 ^ $appDurationMillis);
            final long $deactivationTimeMillis = this.getDeactivationTimeMillis();
            result = result * PRIME + (int) ($deactivationTimeMillis >>> 32 ^ $deactivationTimeMillis);
            result = result * PRIME + (this.isScreenPortrait() ? 79 : 97);
            final long $orientationDurationMillis = this.getOrientationDurationMillis();
            result = result * PRIME + (int) ($orientationDurationMillis >>> 32 ^ $orientationDurationMillis);
            return result;
        }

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
