/*
 * Keeps one ordered list of ManagedRunner entries, each wrapping an AdRunner with a show budget
 * and a flag for an impression since the last clear. updateAds reconciles that list with a fresh
 * ad list: it drops stale entries, or defers those still running or paused, prepends new ads, then
 * restores every budget. Runner events pass through runnerListener, which reorders entries and
 * counts impressions before forwarding them to the outer listener. The section queries filter this
 * same list by AdRules and by exhaustion, so list order decides which runner a caller meets first.
 */
package net.norvetro.ad_showing;

import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lombok.NonNull;

import net.norvetro.core.ContentPreLoader;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AppSection;
import net.norvetro.util.TransformingIterable;

/**
 * Public api for all needed operations with advertisements that can be run in app.
 */
public class AdRunnerManager implements Iterable {
    /**
     * Order carries meaning: new ads are inserted at the front, and a displayed entry moves to the
     * back, so front entries are the ones not displayed most recently.
     */
    private final List runs = new LinkedList();
    private final @NonNull AdRunner.AdRunnerListener listener;
    private final @NonNull ContentPreLoader preLoader;

    public AdRunnerManager(@NonNull AdRunner.AdRunnerListener listener, @NonNull ContentPreLoader contentPreLoader) {
        this.listener = listener;
        preLoader = contentPreLoader;
    }

    @NonNull
    private ManagedRunner createEntry(@NonNull Advertisement ad) {
        // Runners report to runnerListener rather than to the outer listener, so the manager can
        // update list order and counters before each event is forwarded.
        return new ManagedRunner(new AdRunner(ad, preLoader, runnerListener));
    }

    private boolean containsAd(@NonNull String adId) {
        return findEntry(adId) != null;
    }

    @Nullable
    private ManagedRunner findEntry(@NonNull String adId) {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ManagedRunner item = (ManagedRunner) it.next();
            // an entry kept only until its run ends no longer stands for the ad: its update comes in beside it
            if (adId.equals(item.getAd().getId()) && !item.isPendingUpdate()) {
                return item;
            }
        }

