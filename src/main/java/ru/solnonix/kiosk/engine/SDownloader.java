/*
 * Downloads an item's file in a background intent service, optionally validating a store purchase
 * with the server first, and reports progress, success or failure through local broadcasts.
 * Callers queue work with startActionDownload and stop it with cancelDownload, and onHandleIntent
 * handles each request on the worker thread: it posts the purchase data to get a token, streams
 * the response into a part file, then renames that file to the item's final path. A static map of
 * per-item progress is filled by notifyProgress and emptied when each download ends, so
 * getDownloadProgress can answer callers from any thread. A static reference to the running
 * instance lets isDownloading ask the live service about an item's intent.
 */
package ru.solnonix.kiosk.engine;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.SneakyThrows;

import net.norrorio.app.CancellableIntentService;
import net.norrorio.util.GsonHelper;
import net.norrorio.util.RequestHelper;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Progress;
import ru.solnonix.kiosk.data.PurchaseProof;
import ru.solnonix.kiosk.util.NetworkUtils;
import ru.solnonix.unified_store.ApiCallFactory;
import ru.solnonix.unified_store.Method;

public class SDownloader extends CancellableIntentService {
    private final String TAG = "KIOSK-" + SDownloader.class.getSimpleName();

    public SDownloader() {
        super(SDownloader.class.getSimpleName());
        // The factory is built with this service as its context, and the field is final, so it
        // must be assigned here.
        mApiCallFactory = new ApiCallFactory(this);
    }

    /**
     * The item id goes into both the intent id and item id extras, and the intent id is what
     * cancelDownload and isDownloading match on. A null playPurchase skips validation; otherwise
     * info and signature are sent together.
     */
    public static void startActionDownload(@NonNull Context context,
                                           @NonNull Item item,
                                           String productId,
                                           PurchaseProof playPurchase) {
        context.startService(
                new Intent(context, SDownloader.class)
                        .setAction(ACTION_DOWNLOAD)
                        .putExtra(EXTRA_INTENT_ID, item.getId())
                        .putExtra(EXTRA_ITEM_ID, item.getId())
                        .putExtra(EXTRA_TITLE, item.getTitle())
                        .putExtra(EXTRA_CONTENT_ID, item.getProductContentId())
                        .putExtra(EXTRA_PRODUCT_ID, productId)
                        .putExtra(EXTRA_PLAY_PURCHASE_INFO, playPurchase == null ? null : playPurchase.getPurchaseInfo())
                        .putExtra(EXTRA_PLAY_PURCHASE_SIGNATURE, playPurchase == null ? null : playPurchase.getSignature())
        );
    }
    /**
     * Only the intent id is set, using the same item id that startActionDownload stored, so this
     * intent identifies the download to cancel.
     */
    public static void cancelDownload(@NonNull Context context, @NonNull String itemId) {
        context.startService(
                new Intent(context, SDownloader.class)
                        .setAction(ACTION_CANCEL)
                        .putExtra(EXTRA_INTENT_ID, itemId)
        );
    }

    //////// service instance and statics

    private static SDownloader sServiceInstance;

    /**
     * Returns false whenever no service instance is alive, for example before the first start or
     * after onDestroy.
     */
    public static boolean isDownloading(String itemId) {
        return sServiceInstance != null && sServiceInstance.hasIntent(itemId);
    }
    /**
     * Returns the last progress stored by notifyProgress, or a shared 0/0 progress when none is
     * stored, such as after a download finishes and its entry is removed.
     */
    public static Progress getDownloadProgress(String itemId) {
        Progress res = sProgress.get(itemId);
        return (res != null) ? res : sIndeterminateProgress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sServiceInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only if it still points to this instance, so a newer instance
        // that registered meanwhile is kept.
        if (sServiceInstance == this) sServiceInstance = null;
    }

    //////// sends

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The progress is broadcast first and then recorded, so polling callers see the same value
     * that receivers got.
     */
    private void notifyProgress(@NonNull String itemId, String title, @NonNull Progress progress) {
        sendLocalBroadcast(
                new Intent(ACTION_DOWNLOAD_PROGRESS)
                        .putExtra(EXTRA_ITEM_ID, itemId)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_PROGRESS_TOTAL, progress.getTotal())
                        .putExtra(EXTRA_PROGRESS_DONE, progress.getDone())
                        .putExtra(EXTRA_PROGRESS, progress.getProgress())
        );

