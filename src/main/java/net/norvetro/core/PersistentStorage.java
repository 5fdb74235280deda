/*
 * Key-value store for strings and string collections. EngineImpl uses only putString, getString
 * and remove, and getString may return null.
 */
package net.norvetro.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;

public interface PersistentStorage {
    void putString(@NonNull String key, @NonNull String value);
    void putCollection(@NonNull String key, @NonNull Collection<String> values);
    @NonNull
    List getList(@NonNull String key);
    @Nullable
    String getString(@NonNull String key);
    void remove(@NonNull String key);
}
