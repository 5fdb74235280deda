package net.norvetro.util;

import java.io.File;
import java.util.Random;

import lombok.NonNull;

/**
 * File utils.
 */
public class FileUtils {
    /**
     * Delete file or directory recursively
     * @param f file
     * @return success
     */
    public static boolean deleteRecursively(@NonNull File f) {
        if(f == null) {
            throw new NullPointerException("f");
        }

        boolean ok = true;
        if(f.isDirectory()) {
            File[] children = f.listFiles();
            for(File child : children) {
                // The recursion is placed before "&& ok" so remaining siblings are still deleted
                // after one failure.
                ok = deleteRecursively(child) && ok;
            }
        }

        // The directory is deleted last, after its children, because a non-empty directory cannot
        // be deleted.
        ok = f.delete() && ok;
        return ok;
    }

    /**
     * Flattens some directory, if it contains only one entry: the directory is replaced by that entry.
     *
     * @param dir directory
     * @return success
     */
    public static boolean flattenDirectory(@NonNull File dir) {
        if(dir == null) {
            throw new NullPointerException("dir");
        }

        boolean ok = false;
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Only a directory with exactly one entry is flattened; anything else returns false.
            if(files.length == 1) {
                // Move single entry
                File child = files[0];
                // The child is first moved to a random sibling name in the parent, so that dir can
                // be deleted and its name reused.
                File tempName = new File(dir.getParentFile(), new Random().nextLong()+"");
                if(child.renameTo(tempName)) {
                    if(!dir.delete()) {
                        if(!tempName.renameTo(child)) {
                            // Attention : we couldn't delete target, and couldn't return old name
                        }
                    } else {
                        // For example, dir/x/... becomes dir/..., holding what x held.
                        ok = tempName.renameTo(dir);
                    }
                }
            }
        }
        return ok;
    }
}
