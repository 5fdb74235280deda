/*
 * Content preloader that accepts every call but keeps no listeners and loads nothing, so no ad
 * ever becomes displayable through it.
 */
package net.norvetro.dummy;

import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.core.ContentPreLoader;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementWithDisplayableContent;

public class DummyAdLoader implements ContentPreLoader {

    @Override
    public void addListener(@NonNull ContentListener listener) {

    }

    @Override
    public void removeListener(@NonNull ContentListener listener) {

    }

    @Override
    public void requestLoad(@NonNull Advertisement ad) {

    }

    @Override
    @Nullable
    public AdvertisementWithDisplayableContent getDisplayableAd(@NonNull Advertisement ad) {
        // Always null, which @Nullable permits; callers must treat every ad as not loaded.
        return null;
    }

    @Override
    public void reset() {
        
    }
}
