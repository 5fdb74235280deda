/*
 * Supplies ContentPreLoader's two writers by fetching each content's data URL. Images are saved
 * straight into the destination file. HTML arrives as a tar stream that is extracted into the
 * destination and then flattened. Any failure surfaces as an IOException, which the base class
 * counts as a failed download and retries on a later tick.
 */
package net.norvetro.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

import net.norvetro.data.contents.ContentHtml;
import net.norvetro.data.contents.ContentImage;
import net.norvetro.util.FileUtils;
import net.norvetro.util.TarExtractor;
import net.norvetro.util.UrlDownloader;

public class FileContentPreLoader extends ContentPreLoader {
    @Override
    protected void writeHtmlContent(@NonNull ContentHtml content, @NonNull File dest) throws IOException {
        if (content == null) { throw new NullPointerException("content"); }
        if (dest == null) { throw new NullPointerException("dest"); }

        // The stream is closed in finally, even when extraction or flattening throws.
        InputStream in = UrlDownloader.openStream(content.getDataUrl());
        try {
            TarExtractor extractor = new TarExtractor();
            extractor.extract(in, dest);

            // A false result becomes an IOException, so the part entry is not renamed and the
            // content is retried.
            if (!FileUtils.flattenDirectory(dest)) {
                throw new IOException("Couldn't move extracted data");
            }
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void writeImageContent(@NonNull ContentImage content, @NonNull File dest) throws IOException {
        if (content == null) { throw new NullPointerException("content"); }
        if (dest == null) { throw new NullPointerException("dest"); }

        // Writes directly to dest, the ".part" file that the base class renames afterwards.
        UrlDownloader.download(content.getDataUrl(), dest);
    }
}
