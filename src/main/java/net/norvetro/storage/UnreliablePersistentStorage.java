/*
 * Stores strings and string lists in the app directory, as one file per key inside a "storage"
 * subdirectory. The key is URL-encoded to form the file name, and each value is URL-encoded onto
 * its own line, so values containing line breaks survive the round trip. Missing files and read
 * failures give an empty list, and write failures are only logged, so a put can be lost without
 * the caller noticing. getString returns the first line of the stored list.
 */
package net.norvetro.storage;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.NonNull;

import net.norvetro.core.PersistentStorage;
import net.norvetro.util.ContextUtils;
import net.norvetro.util.Logger;

public class UnreliablePersistentStorage implements PersistentStorage {

    /**
     * Holds the app base directory; the "storage" subdirectory is resolved and created on each
     * access.
     */
    @NonNull
    private final File storageDir;

    public UnreliablePersistentStorage(@NonNull Context ctx) {
        if (ctx == null) { throw new NullPointerException("context"); }
        this.storageDir = ContextUtils.getAppDirectory(ctx);
    }

    @Override
    public void putString(@NonNull String key, @NonNull String val) {
        if (key == null) { throw new NullPointerException("key"); }
        if (val == null) { throw new NullPointerException("val"); }

        File keyFile = keyFile(key);
        try {
            // Wraps the value in a one-element list, so putString and putCollection share one file
            // format and getString reads the value back as the first line.
            writeLines(keyFile, Arrays.asList(val));
        }
        catch (IOException e) {
            Logger.logException("APRICOT-UnreliablePersistentStorage", "Couldn't write to file", e);
        }
    }

    @Override
    public void putCollection(@NonNull String key, @NonNull Collection<String> vals) {
        if (key == null) { throw new NullPointerException("key"); }
        if (vals == null) { throw new NullPointerException("vals"); }

        File keyFile = keyFile(key);
        try {
            // An empty collection writes an empty file, which getList then reports as an empty
            // list, the same as a missing key.
            writeLines(keyFile, vals);
        }
        catch (IOException e) {
            Logger.logException("APRICOT-UnreliablePersistentStorage", "Couldn't write to file", e);
        }
    }

    @NonNull
    @Override
    public List<String> getList(@NonNull String key) {
        if (key == null) { throw new NullPointerException("key"); }

        List<String> out = null;
        File keyFile = keyFile(key);

        // A missing key gives an empty list, never null.
        if (!keyFile.exists()) {
            out = new ArrayList<String>();
        }
        else {
            try {
                out = readLines(keyFile);
            }
            catch (Exception ex) {
                Logger.logException("APRICOT-UnreliablePersistentStorage", "Couldn't read file '" + keyFile + "'", ex);
                out = new ArrayList<String>();
            }
        }

        return out;
    }

    @Nullable
    @Override
    public String getString(@NonNull String key) {
        if (key == null) { throw new NullPointerException("key"); }
        String out = null;

        // Takes the first element, or returns null when the list is empty.
        for (String s : getList(key)) {
            out = s;
            break;
        }

        return out;
    }

    @NonNull
    private List<String> readLines(@NonNull File f) throws IOException {
        if (f == null) { throw new NullPointerException("file"); }

        List<String> out = new ArrayList<String>();

        // URL-encoded lines are pure ASCII, so the reader's default charset reads them back
        // unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Reverses the encoding done in writeLines, so "a b\nc", stored as "a+b%0Ac",
                // reads back exactly.
                out.add(decodeKey(line));
            }
        }
        finally {
            in.close();
        }

        return out;
    }

    private void writeLines(@NonNull File file, @NonNull Iterable<String> vals) throws IOException {
        if (file == null) { throw new NullPointerException("file"); }
        if (vals == null) { throw new NullPointerException("vals"); }

        // FileOutputStream truncates the file, so each put replaces the key's previous contents
        // entirely.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
        try {
            for (String v : vals) {
                // values are decoded when read back, so they are stored encoded
                bw.write(encodeKey(v));
                bw.newLine();
            }
        }
        finally {
            bw.close();
        }
    }

    @NonNull
    private File keyFile(@NonNull String key) {
        if (key == null) { throw new NullPointerException("key"); }

        // URL encoding keeps a "/" in the key from creating a subdirectory: the key "user/id"
        // becomes the file name "user%2Fid".
        return new File(getStorageDir(), encodeKey(key));
    }

    @NonNull
    private String encodeKey(@NonNull String s) {
        if (s == null) { throw new NullPointerException("s"); }
        String out = null;

        try {
            // UTF-8 must be supported on every Java platform, so the catch only turns the checked
            // exception into an unchecked one.
            out = URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return out;
    }

    @NonNull
    private String decodeKey(@NonNull String s) {
        if (s == null) { throw new NullPointerException("s"); }
        String out = null;

        try {
            // The decoder also turns "+" back into a space, matching how URLEncoder writes spaces.
            out = URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return out;
    }

    @NonNull
    private File getStorageDir() {
        File out = new File(storageDir, "storage");
        // Created on demand; throws IllegalStateException if the directory cannot be created.
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IllegalStateException("Cannot use Apricot storage directory");
        }

        return out;
    }

    @Override
    public void remove(@NonNull String key) {
        if (key == null) { throw new NullPointerException("key"); }

        File keyFile = keyFile(key);
        // Removing an absent key does nothing, and a failed delete is logged rather than thrown.
        if (keyFile.exists()) {
            if (!keyFile.delete()) {
                Logger.error("APRICOT-UnreliablePersistentStorage", "Couldn't delete file '" + keyFile + "'");
            }
        }
    }

}