        return null;
    }

    private void refreshEntries() {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ((ManagedRunner) it.next()).resetImpressions();
        }
    }

    /**
     * An entry survives only if updatedAdList holds an equal ad under the same id, so an ad whose
     * id stayed the same but whose data changed is treated as missing too.
     */
    private void removeMissingAds(@NonNull List updatedAdList) {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ManagedRunner managedRunner = (ManagedRunner) it.next();
            Advertisement ad = managedRunner.getAd();
            if (!ad.equals(AdRules.findAdById(updatedAdList, ad.getId()))) {
                if (managedRunner.getRunner().isRunning() || managedRunner.getRunner().isPaused()) {
                    // must not delete running item
                    managedRunner.markPendingUpdate();
                } else {
                    // The entry leaves the list before stopExternally ends its runner.
                    it.remove();
                    managedRunner.getRunner().stopExternally();
                }
            }
        }
    }

    private void addNewAds(@NonNull List updatedAdList) {
        // Walking backwards and inserting at index 0 keeps new ads in their list order: for [A, B,
        // C], C is inserted first, then B before it, then A, giving [A, B, C, ...existing].
        for (ListIterator it = updatedAdList.listIterator(updatedAdList.size()); it.hasPrevious(); ) {
            Advertisement ad = (Advertisement) it.previous();
            // containsAd skips pending entries, so an updated ad gets a fresh entry beside its
            // old, still-running one.
            if (!containsAd(ad.getId())) {
                runs.add(0, createEntry(ad));
            }
        }
    }

    private final AdRunner.AdRunnerListener runnerListener = new AdRunner.AdRunnerListener() {
        @Override
        public void onAdLoaded(@NonNull AdRunner adRunner) {
            listener.onAdLoaded(adRunner);
        }

        @Override
        public void onUrlRequested(@NonNull AdRunner adRunner, @NonNull String url) {
            listener.onUrlRequested(adRunner, url);
        }

        @Override
        public void onFinished(@NonNull AdRunner adRunner, @NonNull AdRunner.FinishReason finishReason) {
            // getEntry throws IllegalStateException if the runner is not in the list; pending
            // entries are dropped here once their run ends, completing the deferral made in
            // removeMissingAds.
            ManagedRunner item = getEntry(adRunner);
            if (item.isPendingUpdate()) {
                runs.remove(item);
            }
            listener.onFinished(adRunner, finishReason);
        }

        @Override
        public void onExpandPrepared(@NonNull AdRunner adRunner) {
            listener.onExpandPrepared(adRunner);
        }

        @Override
        public void onDisplayed(@NonNull AdRunner adRunner) {
            // move to the end of the list
            ManagedRunner item = getEntry(adRunner);
            // Removing and re-appending moves the entry to the back, behind every ad not displayed
            // since.
            runs.remove(item);
            runs.add(item);

            item.recordImpression();

            listener.onDisplayed(adRunner);
        }

        @Override
        public void onExpandedDisplayed(@NonNull AdRunner adRunner) {
            listener.onExpandedDisplayed(adRunner);
        }
    };

    /**
     * Pending-update entries are counted as well, since only section membership is checked.
     */
    public int countAdsInSection(@NonNull AppSection section) {
        int result = 0;
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            if (AdRules.isAdRunnerInSection(((ManagedRunner) it.next()).getRunner(), section)) {
                result++;
            }
        }
        return result;
    }

    public ManagedRunner getEntry(@NonNull AdRunner adRunner) {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ManagedRunner item = (ManagedRunner) it.next();
            if (item.getRunner() == adRunner) {
                return item;
            }
        }

        // Runners are matched by identity, not by ad, so an entry with an equal ad does not match.
        throw new IllegalStateException("Not managed runner");
    }

    /**
     * Clears the recorded impression mark of all entries.
     */
    public void clearRequests() {
        // Only the per-round flag is cleared; impressionsLeft is kept, so an entry whose budget
        // reached zero stays exhausted until the next updateAds.
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ManagedRunner item = (ManagedRunner) it.next();
            item.clearImpressionRecorded();
        }
    }

    /**
     * Updates stored ads with new conditions/ads received.
     *
     * @param adList new ads list
     */
    public void updateAds(@NonNull List adList) {
        // Removal must come first: it marks replaced entries pending, which lets addNewAds add
        // fresh entries for their ids.
        removeMissingAds(adList);
        addNewAds(adList);
        // Every entry, old or new, gets its full budget back; an ad with max show count 3 shown 3
        // times becomes available again after any update.
        refreshEntries();
    }

    public Iterable adRunsInSection(@NonNull final AppSection section) {
        return new TransformingIterable(runs) {

            @Override
            protected boolean accepts(Object o) {
                return isInSection((ManagedRunner) o);
            }

            @Override
            protected Object transform(Object o) {
                return toRunner((ManagedRunner) o);
            }

            protected boolean isInSection(@Nullable ManagedRunner managedRunner) {
                return managedRunner != null
                    && AdRules.isAdRunnerInSection(managedRunner.getRunner(), section);
            }

            protected AdRunner toRunner(@Nullable ManagedRunner managedRunner) {
                return managedRunner == null
                        ? null
                        : managedRunner.getRunner();
            }
        };
    }

    /**
     * Same section filter as adRunsInSection, but entries that are exhausted are left out.
     */
    public Iterable availableRunsInSection(@NonNull final AppSection section) {
        return new TransformingIterable(runs) {

            @Override
            protected boolean accepts(Object o) {
                return isAvailableInSection((ManagedRunner) o);
            }

            @Override
            protected Object transform(Object o) {
                return toRunner((ManagedRunner) o);
            }

            protected boolean isAvailableInSection(@Nullable ManagedRunner managedRunner) {
                return managedRunner != null
                    && AdRules.isAdRunnerInSection(managedRunner.getRunner(), section)
                    && !managedRunner.isExhausted();
            }

            protected AdRunner toRunner(@Nullable ManagedRunner managedRunner) {
                return managedRunner == null
                        ? null
                        : managedRunner.getRunner();
            }
        };
    }

    @Override
    public Iterator iterator() {
        return runs.iterator();
    }

    /**
     * Returns true when every entry in the section has had an impression recorded since the last
     * clear or reset, and also when the section has no entries.
     */
    public boolean isSectionEmpty(@NonNull AppSection section) {
        for (Iterator it = runs.iterator(); it.hasNext(); ) {
            ManagedRunner container = (ManagedRunner) it.next();
            if (AdRules.isAdRunnerInSection(container.getRunner(), section)
                && !container.impressionRecorded)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * List entry pairing a runner with its remaining show budget, the flag that defers its
     * removal, and the per-round impression mark.
     */
    public static class ManagedRunner {
        private @NonNull final AdRunner runner;
        private int impressionsLeft;
        private boolean pendingUpdate = false;
        private boolean impressionRecorded = false;

        private ManagedRunner(@NonNull AdRunner adRunner) {
            this.runner = adRunner;
            // A max show count of zero or less makes the entry exhausted from the start.
            impressionsLeft = this.runner.getAd().getMaxShowCount();
        }

        private void markPendingUpdate() {
            pendingUpdate = true;
        }

        private void resetImpressions() {
            impressionRecorded = false;
            impressionsLeft = runner.getAd().getMaxShowCount();
        }

        private void clearImpressionRecorded() {
            impressionRecorded = false;
        }

        private void recordImpression() {
            // The counter is decremented without a floor; isExhausted compares with <= 0, so going
            // below zero is harmless.
            --impressionsLeft;
            impressionRecorded = true;
        }

        public @NonNull AdRunner getRunner() {
            return runner;
        }

        public @NonNull Advertisement getAd() {
            return runner.getAd();
        }

        public boolean isPendingUpdate() {
            return pendingUpdate;
        }

        /**
         * With max show count 2, one display leaves 1 left but sets impressionRecorded, so the
         * entry is exhausted until clearRequests; a second display leaves 0, exhausted until
         * updateAds.
         */
        public boolean isExhausted() {
            return impressionRecorded || impressionsLeft <= 0;
        }
    }
}
