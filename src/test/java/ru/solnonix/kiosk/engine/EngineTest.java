/*
 * Checks how SEngine starts against a local store server from the test support helpers. The tests
 * cover a full catalogue load, a start while the store is down followed by retryInit, and region
 * selection. Each test begins with freshProcess. A server, when one was started, is stopped after
 * the test.
 */
package ru.solnonix.kiosk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.startEngine;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private StoreApiServer mServer;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void tearDown() {
        // mServer stays null when a test fails before reaching startStore, which the down-store
        // test can do because it starts the engine first.
        if (mServer != null) mServer.stop();
    }

    @Test
    public void engineLoadsTheCatalogue() throws Exception {
        mServer = startStore();
        SEngine engine = startEngine();

        assertEquals(SEngine.EngineUsabilityState.FULLY_USABLE, engine.getUsabilityState());
        assertEquals("[Region(id=msk, title=Москва), Region(id=spb, title=Санкт-Петербург)]", engine.getRegions().toString());
        // Periods print as begin-end dates in yyyymmdd form. The first one starts at 0, so it
        // takes in all dates before 20240101 ahead of the yearly periods.
        assertEquals("[0-20240101, 20250101-20260101, 20260101-20270101]", engine.getPeriods().toString());
        assertEquals(2, engine.getSubscriptions().size());
        assertEquals("vesti.subscription.year", engine.getMarketSku("sub.year"));
        assertTrue(engine.hasKiosk());
        assertTrue(engine.hasOldItems());
    }

    @Test
    public void engineWithTheStoreDownIsUnusableUntilRetried() throws Exception {
        // The engine is started before any store exists, so the catalogue can't load. The engine
        // reports UNUSABLE, keeps error info and has nothing to work from locally.
        SEngine engine = startEngine();
        assertEquals(SEngine.EngineUsabilityState.UNUSABLE, engine.getUsabilityState());
        assertNotNull(engine.getErrorInfo());
        assertFalse(engine.canWorkLocally());

        mServer = startStore();
        // The test waits for the run state to reach RUNNING after retryInit before it checks that
        // usability is restored and the error info is cleared.
        engine.retryInit();
        waitFor(() -> engine.getRunState() == SEngine.EngineRunState.RUNNING);
        assertEquals(SEngine.EngineUsabilityState.FULLY_USABLE, engine.getUsabilityState());
        assertNull(engine.getErrorInfo());
    }

    @Test
    public void regionIsAskedForUntilOneIsSelected() throws Exception {
        mServer = startStore();
        SEngine engine = startEngine();

        // Until a region id is set, the engine asks for a selection and returns no region. Setting
        // spb picks that entry from the loaded regions.
        assertTrue(engine.needsRegionSelection());
        assertNull(engine.getSelectedRegion());
        engine.setSelectedRegionId("spb");
        assertEquals("Санкт-Петербург", engine.getSelectedRegion().getTitle());
        assertFalse(engine.needsRegionSelection());
    }
}
