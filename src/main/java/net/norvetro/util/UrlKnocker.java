/*
 * Sends requests to a list of URLs on a new background thread and ignores the content. Each
 * non-empty URL is opened through UrlDownloader.openStream, and the stream is closed at once.
 * Failures are logged and skipped, so one bad URL doesn't stop the rest.
 */
package net.norvetro.util;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

/**
 * Knocks list of urls
 */
public class UrlKnocker {
    /**
     * Knocks urls asynchronously.
     *
     * @param urls urls to knock
     */
    public static void knockAsync(@NonNull final Iterable<String> urls) {
        if(urls == null) {
            throw new NullPointerException("urls");
        }

        // knockAsync returns at once. The iterable is read later on this thread, so changes made
        // to it in the meantime affect which URLs are requested.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UrlKnocker.knockAll(urls);
            }
        }).start();
    }

    /**
     * Knocks an url.
     * @param url url
     * @throws IOException
     */
    private static void knock(@NonNull String url) throws IOException {
        if(url == null) {
            throw new NullPointerException("url");
        }

        // For HTTP this sends the GET and throws on any status other than 200; for a file it only
        // checks that the file opens.
        InputStream stream = UrlDownloader.openStream(url);
        if(stream != null) {
            stream.close();
        }
    }

    /**
     * Knocks all urls
     * @param urls urls
     */
    private static void knockAll(@NonNull Iterable<String> urls) {
        if(urls == null) {
            throw new NullPointerException("urls");
        }

        for(String url : urls) {
            // Null and empty entries are skipped without logging.
            if(!TextUtils.isEmpty(url)) {
                try {
                    knock(url);
                } catch(Exception ex) {
                    Logger.logException("APRICOT-Knocker", "Couldn't knock '"+url+"'", ex);
                    // Skip
                }
            }
        }
    }
}
