/*
 * Robolectric tests of Apricot in TEST mode that start no ad server. start() initializes with the
 * test flag, builds the host activity from ApricotTestSupport and enters "main". Tests read the
 * screen through banners() and shownDialog(), drive HTML banners through page(), and use
 * reflection on the engine's runner pool to find views or check which ads run. A few tests call
 * library classes directly for placement rules, storage and archive extraction. setUp resets the
 * engine and reports connectivity before each test.
 */
package net.norvetro;

import static net.norvetro.ApricotTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import net.norvetro.ad_showing.AdRules;
import net.norvetro.ad_showing.AdRunnerManager;
import net.norvetro.api.AdvertisementParser;
import net.norvetro.data.Advertisement;
import net.norvetro.data.places.PlaceSide;
import net.norvetro.data.places.PlaceSticky;
import net.norvetro.storage.UnreliablePersistentStorage;
import net.norvetro.testing.TestResourceLoader;
import net.norvetro.util.JsonStreamReader;
import net.norvetro.util.TarExtractor;

@RunWith(RobolectricTestRunner.class)
public class ApricotTest {
    private ApricotTestSupport mHost;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        sendConnectivity(true);
    }

    /** the app as it embeds Apricot in TEST mode: init, its activity, the "main" section */
    private void start() {
        Apricot.init(RuntimeEnvironment.getApplication(), true);
        mHost = new ApricotTestSupport().host();
        Apricot.activateSection(mHost.activity, "main");
    }

    /**
     * The banner views in the shown dialog's window, or an empty list when no dialog is showing,
     * so tests can compare the result with equals.
     */
    private static List<String> dialog() {
        Dialog d = shownDialog();
        return d == null ? Collections.<String>emptyList() : banners(d.getWindow().getDecorView());
    }

    /**
     * Up to 600 polls of run(10), then one last assert so a timeout fails with the given message.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) run(10);
        assertTrue(what, condition.call());
    }

    /**
     * Shows the demo HTML banner. The custom event makes the engine create its view, page() then
     * reports the page as loaded, and only after that does the dialog hold a BannerWebView.
     */
    private void showDemo() throws Exception {
        Apricot.sendCustomEvent("demo", false);
        waitFor("demo view", () -> bannerView("demo") != null);
        page("demo", "apricot:loaded");
        waitFor("demo shown", () -> dialog().contains("BannerWebView"));
    }

    @Test
    public void callsBeforeInitAreHarmlessAndInitIsOnce() {
        // Every public call here is made before init; none may throw or show anything.
        mHost = new ApricotTestSupport().host();
        Apricot.activateSection(mHost.activity, "main");
        Apricot.sendCustomEvent("demo", true, "x");
        Apricot.sendForceHideEvent();
        Apricot.handleConfigurationChange();
        assertFalse(Apricot.hasBannersReadyToDisplay("top"));
        Apricot.deactivateCurrentSection();
        run(200);
        assertNull(shownDialog());

        Apricot.init(RuntimeEnvironment.getApplication(), true);
        Object engine = net.norvetro.core.EngineHolder.getEngine();
        Apricot.init(RuntimeEnvironment.getApplication(), true);
        // Identity check: a second init with the same flag keeps the engine, while one with the
        // other flag throws IllegalStateException.
        assertTrue(engine == net.norvetro.core.EngineHolder.getEngine());
        try {
            Apricot.init(RuntimeEnvironment.getApplication(), false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fullscreenBannerClosesAndKeepsItsCount() throws Exception {
        start();
        waitFor("welcome shown", () -> dialog().equals(Arrays.asList("BannerImageView", "+close")));
        shownDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shownDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor("back key hides it", () -> shownDialog() == null);
        // After a refresh the welcome banner could be chosen again, so a second without a dialog
        // shows that its show count of 1 is kept.
        refresh();
        run(1000);
        assertNull("max_show_count 1", shownDialog());

        for (int i = 0; i < 2; i++) {                                  // demo: max_show_count 2
            showDemo();
            assertTrue(clickClose(shownDialog().getWindow().getDecorView()));
            waitFor("close button hides it", () -> shownDialog() == null);
            refresh();
        }
        // A third demo event after two shows starts no run at all: there is neither a view for the
        // banner nor a dialog.
        Apricot.sendCustomEvent("demo", false);
        run(1000);
        assertNull(bannerView("demo"));
        assertNull(shownDialog());
    }

    /** what the engine does when the ads are loaded again */
    private static void refresh() {
        // Runs 100 ms afterwards so the work that refresh starts can take effect before the test
        // goes on.
        net.norvetro.core.EngineHolder.getEngine().getAdShowingController().refresh();
        run(100);
    }

    /**
     * Depth-first search for the first Button under v; it returns that button's performClick
     * result, which is false when no button is found or the one found has no click listener.
     */
    private static boolean clickClose(View v) {
        if (v instanceof android.widget.Button) return v.performClick();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (clickClose(((android.view.ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void sideAndStickyBannersShowInTheirViews() throws Exception {
        start();
        waitFor("side and footer", () -> banners(mHost.layout).equals(Collections.singletonList("BannerImageView"))
                && banners(mHost.footer).equals(Collections.singletonList("BannerImageView")));
        assertTrue(mHost.footer.getHeight() > 0);
        // getTop is relative to the layout, so the 30 px top margin from host() is not counted.
        int top = Integer.MAX_VALUE;                                    // the top banner at the layout's own top
        for (int i = 0; i < mHost.layout.getChildCount(); i++) top = Math.min(top, mHost.layout.getChildAt(i).getTop());
        assertEquals(0, top);
    }

    @Test
    public void clickExpandsOrOpensTheUrl() throws Exception {
        start();
        waitFor("side", () -> !banners(mHost.layout).isEmpty());
        bannerView("side").performClick();
        Intent view = shadowOf(mHost.activity).getNextStartedActivity();
        // The click may start the browser from the activity or from the application context, so
        // both shadows are checked.
        if (view == null) view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/apricot", view.getDataString());

        showDemo();
        page("demo", "apricot:unknown");                        // an unknown command is passed over
        page("demo", "apricot:click");
        // A click command from the demo page expands the banner into an image with a close button
        // in the dialog.
        waitFor("expanded content", () -> dialog().equals(Arrays.asList("BannerImageView", "+close")));
    }

    @Test
    public void anAdChangedWhileRunningComesInBesideIt() throws Exception {
        start();
        waitFor("side", () -> !banners(mHost.layout).isEmpty());
        JSONObject json = JsonStreamReader.readJson(TestResourceLoader.openTestResource("banners.json"));
        JSONArray list = json.getJSONArray("banners");
        for (int i = 0; i < list.length(); i++) {
            // Only the side banner's url changes, so updateAds gets one changed ad among otherwise
            // equal ones.
            if (list.getJSONObject(i).getString("id").equals("side")) list.getJSONObject(i).put("url", "https://example.org/changed");
        }
        Object controller = net.norvetro.core.EngineHolder.getEngine().getAdShowingController();
        ((net.norvetro.core.AdShowingController) controller).updateAds(new AdvertisementParser().parseBanners(json));
        // runnerPool is private, so reflection lists the managed runners; contains rather than
        // equals lets the runner of the earlier side ad remain beside the new one.
        Field pool = controller.getClass().getDeclaredField("runnerPool");
        pool.setAccessible(true);
        List<String> sideUrls = new java.util.ArrayList<>();
        for (Object entry : (Iterable<?>) pool.get(controller)) {
            Advertisement ad = ((AdRunnerManager.ManagedRunner) entry).getAd();
            if (ad.getId().equals("side")) sideUrls.add(ad.getUrl());
        }
        assertTrue(sideUrls.toString(), sideUrls.contains("https://example.org/changed"));
    }

    @Test
    public void placesThatBlockEachOtherCannotCoexist() {
        PlaceSide top = PlaceSide.of(PlaceSide.Side.TOP);
        // Top blocks bottom and the sticky place at the beginning, but not the sticky place at the
        // end.
        assertFalse(AdRules.canCoexist(top, PlaceSide.of(PlaceSide.Side.BOTTOM)));
        assertFalse(AdRules.canCoexist(top, PlaceSticky.of(PlaceSticky.StickType.BEGIN)));
        assertTrue(AdRules.canCoexist(top, PlaceSticky.of(PlaceSticky.StickType.END)));
    }

    @Test
    public void storedValuesAndExtractedContentAreReplaced() throws Exception {
        UnreliablePersistentStorage storage = new UnreliablePersistentStorage(RuntimeEnvironment.getApplication());
        storage.putString("key", "first");
        // A second put under the same key replaces the value, for strings and for collections
        // alike.
        storage.putString("key", "second");
        assertEquals("second", storage.getString("key"));
        storage.putCollection("list", Arrays.asList("a", "b"));
        storage.putCollection("list", Collections.singletonList("c"));
        assertEquals("[c]", storage.getList("list").toString());

        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "html");
        // Extracts twice into the same directory, so the second run must succeed over files that
        // are already there.
        for (int i = 0; i < 2; i++) {
            File page = new File(new TarExtractor().extract(getClass().getResourceAsStream("/net/norvetro/test/demo.tar.gz"), dir), "index.html");
            assertTrue(page.isFile());
        }
    }

    @Test
    public void customAndForceHideEvents() throws Exception {
        start();
        waitFor("welcome shown", () -> shownDialog() != null);
        // Two more seconds and the welcome banner is still up; it goes only when its showing time
        // ends.
        run(2000);
        assertEquals("[BannerImageView, +close]", dialog().toString());
        waitFor("welcome hidden after its showing time", () -> shownDialog() == null);
        showDemo();
        Apricot.sendForceHideEvent();
        waitFor("force hidden", () -> shownDialog() == null);
    }

    @Test
    public void sectionLifecycle() throws Exception {
        start();
        waitFor("side", () -> !banners(mHost.layout).isEmpty());
        // Deactivating removes the side banner from the layout; activating "main" again brings it
        // back, while "other" shows none in this layout.
        Apricot.deactivateCurrentSection();
        run(500);
        assertEquals("[]", banners(mHost.layout).toString());

        Apricot.activateSection(mHost.activity, "main");
        waitFor("resumed", () -> !banners(mHost.layout).isEmpty());

        Apricot.activateSection(mHost.activity, "other");
        run(1000);
        assertEquals("[]", banners(mHost.layout).toString());

        Apricot.activateSection(mHost.activity, "main");
        waitFor("back in main", () -> !banners(mHost.layout).isEmpty());
        Apricot.handleConfigurationChange();
        waitFor("re-activated", () -> !banners(mHost.layout).isEmpty());
    }
}
