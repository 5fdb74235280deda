/*
 * Refreshes kiosk data from a server in the background and reports each outcome by local
 * broadcast. The static start methods pack a request action and its extras into an Intent for this
 * service, and onHandleIntent dispatches it by action to a handler on the service's worker thread.
 * Each handler checks connectivity, calls the KiosksApiHelper created in onCreate, then broadcasts
 * either a LOADED or a LOAD_FAILED action. Each result broadcast repeats the request's extras, so
 * receivers can match it to their request. IntentService handles queued intents one at a time, so
 * requests never overlap and run in the order they were started.
 */
package ru.solnonix.kiosk.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Arrays;

import lombok.NonNull;

import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.util.NetworkUtils;

/**
 * Сервис загрузки данных с сервера.
 * <p/>
 * При завершении обработки обращений клиента к сервису сервис оповещает об этом клиента
 * широковещательным сообщением посредством {@link LocalBroadcastManager}.
 */
public class SDataLoader extends IntentService {
    /**
     * Request actions are private: only the start methods below set them, and only onHandleIntent
     * reads them.
     */
    private static final String ACTION_LOAD_REGIONS = "ru.solnonix.kiosk.data.action.LOAD_REGIONS";
    private static final String ACTION_LOAD_PARAMS = "ru.solnonix.kiosk.data.action.LOAD_PARAMS";
    private static final String ACTION_LOAD_NEWSPAPERS = "ru.solnonix.kiosk.data.action.LOAD_NEWSPAPERS";
    private static final String ACTION_LOAD_PRODUCTS = "ru.solnonix.kiosk.data.action.LOAD_PRODUCTS";

    /**
     * Result actions come in a LOADED and LOAD_FAILED pair per request kind; receivers register
     * for them through LocalBroadcastManager.
     */
    public static final String ACTION_REGIONS_LOADED = "ru.solnonix.kiosk.data.action.REGIONS_LOADED";
    public static final String ACTION_REGIONS_LOAD_FAILED = "ru.solnonix.kiosk.data.action.REGIONS_LOAD_FAILED";

    public static final String ACTION_PARAMS_LOADED = "ru.solnonix.kiosk.data.action.PARAMS_LOADED";
    public static final String ACTION_PARAMS_LOAD_FAILED = "ru.solnonix.kiosk.data.action.PARAMS_LOAD_FAILED";

    public static final String ACTION_NEWSPAPERS_LOADED = "ru.solnonix.kiosk.data.action.NEWSPAPERS_LOADED";
    public static final String ACTION_NEWSPAPERS_LOAD_FAILED = "ru.solnonix.kiosk.data.action.NEWSPAPERS_LOAD_FAILED";

    public static final String ACTION_PRODUCTS_LOADED = "ru.solnonix.kiosk.data.action.PRODUCTS_LOADED";
    public static final String ACTION_PRODUCTS_LOAD_FAILED = "ru.solnonix.kiosk.data.action.PRODUCTS_LOAD_FAILED";

    /**
     * These keys are shared by request intents and result broadcasts; EXTRA_ERROR_CODE appears
     * only on LOAD_FAILED broadcasts.
     */
    public static final String EXTRA_NEWSSTAND = "ru.solnonix.kiosk.data.extra.NEWSSTAND";
    public static final String EXTRA_REGION = "ru.solnonix.kiosk.data.extra.REGION";
    public static final String EXTRA_PERIOD = "ru.solnonix.kiosk.data.extra.PERIOD";
    public static final String EXTRA_PREFIX = "ru.solnonix.kiosk.data.extra.PREFIX";
    public static final String EXTRA_ERROR_CODE = "ru.solnonix.kiosk.data.extra.ERROR_CODE";

    /**
     * Values for EXTRA_ERROR_CODE. NO_NETWORK is used when the connectivity check fails before any
     * server call; SERVER_ERROR is used when the helper throws any exception.
     */
    public static final int ERROR_NO_NETWORK = -1;
    public static final int ERROR_SERVER_ERROR = -2;

    private static final String TAG = "KIOSK-SDataLoader";

    /**
     * Created once in onCreate and reused for every intent this service instance handles, always
     * on the worker thread.
     */
    private KiosksApiHelper mKiosksApiHelper;

    public SDataLoader() {
        super("SDataLoader");
    }

