/*
 * Counts named triggers, each keyed by string and stored with the time it first fired, and for
 * each ad placement remembers the count at which an ad there was last recorded. reset seeds
 * app_start and section_enter. pause stamps the wall clock, and a later onSectionResume or
 * onSectionRestart shifts stored times forward by the paused span. A restart drops every trigger
 * except app_start, then records section_leave and section_enter.
 */
package net.norvetro.ad_showing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import net.norvetro.data.Advertisement;
import net.norvetro.data.Place;
import net.norvetro.util.Logger;

public class FiredTriggerRegistry implements Iterable<FiredTriggerRegistry.Trigger> {
    private static final String LOG_TAG = "APRICOT_FiredTriggerRegistry";

    private final Map<String, Trigger> triggers = new HashMap<>();
    /**
     * Wall-clock millis when pause was called, or -1 when not paused; resume treats any value not
     * above zero as no pause.
     */
    private long pauseTime = -1;

    /**
     * A first firing stores count 1 with the given time; repeats only raise the count and keep the
     * first time, and the log reads the raised count from the same object.
     */
    private void recordTrigger(@NonNull String triggerKey, long timeMillis) {
        final Trigger trigger = this.triggers.get(triggerKey);
        if (trigger == null) {
            this.triggers.put(triggerKey, new Trigger(triggerKey, 1, timeMillis));
        } else {
            trigger.count++;
        }
        Logger.debug(LOG_TAG, "TRIGGER: " + triggerKey + " #" + (trigger != null ? trigger.count : 1));
    }

    private void resume() {
        // shift every trigger's time forward by the length of the pause
        if (this.pauseTime > 0) {
            // Example: paused at 10,000 and resumed at 13,500 adds 3,500 to every stored time.
            final long pauseMillis = System.currentTimeMillis() - this.pauseTime;
            for (final Trigger trigger : this) {
                trigger.elapsedMillis += pauseMillis;
            }
        }
        this.pauseTime = -1;
    }

    public void reset() {
        final long timeMillis = System.currentTimeMillis();
        this.triggers.clear();
        recordTrigger("app_start", timeMillis);
        recordTrigger("section_enter", timeMillis);
        this.pauseTime = -1;
    }

    public void trigger(@NonNull String triggerKey, long timeMillis) {
        recordTrigger(triggerKey, timeMillis);
    }

    public void onSectionRestart() {
        final Trigger appStart = this.triggers.get("app_start");
        if (appStart == null) {
            reset();
            return;
        }

        final long timeMillis = System.currentTimeMillis();
        this.triggers.clear();
        // app_start is put back before resume so it is the only time shifted, while section_leave
        // and section_enter get the current time unshifted.
        this.triggers.put(appStart.getKey(), appStart);
        resume();
        recordTrigger("section_leave", timeMillis);
        recordTrigger("section_enter", timeMillis);
    }

    public void onSectionResume() {
        // Without section_enter a full restart is done, and that in turn falls back to reset when
        // app_start is missing too.
        if (this.triggers.get("section_enter") == null) {
            onSectionRestart();
            return;
        }

        resume();
    }

    public void pause() {
        this.pauseTime = System.currentTimeMillis();
    }

    @Override
    public Iterator<Trigger> iterator() {
        return this.triggers.values().iterator();
    }

    @EqualsAndHashCode(of = "key")
    public static class Trigger {
        @Getter
        @NonNull
        private final String key;
        /**
         * Maps placement to this trigger's count at the moment an ad there was last seen or shown;
         * both mark methods overwrite the same entry.
         */
        private final Map<Place, Integer> adCounts = new HashMap<>();
        @Getter
        private int count;
        @Getter
        private long elapsedMillis;

        private Trigger(@NonNull String triggerKey, int count, long elapsedMillis) {
            this.key = triggerKey;
            this.count = count;
            this.elapsedMillis = elapsedMillis;
        }

        public void markAdSeen(@NonNull Advertisement ad) {
            this.adCounts.put(ad.getPlacement(), this.count);
        }

        public void recordAdShown(@NonNull Advertisement ad) {
            this.adCounts.put(ad.getPlacement(), this.count);
        }

        /**
         * Gives the firings since an ad of this placement was last recorded, never negative, or
         * the whole count when nothing is recorded. Example: count 7 with a record at 4 gives 3.
         */
        public int countSince(@NonNull Place place) {
            final Integer since = this.adCounts.get(place);
            return since == null ? this.count : Math.max(this.count - since, 0);
        }
    }
}
