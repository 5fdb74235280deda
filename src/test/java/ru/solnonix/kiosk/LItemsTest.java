/*
 * Checks the issue lists LItems returns for a section, region and date filter against the
 * catalogue a local StoreApiServer serves. Each test gets a fresh process, a started store and a
 * running SEngine. load() calls loadInBackground directly on the test thread, bypassing the
 * loader's start cycle; the last test instead starts the loader and counts its deliveries. The
 * cases cover ordering under a Turkish locale, sections and date filters, refreshing after the
 * server catalogue is edited, and the reload a started loader does on the newspapers-loaded
 * broadcast.
 */
package ru.solnonix.kiosk;

import static org.junit.Assert.assertEquals;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.startEngine;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.data.Coordinates;
import ru.solnonix.kiosk.data.DateFilter;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.engine.SDataLoader;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class LItemsTest {
    private StoreApiServer mServer;
    private SEngine mEngine;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        mServer = startStore();
        mEngine = startEngine();
    }

    @After
    public void tearDown() {
        // Only the server is stopped; freshProcess in the next setUp drops the engine's singleton.
        mServer.stop();
    }

    private LItems.Result load(Section section, String region, DateFilter filter) {
        return new LItems(RuntimeEnvironment.getApplication(), section, new Coordinates("vesti", region, filter))
                .loadInBackground();
    }

    /**
     * Reduces a result to its ids in order, for example "[msk-20251115]", so whole lists compare
     * as strings.
     */
    private static String ids(LItems.Result result) {
        List<String> ids = new ArrayList<>();
        for (Item item : result.getItems()) ids.add(item.getId());
        return ids.toString();
    }

    @Test
    public void recentKioskIssuesOfTheRegionNewestFirst() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));                 // its sort expression read on a Turkish phone
        LItems.Result result;
        try {
            result = load(Section.KIOSK, "msk", DateFilter.RECENT);
        } finally {
            // Restored in finally so a failing load does not leave the Turkish locale set for
            // later tests.
            Locale.setDefault(locale);
        }
        assertEquals("[msk-20260315, msk-20260215, msk-20260115, msk-20251215, msk-20251015, msk-20250915]", ids(result));
        // Product ids are keyed "issue." plus the issue id; a free issue's market SKU is "free",
        // while a paid one's is the issue's product id prefixed with the "vesti" code passed to
        // Coordinates.
        assertEquals("free", result.getProductIdMap().get("issue.msk-20260115").getMarketSku());
        assertEquals("vesti.issue.msk-20260315", result.getProductIdMap().get("issue.msk-20260315").getMarketSku());
    }

    @Test
    public void sectionsAndDateFilters() {
        // The msk library holds one free issue; the spb kiosk list under ALL holds two.
        assertEquals("[msk-20251115]", ids(load(Section.LIBRARY, "msk", DateFilter.RECENT)));
        assertEquals("[spb-20260201, spb-20251101]", ids(load(Section.KIOSK, "spb", DateFilter.ALL)));
        assertEquals("[msk-20251215, msk-20251015, msk-20250915]",
                ids(load(Section.KIOSK, "msk", new DateFilter(new Period(20250101, 20260101)))));
        // A period starting at 0 reaches an issue older than any the recent filter returns.
        assertEquals("[msk-20231201]", ids(load(Section.KIOSK, "msk", new DateFilter(new Period(0, 20240101)))));
    }

    @Test
    public void changedGoneAndNewIssuesAreUpdated() throws Exception {
        // Period bounds are yyyymmdd ints; this one covers 2026.
        Period year = new Period(20260101, 20270101);
        assertEquals("[msk-20260315, msk-20260215, msk-20260115]", ids(load(Section.KIOSK, "msk", new DateFilter(year))));

        // The server catalogue is a live JsonObject, so edits to it change what the next request
        // returns.
        JsonArray issues = mServer.getCatalogue().getAsJsonArray("newspapers");
        JsonObject added = null;
        for (JsonElement e : issues) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsString().equals("msk-20260215")) {
                o.addProperty("title", "Вести Москвы: спецвыпуск");
                o.addProperty("updated_at", 1800000000000L);
            }
            // The newest issue is copied with deepCopy so that changing its id and date below
            // turns the copy into a new issue and leaves the original in place.
            if (o.get("id").getAsString().equals("msk-20260315")) added = o.deepCopy();
        }
        for (int i = 0; i < issues.size(); i++) {
            if (issues.get(i).getAsJsonObject().get("id").getAsString().equals("msk-20260115")) issues.remove(i);
        }
        added.addProperty("id", "msk-20260401");
        added.addProperty("published_date", 20260401);
        issues.add(added);

        // Refetches the 2026 block: the result has the new issue first, the removed one gone and
        // the retitled one at index 2.
        mEngine.getApiHelper().updateItemsBlock("vesti", "msk", year);
        LItems.Result result = load(Section.KIOSK, "msk", new DateFilter(year));
        assertEquals("[msk-20260401, msk-20260315, msk-20260215]", ids(result));
        assertEquals("Вести Москвы: спецвыпуск", result.getItems().get(2).getTitle());

        JsonObject free = added.deepCopy();
        free.addProperty("id", "msk-20260501");
        free.addProperty("published_date", 20260501);
        // A null primary product id makes the issue free, so it shows up in the library instead of
        // the kiosk.
        free.getAsJsonObject("product").add("primary_product_id", null);
        issues.add(free);
        // Only the free issues are refetched here, with null passed as the period.
        mEngine.getApiHelper().updateFreeItems("vesti", "msk", null);
        assertEquals("[msk-20260501, msk-20251115]",
                ids(load(Section.LIBRARY, "msk", DateFilter.RECENT)));
    }

    @Test
    public void startedLoaderReloadsOnNewspapersLoaded() {
        LItems loader = new LItems(RuntimeEnvironment.getApplication(), Section.KIOSK,
                new Coordinates("vesti", "spb", DateFilter.RECENT));
        final List<LItems.Result> results = new ArrayList<>();
        // The listener records every delivered result, so the list size counts completed loads.
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        try {
            waitFor(() -> results.size() == 1);
            assertEquals("[spb-20260201, spb-20251101]", ids(results.get(0)));

            // The broadcast alone must cause the second load; nothing else changes between the
            // two.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                    .sendBroadcast(new Intent(SDataLoader.ACTION_NEWSPAPERS_LOADED));
            waitFor(() -> results.size() == 2);
        } finally {
            // reset runs even when an assertion fails, so the loader does not keep loading after
            // the test.
            loader.reset();
        }
    }
}
