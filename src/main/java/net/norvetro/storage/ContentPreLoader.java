/*
 * Downloads ad banner contents (images and HTML bundles) in the background into an app directory
 * and builds displayable ads from the files already on disk. requestLoad records each content as
 * known, queues the uncached ones under the lock and asks for an immediate tick. onTick then runs
 * on the runner's thread and drains the queue. Each download goes to a ".part" entry through a
 * subclass writer and is then renamed to its final name. A successful rename posts a message to a
 * main-looper handler, which notifies the listeners on the main thread. start must run before any
 * method that touches the content directory, because it sets the base directory.
 */
package net.norvetro.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.NonNull;

import net.norvetro.core.ContentPreLoader.ContentListener;
import net.norvetro.core.ContentPreLoaderService;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AdvertisementBanner;
import net.norvetro.data.AdvertisementWithDisplayableContent;
import net.norvetro.data.Content;
import net.norvetro.data.ContentType;
import net.norvetro.data.DisplayableContent;
import net.norvetro.data.contents.ContentHtml;
import net.norvetro.data.contents.ContentImage;
import net.norvetro.data.displayable_contents.DisplayableContentHtml;
import net.norvetro.data.displayable_contents.DisplayableContentImage;
import net.norvetro.util.BackgroundTaskRunner;
import net.norvetro.util.ContextUtils;
import net.norvetro.util.DigestUtil;
import net.norvetro.util.FileUtils;

/**
 * The actual writing of downloaded content is done by subclasses, see {@link FileContentPreLoader}
 */
public abstract class ContentPreLoader extends BackgroundTaskRunner implements ContentPreLoaderService {

    /**
     * Guards pendingQueue and the knownContents additions made in requestLoad, because requestLoad
     * callers and the runner thread's polls and re-enqueues reach the queue from different
     * threads.
     */
    private final Object lock = new Object();

