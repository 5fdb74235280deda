/*
 * Overrides ContentPreLoader's writers so they read bundled test resources, using each content's
 * data URL as the resource file name. HTML content is a tar archive: it is extracted into the
 * destination, and the destination is then flattened so its single top-level entry takes its
 * place. Image content is copied byte for byte into the destination file. Both writers close the
 * source stream in a finally block.
 */
package net.norvetro.testing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.NonNull;

import net.norvetro.data.contents.ContentHtml;
import net.norvetro.data.contents.ContentImage;
import net.norvetro.storage.ContentPreLoader;
import net.norvetro.util.FileUtils;
import net.norvetro.util.TarExtractor;

/**
 * Does the same job as ContentPreLoader, but data is loaded from test resources.
 */
public class FileContentStorage extends ContentPreLoader {
    @Override
    protected void writeHtmlContent(@NonNull ContentHtml content, @NonNull File dest) throws IOException {
        if(content == null) {
            throw new NullPointerException("content");
        }
        if(dest == null) {
            throw new NullPointerException("dest");
        }

        // Starts as null so the finally block can tell whether the resource was ever opened.
        InputStream contentStream = null;
        try {
            // Get stream
            contentStream = TestResourceLoader.openTestResource(content.getDataUrl());
            // Extract
            TarExtractor extractor = new TarExtractor();
            extractor.extract(contentStream, dest);

            // Flatten
            if(!FileUtils.flattenDirectory(dest)) {
                throw new IOException("Couldn't move extracted data");
            }
        } finally {
            // Close source
            if(contentStream != null) {
                contentStream.close();
            }
        }
    }

    @Override
    protected void writeImageContent(@NonNull ContentImage content, @NonNull File dest) throws IOException {
        if(content == null) {
            throw new NullPointerException("content");
        }
        if(dest == null) {
            throw new NullPointerException("dest");
        }

        InputStream contentStream = null;
        try {
            // Get stream
            contentStream = TestResourceLoader.openTestResource(content.getDataUrl());

            // Copy
            OutputStream oStream = null;
            try {
                oStream = new FileOutputStream(dest);
                // Copies in 2048-byte chunks, writing only the r bytes each read filled, until
                // read returns -1; an empty resource gives an empty file.
                byte[] buf = new byte[2048];
                int r;
                while((r=contentStream.read(buf)) != -1) {
                    oStream.write(buf, 0, r);
                }
                oStream.flush();
            } finally {
                // The output is closed in its own finally, before the source, so a failed write
                // still releases the file.
                if(oStream != null) {
                    oStream.close();
                }
            }
        } finally {
            // Close source
            if(contentStream != null) {
                contentStream.close();
            }
        }
    }
}
