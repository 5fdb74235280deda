/*
 * Shared setup for the Robolectric tests. It clears the app's static singletons between tests,
 * starts a StoreApiServer on the port the app's URLs use, builds the engine or AMain, and runs the
 * services the app asks Android to start. Robolectric only records startService calls, so
 * runStartedServices builds and starts each recorded service itself. Background results arrive on
 * the main looper, so tests wait with waitFor, which polls a condition while idling that looper. A
 * test calls freshProcess first, then startStore together with startApp or startEngine, and ends
 * with closeApp and stopping the server.
 */
package ru.solnonix.kiosk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.engine.LocalDataStore;
import ru.solnonix.kiosk.engine.LocalPurchaseInfoStore;
import ru.solnonix.kiosk.engine.PrefsHelper;
import ru.solnonix.kiosk.engine.SDataLoader;
import ru.solnonix.kiosk.engine.SDownloader;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.iab.IabHelper;
import ru.solnonix.storeapi.StoreApiServer;

/** Starts the store-API stand-in and the engine the way the app does, and pumps the main looper. */
public class KioskTestSupport {
    /**
     * The port comes from the regions URL resource, so the server listens where the app will
     * connect.
     */
    public static int storePort() {
        Context context = RuntimeEnvironment.getApplication();
        return Uri.parse(context.getString(R.string.url_get_regions)).getPort();
    }

    private static org.robolectric.android.controller.ActivityController<AMain> sApp;

    /** Closes the app started by startApp (its loaders with it). */
    public static void closeApp() {
        if (sApp != null) sApp.pause().stop().destroy();
        sApp = null;
    }

    /** A new process: no singletons left from another test, nothing bought. */
    public static void freshProcess() throws Exception {
        // Static fields outlive a single test, so each singleton is set to null through
        // reflection; renaming any of these fields makes getDeclaredField throw
        // NoSuchFieldException.
        for (Field f : new Field[] {LocalDataStore.class.getDeclaredField("sInstance"),
                LocalPurchaseInfoStore.class.getDeclaredField("sInstance"), PrefsHelper.class.getDeclaredField("sInstance"),
                SEngine.class.getDeclaredField("sRunningInstance"), SDownloader.class.getDeclaredField("sServiceInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        IabHelper.reset();
        // Drops the downloader controller kept by runStartedServices, since its service instance
        // belongs to the previous test.
        sDownloader = null;
    }

    /**
     * One SDownloader controller is kept and reused for every later start command, so queueing and
     * cancelling reach the same service instance.
     */
    private static org.robolectric.android.controller.ServiceController<SDownloader> sDownloader;

    public static StoreApiServer startStore() throws Exception {
        StoreApiServer server = new StoreApiServer();
        server.start(storePort());
        return server;
    }

    public static SEngine startEngine() {
        SEngine engine = Robolectric.buildService(SEngine.class).create().get();
        waitFor(() -> engine.getRunState() == SEngine.EngineRunState.RUNNING);
        return engine;
    }

    /** Runs the services the app started (SDataLoader, SDownloader) until none is left. */
    public static void runStartedServices() {
        Intent intent;
        // Start ids count up from 1 within each call.
        int id = 1;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (cls.equals(SEngine.class.getName())) {
                // SEngine is built only when none is running; a start intent for an engine that is
                // already running is dropped.
                if (SEngine.getRunningInstance() == null) Robolectric.buildService(SEngine.class, intent).create().startCommand(0, id++);
            } else if (cls.equals(SDataLoader.class.getName())) {
                // Each SDataLoader intent gets a new service instance.
                Robolectric.buildService(SDataLoader.class, intent).create().startCommand(0, id++);
            } else if (cls.equals(SDownloader.class.getName())) {
                if (sDownloader == null) sDownloader = Robolectric.buildService(SDownloader.class, intent).create();
                sDownloader.withIntent(intent).startCommand(0, id++);
            }
            // Idles after each service so the broadcasts and callbacks it posted are handled
            // before the next intent is read; services started by them join the same loop.
            idle();
        }
    }

    /** An issue of the catalogue as the engine stores it (loading its period when needed). */
    public static Item item(SEngine engine, String id) throws Exception {
        // The region is the id's prefix before '-', for example "msk-20251115" gives "msk"; an id
        // without '-' makes substring throw.
        String region = id.substring(0, id.indexOf('-'));
        for (Period period : engine.getPeriods()) {
            // Fetches each period's block from the server before searching, so an issue is found
            // whichever period holds it.
            engine.getApiHelper().updateItemsBlock("vesti", region, period);
            for (Item item : engine.getDataStore().getItems("vesti", region, period)) {
                if (item.getId().equals(id)) return item;
            }
        }
        throw new AssertionError("no issue " + id);
    }

    /** The app as a person starts it: AMain, the engine it starts, the catalogue loaded. */
    public static AMain startApp() {
        // setup() takes the activity from create through resume and makes it visible; AMain's
        // start of SEngine is only recorded, and runStartedServices then runs it.
        sApp = Robolectric.buildActivity(AMain.class).setup();
        AMain activity = sApp.get();
        runStartedServices();
        waitFor(() -> SEngine.getRunningInstance().getRunState() == SEngine.EngineRunState.RUNNING);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) {
        // Polls every 5 ms for up to 20 s; the condition is checked before the first idle, so one
        // that is already true returns at once without pumping the looper.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // The timeout is an AssertionError, which the catch below does not wrap;
                // exceptions thrown by the condition are rethrown as RuntimeException.
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(5);
                idle();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
