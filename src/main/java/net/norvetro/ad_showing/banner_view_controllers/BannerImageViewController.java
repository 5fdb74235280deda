/*
 * Displays an image ad: bindContent keeps the content, a new thread downloads and decodes its
 * image, and the result is posted to the main looper, where the crop flag and bitmap are applied
 * to the view and readiness is reported. Download or decode failures are logged and reported as
 * errors on the main looper instead. Clicks on the view are forwarded as ad clicks until
 * releaseView removes the listener.
 */
package net.norvetro.ad_showing.banner_view_controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

import net.norvetro.ad_showing.AdContentViewController;
import net.norvetro.ad_showing.AdContentViewListener;
import net.norvetro.data.DisplayableContent;
import net.norvetro.data.contents.ContentImage;
import net.norvetro.data.displayable_contents.DisplayableContentImage;
import net.norvetro.util.Logger;
import net.norvetro.util.UrlDownloader;
import net.norvetro.views.banner_views.BannerImageView;

public class BannerImageViewController extends AdContentViewController {
    private static final String LOG_TAG = "APRICOT-BannerImageViewController";

    /**
     * Bound to the main looper so listener notifications and view updates run on the UI thread,
     * not on the download thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyClick();
        }
    };

    /**
     * Written by the download thread and read by displayBitmap once the post runs; content is set
     * before the thread starts.
     */
    private Bitmap bitmap;
    private DisplayableContentImage content;

    public BannerImageViewController(@NonNull Context context, @NonNull AdContentViewListener listener) {
        super(context, listener);
    }

    private void reportError(final Exception error) {
        Logger.logException(LOG_TAG, "Error", error);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                notifyError(error);
            }
        });
    }

    /**
     * Runs off the main thread. BitmapFactory returns null for data it cannot decode, which is
     * turned into an IOException so the caller's error path handles it; the finally block closes
     * the stream whether decoding succeeded or threw.
     */
    private void loadBitmap(@NonNull DisplayableContentImage content) throws IOException {
        final InputStream inputStream = UrlDownloader.openStream(content.getUrl());

        //noinspection TryFinallyCanBeTryWithResources
        try {
            this.bitmap = BitmapFactory.decodeStream(inputStream);
            if (this.bitmap == null) {
                throw new IOException("Image could not be decoded");
            }
            inputStream.close();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private void postDisplayBitmap() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                displayBitmap();
            }
        });
    }

    /**
     * Runs on the main thread and expects the content's inner content to be a ContentImage and the
     * view to be a BannerImageView.
     */
    private void displayBitmap() {
        ((BannerImageView) getView()).setCropPreferred(((ContentImage) this.content.getContent()).isCropPreferred());
        ((BannerImageView) getView()).setImageBitmap(this.bitmap);
        notifyReady();
    }

    @Override
    protected View createView(Context context) {
        return createImageView(context);
    }

    @Override
    protected void releaseView(View view) {
        releaseView((BannerImageView) view);
    }

    @Override
    protected void bindContent(DisplayableContent content) {
        loadContent((DisplayableContentImage) content);
    }

    /**
     * Each call starts its own thread; a failure reports the error and skips the display post, so
     * notifyReady is reached only after a decoded bitmap.
     */
    protected void loadContent(@NonNull final DisplayableContentImage content) {
        this.content = content;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadBitmap(content);
                } catch (Exception e) {
                    reportError(e);
                    return;
                }
                postDisplayBitmap();
            }
        }).start();
    }

    /**
     * Detaching the click listener stops further notifyClick calls from a released view.
     */
    protected void releaseView(@NonNull BannerImageView view) {
        view.setOnClickListener(null);
    }

    @NonNull
    protected BannerImageView createImageView(@NonNull Context context) {
        BannerImageView view = new BannerImageView(context);
        view.setOnClickListener(this.clickListener);
        return view;
    }
}