    @Nullable
    private File baseDir = null; // stays null until start() is called

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed from any thread while
     * notifyListeners iterates on the main thread; adding the same listener twice keeps one entry.
     */
    private final Set<ContentListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<ContentListener, Boolean>());

    /**
     * Holds every content ever passed to requestLoad, with duplicates merged by Content's equals
     * and hashCode; reset uses it to pick which cache entries to delete.
     */
    private final Set<Content> knownContents = new HashSet<Content>();

    /**
     * FIFO of contents waiting for download; the same content can appear more than once if it is
     * requested again before its file exists.
     */
    private final Queue<Content> pendingQueue = new LinkedList<Content>();

    private static final int MSG_CONTENT_CHANGED = 1;

    /**
     * Only MSG_CONTENT_CHANGED is handled, with msg.obj being the downloaded Content; returning
     * false for other codes lets Handler fall back to its own handleMessage.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean isHandled = false;
            if (msg.what == MSG_CONTENT_CHANGED) {
                final Content content = (Content)msg.obj;
                notifyListeners(content);
                isHandled = true;
            }

            return isHandled;
        }
    };

    /**
     * Bound to the main looper, so listener callbacks always arrive on the UI thread even though
     * downloads run on the runner thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), callback);

    /**
     * Removes the cached files of all known contents
     */
    @Override
    public void reset() {
        // Cache entries are named by the MD5 of the data URL, so the names of known contents
        // identify their final files or directories; ".part" names never match this set.
        final Set<String> knownNames = new HashSet<String>();
        for (Content content : knownContents) {
            knownNames.add(DigestUtil.md5(content.getDataUrl()));
        }

        // Throws IllegalStateException if start has not been called yet.
        final File[] files = getContentDirectory().listFiles();
        for (File f : files) {
            if (knownNames.contains(f.getName())) {
                FileUtils.deleteRecursively(f);
            }
        }
    }

    @Override
    public void start(@NonNull Context ctx) {
        if (ctx == null) { throw new NullPointerException("context"); }

        // Set before the runner starts, so the first tick's downloads can already resolve the
        // content directory.
        baseDir = ContextUtils.getAppDirectory(ctx);
        super.startRunner();
    }

    @Override
    public void addListener(@NonNull ContentListener listener) {
        if (listener == null) { throw new NullPointerException("listener"); }

        listeners.add(listener);
    }

    @Override
    public void stop() {
        super.stopRunner();
    }

    @Override
    public void removeListener(@NonNull ContentListener listener) {
        if (listener == null) { throw new NullPointerException("listener"); }

        listeners.remove(listener);
    }

    /**
     * Returns <code>null</code> if specified <code>ad</code> contains not locally cached content.
     */
    @Nullable
    @Override
    public AdvertisementWithDisplayableContent getDisplayableAd(@NonNull Advertisement ad) {
        if (ad == null) { throw new NullPointerException("ad"); }

        AdvertisementWithDisplayableContent out = null;

        final AdvertisementBanner mainBanner = ad.getBanner();
        final AdvertisementBanner expandedBanner = ad.getBannerExpanded();

        final DisplayableContent mainPortrait;
        final DisplayableContent mainLandscape;
        final DisplayableContent expPortrait;
        final DisplayableContent expLandscape;

        // Each of the four slots is filled only for a non-external banner that has content for
        // that orientation. If any required file is missing, the whole ad is null: with portrait
        // cached but landscape not, the method returns null at the landscape step. External
        // banners leave their slots null without any file check.
        if (!mainBanner.isExternal() && mainBanner.hasPortraitContent()) {
            mainPortrait = createDisplayable(mainBanner.getContentForPortraitScreen());
            if (mainPortrait == null) {
                return out;
            }
        }
        else {
            mainPortrait = null;
        }

        if (!mainBanner.isExternal() && mainBanner.hasLandscapeContent()) {
            mainLandscape = createDisplayable(mainBanner.getContentForLandscapeScreen());
            if (mainLandscape == null) {
                return out;
            }
        }
        else {
            mainLandscape = null;
        }

        // The expanded banner may be absent, which leaves both expanded slots null.
        if (expandedBanner != null && !expandedBanner.isExternal() && expandedBanner.hasPortraitContent()) {
            expPortrait = createDisplayable(expandedBanner.getContentForPortraitScreen());
            if (expPortrait == null) {
                return out;
            }
        }
        else {
            expPortrait = null;
        }

        if (expandedBanner != null && !expandedBanner.isExternal() && expandedBanner.hasLandscapeContent()) {
            expLandscape = createDisplayable(expandedBanner.getContentForLandscapeScreen());
            if (expLandscape == null) {
                return out;
            }
        }
        else {
            expLandscape = null;
        }

        // Reached only when every slot the ad needs has resolved to a cached file.
        out = new AdvertisementWithDisplayableContent(ad, mainPortrait, mainLandscape, expPortrait, expLandscape);

        return out;
    }

    /**
     * Queues the ad's contents that are not cached yet for download.
     */
    @Override
    public void requestLoad(@NonNull Advertisement ad) {
        synchronized (lock) {
            if (ad == null) { throw new NullPointerException("ad"); }

            for (Content content : getAdContents(ad)) {
                knownContents.add(content);

                // Only the final file counts as cached, so a content whose download is still in
                // progress is queued again; onTick checks the cache again before downloading it.
                if (!isCached(content)) {
                    pendingQueue.add(content);
                }
            }

            // The queue is drained right away instead of waiting for the periodic 30-second tick
            // that onTick schedules.
            scheduleTickNow();
        }
    }

    @Override
    public boolean isRunning() {
        return super.isRunnerActive();
    }

    @Override
    protected void onTick() {
        // contents that failed to download are queued again after this tick, to be retried on the next one
        List<Content> failed = new ArrayList<Content>();

        boolean isEnough = false;
        // Drains until the queue is empty or the runner stops; items not yet polled when it stops
        // stay queued.
        while (!isEnough && isRunning()) {
            Content what = pollContent();
            if (what != null) {
                // A duplicate queue entry whose first copy has already downloaded is skipped here.
                if (!isCached(what)) {
                    try {
                        downloadContent(what);
                    }
                    catch (Exception ex) {
                        // Every exception counts as a failure, including IOException from a writer
                        // and IllegalArgumentException for an unknown type. Re-queuing waits until
                        // after the loop, so a failing item is not polled again in the same drain
                        // and cannot keep the loop running.
                        failed.add(what);
                    }
                }
            }
            else {
                isEnough = true;
            }
        }

        for (Content content : failed) {
            enqueueContent(content);
        }

        // Schedules the next tick 30 * 1000 ms = 30 seconds later, when failed contents are
        // retried.
        scheduleTick(30 * 1000L);
    }

    private Content pollContent() {
        synchronized (lock) {
            return pendingQueue.poll();
        }
    }

    private void notifyListeners(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        for (ContentListener listener : listeners) {
            listener.onContentChanged(this, content);
        }
    }

    private void downloadContent(@NonNull Content what) throws IOException {
        if (what == null) { throw new NullPointerException("content"); }

        // We write the content into a temporary file, then rename it to the final destination when completed.

        // this is a temporary file we write to; deleting it first
        File dest = getPartFile(what);
        // Removes leftovers from an earlier interrupted attempt; a recursive delete is used
        // because an extracted HTML bundle is a directory.
        FileUtils.deleteRecursively(dest);

        if (what.getType() == ContentType.IMAGE) {
            writeImageContent((ContentImage)what, dest);
        }
        else if (what.getType() == ContentType.HTML) {
            writeHtmlContent((ContentHtml)what, dest);
        }
        else {
            throw new IllegalArgumentException("content");
        }

        // The rename makes the content visible to isCached and createDisplayable in one step.
        // Listeners are told only when the rename succeeds.
        if (dest.renameTo(getContentFile(what))) {
            handler.sendMessage(handler.obtainMessage(MSG_CONTENT_CHANGED, what));
        }
    }

    private void enqueueContent(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        synchronized (lock) {
            pendingQueue.offer(content);
        }
    }

    private File getPartFile(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        // Uses the final name plus ".part", so a half-written download never passes isCached.
        return new File(getContentDirectory(), DigestUtil.md5(content.getDataUrl()) + ".part");
    }

    /**
     * Must fill dest, which is later renamed to the final entry; for HTML, createDisplayable
     * expects that entry to be a directory with index.html at its top.
     */
    protected abstract void writeHtmlContent(@android.support.annotation.NonNull ContentHtml content, @android.support.annotation.NonNull File dest) throws IOException;

    protected abstract void writeImageContent(@android.support.annotation.NonNull ContentImage content, @android.support.annotation.NonNull File dest) throws IOException;

    @NonNull
    private List<Content> getAdContents(@NonNull Advertisement ad) {
        if (ad == null) { throw new NullPointerException("advertisement"); }

        // The capacity of 4 covers at most two orientations for each of two banners.
        List<Content> out = new ArrayList<Content>(4);

        if (!ad.getBanner().isExternal()) {
            addBannerContents(ad.getBanner(), out);
        }

        if (ad.hasBannerExpanded() && !ad.getBannerExpanded().isExternal()) {
            addBannerContents(ad.getBannerExpanded(), out);
        }

        return out;
    }

    private void addBannerContents(@NonNull AdvertisementBanner banner, @NonNull List<Content> out) {
        if (banner == null) { throw new NullPointerException("banner"); }
        if (out == null) { throw new NullPointerException("out"); }

        if (banner.hasPortraitContent()) {
            out.add(banner.getContentForPortraitScreen());
        }

        if (banner.hasLandscapeContent()) {
            out.add(banner.getContentForLandscapeScreen());
        }
    }

    private boolean isCached(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        return getContentFile(content).exists();
    }

    @Nullable
    private DisplayableContent createDisplayable(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        DisplayableContent out = null;

        File f = getContentFile(content);
        // A missing file yields null, which getDisplayableAd treats as not cached.
        if (f.exists()) {
            if (content.getType() == ContentType.IMAGE) {
                out = new DisplayableContentImage((ContentImage)content, f.toURI().toString());
            }
            else if (content.getType() == ContentType.HTML) {
                // HTML is stored as a directory, and its entry point is index.html inside it.
                out = new DisplayableContentHtml((ContentHtml)content, new File(f, "index.html").toURI().toString());
            }
            else {
                throw new IllegalArgumentException("content");
            }
        }

        return out;
    }

    private File getContentFile(@NonNull Content content) {
        if (content == null) { throw new NullPointerException("content"); }

        // Contents with the same data URL share one cache entry.
        return new File(getContentDirectory(), DigestUtil.md5(content.getDataUrl()));
    }

    private File getContentDirectory() {
        if (baseDir == null) {
            throw new IllegalStateException("ContentPreLoader was not ever enabled");
        }

        // NOTE: meaning baseDir is not _null_ anymore

        File dir = new File(baseDir, "downloaded_content");
        // Created lazily on each call; throws IllegalStateException if the directory cannot be
        // created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot use Apricot content directory");
        }

        return dir;
    }

}
