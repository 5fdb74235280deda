/*
 * Checks the four SDataLoader start actions: regions, params, newspapers for one region and
 * period, and products. Each action reports through a local broadcast named <KIND>_LOADED or
 * <KIND>_LOAD_FAILED, which the receiver records as the action suffix and the error code. Loaded
 * data is then read back from LocalDataStore. Failures are checked both with no server and with no
 * active network.
 */
package ru.solnonix.kiosk.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.runStartedServices;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.data.Period;
import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class SDataLoaderTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mReceived = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getIntExtra falls back to 0, so a broadcast carrying no error code reads as :0.
            mReceived.add(intent.getAction().replaceFirst(".*\\.", "") + ":"
                    + intent.getIntExtra(SDataLoader.EXTRA_ERROR_CODE, 0));
        }
    };
    private StoreApiServer mServer;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        IntentFilter filter = new IntentFilter();
        // Both outcomes are registered for all four kinds, so each action is heard whether it
        // loads or fails.
        for (String a : new String[] {"REGIONS", "PARAMS", "NEWSPAPERS", "PRODUCTS"}) {
            filter.addAction("ru.solnonix.kiosk.data.action." + a + "_LOADED");
            filter.addAction("ru.solnonix.kiosk.data.action." + a + "_LOAD_FAILED");
        }
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
        if (mServer != null) mServer.stop();
    }

    private void loadAll() {
        // Clearing first lets loadAll run twice in one test and still wait for exactly four fresh
        // reports.
        mReceived.clear();
        SDataLoader.startActionLoadRegions(mApp, "vesti");
        SDataLoader.startActionLoadParams(mApp, "vesti");
        SDataLoader.startActionLoadNewspapers(mApp, "vesti", "msk", new Period(20260101, 20270101));
        SDataLoader.startActionLoadProducts(mApp, "issue");
        // Under Robolectric a started service is only recorded, not run, so the support helper
        // runs the queued ones before the wait for four reports.
        runStartedServices();
        waitFor(() -> mReceived.size() == 4);
        // The reports may arrive in any order, and sorting makes the string comparison stable.
        Collections.sort(mReceived);
    }

    @Test
    public void eachActionLoadsAndReports() throws Exception {
        mServer = startStore();
        loadAll();
        assertEquals("[NEWSPAPERS_LOADED:0, PARAMS_LOADED:0, PRODUCTS_LOADED:0, REGIONS_LOADED:0]", mReceived.toString());
        LocalDataStore store = LocalDataStore.getInstance(mApp);
        assertEquals(2, store.getRegions("vesti").size());
        // The newspapers action stored three msk issues for the period 20260101-20270101.
        assertEquals(3, store.getItems("vesti", "msk", new Period(20260101, 20270101)).size());
        // The zero-priced issue's product carries the market sku free.
        assertEquals("free", store.getProduct("issue.msk-20260115").getMarketSku());
    }

    @Test
    public void failuresReportTheirCause() {
        // With no server started, every action fails with code -2.
        loadAll();
        assertEquals("[NEWSPAPERS_LOAD_FAILED:-2, PARAMS_LOAD_FAILED:-2, PRODUCTS_LOAD_FAILED:-2, REGIONS_LOAD_FAILED:-2]",
                mReceived.toString());

        // With the active network cleared, every action fails with -1 instead, so a missing
        // connection is told apart from an unreachable server.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        loadAll();
        assertEquals("[NEWSPAPERS_LOAD_FAILED:-1, PARAMS_LOAD_FAILED:-1, PRODUCTS_LOAD_FAILED:-1, REGIONS_LOAD_FAILED:-1]",
                mReceived.toString());
    }
}
