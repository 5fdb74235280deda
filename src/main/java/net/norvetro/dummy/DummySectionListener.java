/*
 * Ad showing controller whose lifecycle, event and update methods all do nothing, and whose
 * canShow refuses every place. Since start, switchSection and resume keep no section or context,
 * later calls behave the same whatever came before.
 */
package net.norvetro.dummy;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import lombok.NonNull;

import net.norvetro.core.AdShowingController;
import net.norvetro.core.PlaceRegistry;
import net.norvetro.data.AppSection;
import net.norvetro.data.KeyedTrigger;

public class DummySectionListener implements AdShowingController {

    @Override
    public void switchSection(@NonNull Context context, @NonNull AppSection section) {

    }

    @Override
    public void resume(@NonNull Context context, @NonNull AppSection section) {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public void release() {

    }

    /**
     * Returns false for every name, null included.
     */
    @Override
    public boolean canShow(@Nullable final String placeName) {
        return false;
    }

    @Override
    public void handleControlEvent(@NonNull KeyedTrigger evt) {

    }

    @Override
    public void showPlace(@NonNull PlaceRegistry.Place managedRealPlace) {

    }

    @Override
    public void start(@NonNull Context context, @NonNull AppSection section) {

    }

    @Override
    public void onSystemStateChanged() {

    }

    /**
     * The raw List is ignored, so its elements are never read or checked.
     */
    @Override
    public void updateAds(@NonNull List updatedAdList) {

    }

    @Override
    public void refresh() {

    }
}