        sProgress.put(itemId, progress);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    @SneakyThrows
    protected void onHandleIntent(Intent intent) {
        final String itemId = intent.getStringExtra(EXTRA_ITEM_ID);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
        final String productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        final String playPurchaseInfo = intent.getStringExtra(EXTRA_PLAY_PURCHASE_INFO);
        final String playPurchaseSignature = intent.getStringExtra(EXTRA_PLAY_PURCHASE_SIGNATURE);

        if (itemId == null) throw new IllegalArgumentException("itemId");
        // Info and signature must be both set or both null; for example, info with a null
        // signature throws before any network work.
        if ((playPurchaseInfo == null && playPurchaseSignature != null)
                || (playPurchaseInfo != null && playPurchaseSignature == null))
        {
            throw new IllegalArgumentException("playPurchaseInfo and playPurchaseSignature must be null/not null simultaneously");
        }

        // With no network the request fails with ERROR_NO_NETWORK before any progress is stored
        // for the item.
        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocalBroadcast(
                    new Intent(ACTION_DOWNLOAD_FAILED)
                            .putExtra(EXTRA_ERROR_CODE, ERROR_NO_NETWORK)
                            .putExtra(EXTRA_TITLE, title)
                            .putExtra(EXTRA_ITEM_ID, itemId)
            );
            return;
        }

        // Zero means success, and any of the negative ERROR_ codes marks failure and selects the
        // final broadcast.
        int errorCode = 0;

        // initial progress notification
        notifyProgress(itemId, title, new Progress(0, 0));

        // The token stays null when no purchase info was given, and the download request then
        // sends a null token.
        String validationToken = null;
        if (playPurchaseInfo != null) {
            try {
                JsonObject postData = new JsonObject();
                postData.addProperty("product_id", productId);
                postData.addProperty("content_id", contentId);
                postData.addProperty("info", playPurchaseInfo);
                postData.addProperty("signature", playPurchaseSignature);
                // The JSON body carries product, content, info and signature. The reply must have
                // "success" true and a "token" string, and any exception, including a rejected
                // purchase, ends the request with ERROR_VALIDATING.
                final JsonObject resp = mApiCallFactory
                        .getLoadJsonObjectApiCall(Method.POST, R.string.url_validate_purchase)
                        .setPostData(postData.toString().getBytes("UTF-8"))
                        .execute();

                if (GsonHelper.reqBoolean(resp, "success")) {
                    validationToken = GsonHelper.reqString(resp, "token");
                } else {
                    throw new Exception("Server rejected purchase");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error validating item '" + itemId + "'", ex);
                sendLocalBroadcast(
                        new Intent(ACTION_DOWNLOAD_FAILED)
                                .putExtra(EXTRA_ERROR_CODE, ERROR_VALIDATING)
                                .putExtra(EXTRA_TITLE, title)
                                .putExtra(EXTRA_ITEM_ID, itemId)
                );
                return;
            }
        }

        // Data is written to a separate part path and moved to the item's final path only on
        // success, so a half-written file never sits at the final path.
        final File downloadTo = LocalDataStore.getInstance(this).getLocalPathForItemPart(itemId);
        try {
            final File folder = downloadTo.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Couldn't create directory " + folder.toString());
            }

            // A .nomedia file keeps Android media scanners from indexing the downloaded files in
            // this folder.
            final File nomedia = new File(folder, ".nomedia");
            if (!nomedia.exists()) nomedia.createNewFile();

            // remove old partial download if any
            downloadTo.delete();

            // The download URL is built from the item id, and the validation token is passed as
            // the "token" parameter.
            final HttpURLConnection connection = (HttpURLConnection)mApiCallFactory
                    .getRequestHelper()
                    .performGetRequest(
                            getString(R.string.url_download, itemId),
                            "token", validationToken);
            // getContentLength returns -1 when the length is unknown. In that case total is not
            // positive and no intermediate progress is sent.
            final int total = connection.getContentLength();
            final InputStream is = RequestHelper.getInputStream(connection);
            try {
                final OutputStream os = new FileOutputStream(downloadTo);
                try {
                    int bufSize = 1024;
                    int done = 0;
                    byte buffer[] = new byte[bufSize];
                    int length = 0;
                    long lastNotifyMillis = 0;
                    // read returns -1 at the end of the stream, and the loop also stops on a
                    // zero-length read.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                        done += length;
                        // cancellation is checked after each written chunk
                        if (isCurrentIntentCancelled()) {
                            errorCode = ERROR_USER_CANCELLED;
                            break;
                        }
                        if (total > 0) {
                            long millis = System.currentTimeMillis();
                            // Progress is sent at most once every 200 ms. The first chunk always
                            // triggers a notification because lastNotifyMillis starts at 0; for
                            // example, with total 10240, the first 1024-byte chunk reports 1024 of
                            // 10240.
                            if (millis - lastNotifyMillis > 200) {
                                notifyProgress(itemId, title, new Progress(total, done));
                                lastNotifyMillis = millis;
                            }
                        }
                    }

                    // The download is reported complete, with done equal to total, only when it
                    // was not cancelled.
                    if (errorCode == 0) notifyProgress(itemId, title, new Progress(total, total));
                } finally {
                    os.close();
                }
            } finally {
                // The stream is closed and the connection released even if writing fails or the
                // loop breaks on cancel.
                is.close();

                connection.disconnect();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error downloading item '" + itemId + "'", ex);
            // Any exception while creating the folder, connecting or copying is reported as
            // ERROR_SERVER_ERROR.
            errorCode = ERROR_SERVER_ERROR;
        } finally {
            // The progress entry is removed whatever the outcome, so getDownloadProgress falls
            // back to the indeterminate value.
            sProgress.remove(itemId);
        }

