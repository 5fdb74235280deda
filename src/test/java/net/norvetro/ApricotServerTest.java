/*
 * Integration tests of Apricot in non-test mode against a local ad server, which is started on a
 * free port before each test and stopped after it. Each test resets the engine, reports
 * connectivity as up and points the config at the server. It then calls start() to init, build a
 * host activity and enter "main". Loading runs on real threads, so tests poll with waitFor and
 * check what the server recorded: ad requests, downloaded content and statistics, including across
 * a second freshProcess that acts as a restart.
 */
package net.norvetro;

import static net.norvetro.ApricotTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.norvetro.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ApricotServerTest {
    private AdServer mServer;
    private int mPort;
    private ApricotTestSupport mHost;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        sendConnectivity(true);
        try (ServerSocket s = new ServerSocket(0)) {
            mPort = s.getLocalPort();
        }
        mServer = new AdServer();
        mServer.start(mPort);
        Apricot.setConfig(ApricotConfig.builder().logLevel(ApricotConfig.LogLevel.ERROR)
                .adsUrl(mServer.url("/ads")).statsUrl(mServer.url("/stats")).build());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void start() {
        Apricot.init(RuntimeEnvironment.getApplication(), false);
        mHost = new ApricotTestSupport().host();
        Apricot.activateSection(mHost.activity, "main");
    }

    /**
     * Polls up to 1500 times, each a run(10) of at least 10 ms real time, then asserts once more
     * so a timeout fails with the given message.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) run(10);
        assertTrue(what, condition.call());
    }

    /**
     * Names of the statistics events the server has received so far, in arrival order; an event
     * without a name gives an empty string through optString.
     */
    private List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject e : mServer.getEvents()) names.add(e.optString("event"));
        return names;
    }

    @Test
    public void bannersLoadWithTheDeviceInfoAndShow() throws Exception {
        start();
        waitFor("welcome shown", () -> shownDialog() != null);
        waitFor("side and footer", () -> !banners(mHost.layout).isEmpty() && !banners(mHost.footer).isEmpty());

        // The first ad request carries the device description; 160 dpi and the en/US locale are
        // those of Robolectric's default device.
        JSONObject info = mServer.getAdRequests().get(0).getJSONObject("info");
        assertEquals("ru.solnonix.kiosk", info.getString("application_id"));
        assertEquals("2.5-21-a", info.getString("apricot_version"));
        assertEquals("Android", info.getString("system_name"));
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("system_version"));
        assertEquals(android.os.Build.MODEL, info.getString("device_model"));
        assertEquals(android.os.Build.MANUFACTURER, info.getString("device_manufacturer"));
        assertEquals(32, info.getString("device_id").length());
        assertEquals("en", info.getString("locale_lang"));
        assertEquals("US", info.getString("locale_country"));
        assertEquals(160, info.getInt("screen_dpi"));

        List<String> downloaded = mServer.getContentRequests();
        // Sorted so the check does not depend on the order of the downloads.
        Collections.sort(downloaded);
        assertEquals("[footer.png, side.png, welcome.png]", downloaded.toString());

        freshProcess();                                                  // a new engine: content is kept
        start();
        // Two ad requests in all means the second engine loaded the ads again, while the content
        // count checked next stays at three.
        waitFor("shown again", () -> !banners(mHost.footer).isEmpty() && mServer.getAdRequests().size() == 2);
        assertEquals(3, mServer.getContentRequests().size());
    }

    @Test
    public void statisticsGoOutInBatchesAndSurviveARestart() throws Exception {
        start();
        waitFor("footer", () -> !banners(mHost.footer).isEmpty());
        Apricot.sendCustomEvent("demo", true);
        Apricot.activateSection(mHost.activity, "other");
        idle(31000);
        waitFor("stats", () -> eventNames().contains("section_leave"));
        List<String> names = eventNames();
        // Custom events reach the server with an x_ prefix, as in x_demo.
        for (String e : new String[] {"app_start", "section_enter", "banner_show", "x_demo", "section_leave"}) {
            assertTrue(e + " in " + names, names.contains(e));
        }
        assertEquals("main", mServer.getEvents().get(names.indexOf("app_start")).getString("section"));

        // While the server answers with errors, the batch holding x_queued is not accepted, and
        // the test expects the next engine to send it later.
        mServer.setAnswerErrors(true);
        Apricot.sendCustomEvent("queued", true);
        idle(31000);
        run(1000);
        assertFalse(eventNames().contains("x_queued"));

        freshProcess();                                                  // a new engine, the server back
        mServer.setAnswerErrors(false);
        start();
        // Advances the looper clock so the delayed statistics send falls due; waitFor then gives
        // its thread real time.
        idle(31000);
        waitFor("queued event sent", () -> eventNames().contains("x_queued"));
    }

    @Test
    public void flushBannersCommandReleasesAndReloads() throws Exception {
        start();
        waitFor("footer", () -> !banners(mHost.footer).isEmpty());
        int loads = mServer.getAdRequests().size();
        // After the command is attached, the custom event and the long idle make the engine
        // contact the server; success shows as a new ad request, then a command_perform event.
        mServer.attachCommand("flush_banners");
        Apricot.sendCustomEvent("flush", true);
        idle(31000);
        waitFor("reloaded", () -> mServer.getAdRequests().size() > loads);
        idle(31000);
        waitFor("command reported", () -> eventNames().contains("command_perform"));
        // An empty list prints as [], so "[][]" means neither the footer nor the side layout holds
        // a visible banner.
        assertEquals("released", "[][]", banners(mHost.footer).toString() + banners(mHost.layout));
    }

    @Test
    public void failedLoadIsRetried() throws Exception {
        mServer.setAnswerErrors(true);
        start();
        // One second of real time covers the failed first load; the 31 s idle below lets a delayed
        // retry fall due.
        run(1000);
        assertTrue(banners(mHost.footer).isEmpty());
        mServer.setAnswerErrors(false);
        idle(31000);
        waitFor("banners after the retry", () -> !banners(mHost.footer).isEmpty());
    }

    @Test
    public void staticBannerReadinessFollowsTheSection() throws Exception {
        Apricot.init(RuntimeEnvironment.getApplication(), false);
        mHost = new ApricotTestSupport().host();
        assertFalse(Apricot.hasBannersReadyToDisplay("promo"));
        Apricot.activateSection(mHost.activity, "main");
        waitFor("promo ready", () -> Apricot.hasBannersReadyToDisplay("promo"));
        assertFalse(Apricot.hasBannersReadyToDisplay("elsewhere"));
        Apricot.activateSection(mHost.activity, "other");
        // Checked with no wait: leaving "main" makes promo not ready at once.
        assertFalse(Apricot.hasBannersReadyToDisplay("promo"));
    }

    @Test
    public void offlineNoRequestsAndNoOnlineOnlyBanners() throws Exception {
        sendConnectivity(false);
        start();
        run(1000);
        assertTrue(mServer.getAdRequests().isEmpty());
        sendConnectivity(true);
        waitFor("loading starts", () -> !banners(mHost.footer).isEmpty() && !banners(mHost.layout).isEmpty());

        sendConnectivity(false);
        Apricot.deactivateCurrentSection();
        Apricot.activateSection(mHost.activity, "main");
        run(1000);
        waitFor("footer again", () -> !banners(mHost.footer).isEmpty());
        // The footer comes back from stored content while offline, but the side banner stays out
        // because, as the message says, it is online_only.
        assertTrue("online_only side banner", banners(mHost.layout).isEmpty());
    }
}
