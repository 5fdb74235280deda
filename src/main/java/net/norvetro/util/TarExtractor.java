/*
 * Unpacks a gzip-compressed tar stream into a directory, creating that directory if needed. Each
 * entry's canonical path must stay inside the directory or extraction stops with IOException;
 * directory entries are created and file entries are copied through a 2048-byte buffer. The result
 * is the first directory entry met, or null when the archive has none.
 */
package net.norvetro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class TarExtractor
{
  public File extract(InputStream input, File extractDir)
        throws IOException
  {
    if (!extractDir.isDirectory() && !extractDir.mkdirs()) {
      throw new IOException("Directory does not exist and couldn't be created");
    }

    TarInputStream tarIn = new TarInputStream(new GZIPInputStream(new BufferedInputStream(input)));
    TarEntry entry;
    File entryDir = null;
    File outFile;
    BufferedOutputStream outStream;
    int n;
    byte buffer[] = new byte[2048];

    while (null != (entry = tarIn.getNextEntry()))
    {
      outFile = new File(extractDir, entry.getName());
      // Checked before anything is created, so an entry whose name resolves outside extractDir is
      // refused before it is written.
      if (!isInside(extractDir, outFile)) {
        throw new IOException("Entry is outside of the target directory: " + entry.getName());
      }
      if (entry.isDirectory()) {
        if (entryDir == null) {
          entryDir = outFile;
        }

        if (!outFile.isDirectory() && !outFile.mkdirs()) {
          throw new RuntimeException("Directory couldn't be extracted");
        }
      } else {
        outStream = new BufferedOutputStream(new FileOutputStream(outFile));

        try {
          while ((n = tarIn.read(buffer)) != -1) {
            outStream.write(buffer, 0, n);
          }

          outStream.flush();
        } finally {
          outStream.close();
        }
      }
    }

    tarIn.close();

    return entryDir;
  }

  private static boolean isInside(File dir, File file)
        throws IOException
  {
    final String dirPath = dir.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    // The trailing separator keeps a sibling sharing the prefix from passing: with dir /out,
    // /out2/x fails while /out/x passes.
    final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }
}