        if (errorCode == 0) {
            // On success the part file is moved to the item's final path before ACTION_DOWNLOADED
            // is sent.
            downloadTo.renameTo(LocalDataStore.getInstance(this).getLocalPathForItem(itemId));
            sendLocalBroadcast(
                    new Intent(ACTION_DOWNLOADED)
                            .putExtra(EXTRA_TITLE, title)
                            .putExtra(EXTRA_ITEM_ID, itemId)
            );
        } else {
            // On failure or cancel the part file is deleted, and the error code is broadcast with
            // the title and item id.
            downloadTo.delete();
            sendLocalBroadcast(
                    new Intent(ACTION_DOWNLOAD_FAILED)
                            .putExtra(EXTRA_ERROR_CODE, errorCode)
                            .putExtra(EXTRA_TITLE, title)
                            .putExtra(EXTRA_ITEM_ID, itemId)
            );
        }
    }

    /**
     * The codes are negative so that errorCode 0 can stand for success.
     */
    public static final int ERROR_NO_NETWORK = -1;
    public static final int ERROR_SERVER_ERROR = -2;
    public static final int ERROR_VALIDATING = -3;
    public static final int ERROR_USER_CANCELLED = -4;

    ////////////////////////// data/progress tracking

    //////// constants

    private static final Progress sIndeterminateProgress = new Progress(0, 0);
    /**
     * The map is synchronized because the worker thread writes it while getDownloadProgress reads
     * it from callers' threads.
     */
    private static final Map<String, Progress> sProgress = Collections.synchronizedMap(new HashMap<String, Progress>());

    //////// members

    private final ApiCallFactory mApiCallFactory;


    ////////////////////////// Constants

    private static final String ACTION_DOWNLOAD =
            "ru.solnonix.kiosk.data.action.DOWNLOAD";
    /**
     * Receivers register for these public actions and read the public extras below from their
     * intents.
     */
    public static final String ACTION_DOWNLOADED =
            "ru.solnonix.kiosk.data.action.DOWNLOADED";
    public static final String ACTION_DOWNLOAD_FAILED =
            "ru.solnonix.kiosk.data.action.DOWNLOAD_FAILED";
    public static final String ACTION_DOWNLOAD_PROGRESS =
            "ru.solnonix.kiosk.data.action.DOWNLOAD_PROGRESS";

    public static final String EXTRA_ITEM_ID =
            "ru.solnonix.kiosk.data.extra.ITEM_ID";
    public static final String EXTRA_CONTENT_ID =
            "ru.solnonix.kiosk.data.extra.CONTENT_ID";
    public static final String EXTRA_TITLE =
            "ru.solnonix.kiosk.data.extra.TITLE";
    private static final String EXTRA_PRODUCT_ID =
            "ru.solnonix.kiosk.data.extra.PRODUCT_ID";
    private static final String EXTRA_PLAY_PURCHASE_INFO =
            "ru.solnonix.kiosk.data.extra.PLAY_PURCHASE_INFO";
    private static final String EXTRA_PLAY_PURCHASE_SIGNATURE =
            "ru.solnonix.kiosk.data.extra.PLAY_PURCHASE_SIGNATURE";

    public static final String EXTRA_PROGRESS_TOTAL =
            "ru.solnonix.kiosk.data.extra.PROGRESS_TOTAL";
    public static final String EXTRA_PROGRESS_DONE =
            "ru.solnonix.kiosk.data.extra.PROGRESS_DONE";
    public static final String EXTRA_PROGRESS =
            "ru.solnonix.kiosk.data.extra.PROGRESS";
    public static final String EXTRA_ERROR_CODE =
            "ru.solnonix.kiosk.data.extra.ERROR_CODE";

}
