/*
 * Ad loader service whose methods do nothing; since start and stop keep no state, isRunning
 * reports false even after start.
 */
package net.norvetro.dummy;

import android.content.Context;
import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.core.AdLoader;
import net.norvetro.core.AdLoaderService;

public class DummyAppListener implements AdLoaderService {

    @Override
    public void load() {

    }

    @Override
    public void start(@NonNull Context context) {

    }

    /**
     * The listener is discarded, so it is never called back.
     */
    @Override
    public void setListener(@Nullable AdLoader.AdLoaderListener listener) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

}
