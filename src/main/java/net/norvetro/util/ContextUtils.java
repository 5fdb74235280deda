package net.norvetro.util;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;

import lombok.NonNull;

/**
 * Context utils
 */
public class ContextUtils {
    /**
     * Check is portrait
     * @param context context
     * @return true, if is portrait
     */
    public static boolean isPortrait(@NonNull Context context) {
        if(context == null) {
            throw new NullPointerException("context");
        }

        // Uses the reported orientation rather than screen size, so square or undefined
        // orientations return false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Get app directory
     * @param context context
     * @return app directory
     */
    @NonNull
    public static File getAppDirectory(@NonNull Context context) {
        if(context == null) {
            throw new NullPointerException("context");
        }

        // Only builds the path; the directory is not created here.
        return new File(context.getFilesDir(), "_apricot");
    }
}
