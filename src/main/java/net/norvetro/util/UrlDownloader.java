/*
 * Opens data behind a URL or file path as a stream and copies it into files. openStream sends an
 * HTTP GET through Apache's DefaultHttpClient when the URI has a scheme other than file. Otherwise
 * it opens the URI's path as a local file. download copies that stream into a destination file and
 * closes both ends.
 */
package net.norvetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import lombok.NonNull;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the url.
 */
public class UrlDownloader {
    /**
     * Open stream
     * @param urlOrPath url
     * @return stream
     */
    @NonNull
    public static InputStream openStream(@NonNull String urlOrPath) throws IOException {
        if(urlOrPath == null) {
            throw new NullPointerException("urlOrPath");
        }

        // Open stream
        //  Parse URL
        URI uri = URI.create(urlOrPath);

        // Get data
        InputStream stream;
        if(uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            // Request
            //  Init
            DefaultHttpClient dc = new DefaultHttpClient();
            HttpGet getter = new HttpGet(uri);
            //  Send
            HttpResponse response = dc.execute(getter);
            // Process
            if(response.getStatusLine().getStatusCode() != 200) {
                // Only status 200 counts as success. Any other status, even 204, shuts the client
                // down and throws an IOException that names the status.
                dc.getConnectionManager().shutdown();
                throw new IOException("Error loading data: server returned status '"+response.getStatusLine().getStatusCode()+"'");
            }
            stream = response.getEntity().getContent();
        } else {
            stream = new FileInputStream(new File(uri.getPath()));
        }
        return stream;
    }

    /**
     * Downloads url to file.
     * @param url url
     * @param dest dest file
     */
    public static void download(@NonNull String url, @NonNull File dest) throws IOException {
        if(url == null) {
            throw new NullPointerException("url");
        }
        if(dest == null) {
            throw new NullPointerException("dest");
        }

        // Copy
        InputStream iStream = openStream(url);
        try {
            // Opening the destination creates or truncates it; if that throws, the outer finally
            // still closes the source.
            OutputStream oStream = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[2048];
                int r;
                // Copies in 2048-byte chunks, writing only the r bytes each read filled, until
                // read returns -1.
                while((r=iStream.read(buf))!=-1) {
                    oStream.write(buf, 0, r);
                }
                oStream.flush();
            } finally {
                if(oStream != null) {
                    oStream.close();
                }
            }
        } finally {
            if(iStream != null) {
                iStream.close();
            }
        }
    }
}