    /**
     * Запуск асинхронной загрузки регионов поддержки киоска
     *
     * @param context           контекст вызывающего приложения
     * @param newsstandAlias    псевдоним киоска
     */
    public static void startActionLoadRegions(Context context, String newsstandAlias) {
        // An explicit intent; if the service is already running, startService adds it to the same
        // work queue instead of starting a second instance.
        context.startService(new Intent(context, SDataLoader.class)
                .setAction(ACTION_LOAD_REGIONS)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
    }

    /**
     * Запуск асинхронной загрузки прикладных параметров с сервера
     *
     * @param context           контекст вызывающего приложения
     * @param newsstandAlias    псевдоним киоска
     */
    public static void startActionLoadParams(Context context, String newsstandAlias) {
        context.startService(new Intent(context, SDataLoader.class)
                .setAction(ACTION_LOAD_PARAMS)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
    }

    /**
     * Запуск асинхронной загрузки страницы каталога выпусков.
     *
     * @param context           контекст вызывающего приложения
     * @param newsstandAlias    псевдоним киоска
     * @param region            регион поддержки
     * @param period            период каталогизации
     */
    public static void startActionLoadNewspapers(Context context, String newsstandAlias,
                                                 String region, Period period) {
        // Region and period are not checked here and may be null; period is read back with
        // getParcelableExtra, so it travels as a Parcelable.
        context.startService(new Intent(context, SDataLoader.class)
                .setAction(ACTION_LOAD_NEWSPAPERS)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias)
                .putExtra(EXTRA_REGION, region)
                .putExtra(EXTRA_PERIOD, period));
    }

    /**
     * Запуск асинхронной загрузки продуктового сета выпусков
     * по заданному префиксу продуктовой линейки
     *
     * @param context           контекст вызывающего приложения
     * @param prefix            префикс продуктовой линейки
     */
    public static void startActionLoadProducts(Context context, String prefix) {
        // Only a single prefix is sent; the handler wraps it in a one-element list for the helper.
        context.startService(new Intent(context, SDataLoader.class)
                .setAction(ACTION_LOAD_PRODUCTS)
                .putExtra(EXTRA_PREFIX, prefix));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so it exists before the first onHandleIntent call; the service passes itself
        // as the Context.
        mKiosksApiHelper = new KiosksApiHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and produces no broadcast.
        if (intent != null) {
            // An action matching no case is ignored without any broadcast.
            switch (intent.getAction()) {
                case ACTION_LOAD_REGIONS: {
                    final String newsstandAlias = intent.getStringExtra(EXTRA_NEWSSTAND);
                    // Assertions are normally disabled at run time on Android, so the handler's
                    // own null check is what actually rejects a missing alias.
                    assert newsstandAlias != null;
                    handleActionLoadRegions(newsstandAlias);
                    break;
                }
                case ACTION_LOAD_PARAMS: {
                    final String newsstandAlias = intent.getStringExtra(EXTRA_NEWSSTAND);
                    assert newsstandAlias != null;
                    handleActionLoadParams(newsstandAlias);
                    break;
                }
                case ACTION_LOAD_NEWSPAPERS: {
                    final String newsstandAlias = intent.getStringExtra(EXTRA_NEWSSTAND);
                    final String region = intent.getStringExtra(EXTRA_REGION);
                    // Region and period are forwarded unchecked; the handler passes them through
                    // to the helper and to every result broadcast.
                    final Period period = intent.getParcelableExtra(EXTRA_PERIOD);
                    assert newsstandAlias != null;
                    handleActionLoadNewspapers(newsstandAlias, region, period);
                    break;
                }
                case ACTION_LOAD_PRODUCTS: {
                    final String prefix = intent.getStringExtra(EXTRA_PREFIX);
                    assert prefix != null;
                    handleActionLoadProducts(prefix);
                    break;
                }
            }
        }
    }

    /**
     * Local broadcasts stay inside this app's process and reach only receivers registered with the
     * same LocalBroadcastManager.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Обработка запроса на загрузку регионов поддержки киоска
     *
     * @param newsstandAlias псевдоним киоска
     */
    private void handleActionLoadRegions(@NonNull String newsstandAlias) {
        // The thrown exception escapes onHandleIntent, so a request without an alias gets no
        // result broadcast at all.
        if (newsstandAlias == null) {
            throw new NullPointerException("newsstandAlias");
        }

        // Checking connectivity first makes an offline request fail at once with ERROR_NO_NETWORK
        // without calling the helper.
        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocalBroadcast(new Intent(ACTION_REGIONS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_NO_NETWORK)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
            return;
        }

        // Every Exception, including runtime ones, is caught and reported as ERROR_SERVER_ERROR,
        // so a waiting receiver always hears back instead of the error ending the handler
        // silently.
        try {
            mKiosksApiHelper.updateRegions(newsstandAlias);
        } catch (Exception ex) {
            Log.e(TAG, "Error loading regions", ex);
            sendLocalBroadcast(new Intent(ACTION_REGIONS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_SERVER_ERROR)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
            // Returning here keeps the success broadcast from following a failure, so each request
            // that passes the null check gets exactly one result broadcast.
            return;
        }
        // Sent only after updateRegions returns normally; the broadcast carries just the alias,
        // not the loaded regions.
        sendLocalBroadcast(new Intent(ACTION_REGIONS_LOADED)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
    }

    /**
     * Обработка запроса на загрузку прикладных параметров с сервера
     *
     * @param newsstandAlias псевдоним киоска
     */
    private void handleActionLoadParams(@NonNull String newsstandAlias) {
        if (newsstandAlias == null) {
            throw new NullPointerException("newsstandAlias");
        }

        // Same order as for regions: null check, connectivity, helper call, then exactly one
        // result broadcast.
        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocalBroadcast(new Intent(ACTION_PARAMS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_NO_NETWORK)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
            return;
        }

        try {
            // A failure here is reported as ERROR_SERVER_ERROR by the catch below, whatever the
            // exception's cause.
            mKiosksApiHelper.updateParams(newsstandAlias);
        } catch (Exception ex) {
            Log.e(TAG, "Error loading params", ex);
            sendLocalBroadcast(new Intent(ACTION_PARAMS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_SERVER_ERROR)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
            return;
        }
        sendLocalBroadcast(new Intent(ACTION_PARAMS_LOADED)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias));
    }

    /**
     * Обработка запроса на загрузку страницы каталога выпусков.
     *
     * @param newsstandAlias    псевдоним киоска
     * @param region            регион поддержки
     * @param period            период каталогизации
     */
    private void handleActionLoadNewspapers(@NonNull String newsstandAlias, String region, Period period) {
        if (newsstandAlias == null) {
            throw new NullPointerException("newsstandAlias");
        }

        // Newspaper results repeat region and period as well as the alias. For example, if pages
        // for two periods are requested and one fails, the period extra tells the receiver which
        // page failed.
        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocalBroadcast(new Intent(ACTION_NEWSPAPERS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_NO_NETWORK)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias)
                    .putExtra(EXTRA_REGION, region)
                    .putExtra(EXTRA_PERIOD, period));
            return;
        }

        try {
            // Runs synchronously on the worker thread, so later queued requests wait until this
            // page finishes or throws.
            mKiosksApiHelper.updateItemsBlock(newsstandAlias, region, period);
        } catch (Exception ex) {
            Log.e(TAG, "Error loading newspapers", ex);
            sendLocalBroadcast(new Intent(ACTION_NEWSPAPERS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_SERVER_ERROR)
                    .putExtra(EXTRA_NEWSSTAND, newsstandAlias)
                    .putExtra(EXTRA_REGION, region)
                    .putExtra(EXTRA_PERIOD, period));
            return;
        }

        // The success broadcast echoes the same three extras as the failure ones, so one receiver
        // can match both outcomes the same way.
        sendLocalBroadcast(new Intent(ACTION_NEWSPAPERS_LOADED)
                .putExtra(EXTRA_NEWSSTAND, newsstandAlias)
                .putExtra(EXTRA_REGION, region)
                .putExtra(EXTRA_PERIOD, period));
    }

    /**
     * Обработка запроса на обновление продуктового сета
     *
     * @param prefix префикс продуктовой линейки
     */
    private void handleActionLoadProducts(@NonNull String prefix) {
        // As with the other handlers, this exception ends handling without any broadcast.
        if (prefix == null) {
            throw new NullPointerException("prefix");
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocalBroadcast(new Intent(ACTION_PRODUCTS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_NO_NETWORK)
                    .putExtra(EXTRA_PREFIX, prefix));
            return;
        }

        try {
            // Arrays.asList makes a one-element list, because the helper takes a list of prefixes.
            mKiosksApiHelper.updateProductsByPrefix(Arrays.asList(prefix));
        } catch (Exception ex) {
            Log.e(TAG, "Error loading products", ex);
            sendLocalBroadcast(new Intent(ACTION_PRODUCTS_LOAD_FAILED)
                    .putExtra(EXTRA_ERROR_CODE, ERROR_SERVER_ERROR)
                    .putExtra(EXTRA_PREFIX, prefix));
            return;
        }
        // Only the prefix identifies the result; receivers pair it with the prefix they passed to
        // startActionLoadProducts.
        sendLocalBroadcast(new Intent(ACTION_PRODUCTS_LOADED)
                .putExtra(EXTRA_PREFIX, prefix));
    }
}
