/*
 * Runs the library once end to end and prints what happens instead of asserting. It starts the ad
 * server on a free port, points Apricot's config at it, initializes in non-test mode and enters
 * "main" on a host activity. It then polls for the fullscreen dialog and the side and footer
 * banners, prints the server's requests, sends a custom event and waits for statistics, and saves
 * a screenshot.
 */
package net.norvetro;

import static net.norvetro.ApricotTestSupport.*;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.norrorio.WidgetsExample;
import net.norvetro.adserver.AdServer;

/** Apricot's example: an app's activity with an ApricotLayout and a list footer, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApricotExample {

    @Test
    public void run() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the ad server
        // can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AdServer server = new AdServer();
        server.start(port);
        try {
            Apricot.setConfig(ApricotConfig.builder().logLevel(ApricotConfig.LogLevel.ERROR)
                    .adsUrl(server.url("/ads")).statsUrl(server.url("/stats")).build());
            sendConnectivity(true);
            Apricot.init(RuntimeEnvironment.getApplication(), false);
            ApricotTestSupport host = new ApricotTestSupport().host();
            Apricot.activateSection(host.activity, "main");

            // Each run(10) gives loader threads real time and the main looper 10 ms, so this waits
            // up to roughly five seconds for the dialog.
            for (int i = 0; i < 500 && shownDialog() == null; i++) ApricotTestSupport.run(10);
            System.out.println("Fullscreen dialog: " + (shownDialog() == null ? "none" : banners(shownDialog().getWindow().getDecorView())));
            for (int i = 0; i < 1000 && (banners(host.layout).isEmpty() || banners(host.footer).isEmpty()); i++) ApricotTestSupport.run(10);
            System.out.println("After it: dialog " + (shownDialog() == null ? "closed" : "open")
                    + ", ApricotLayout " + banners(host.layout) + ", list footer " + banners(host.footer)
                    + ", static \"promo\" ready: " + Apricot.hasBannersReadyToDisplay("promo"));
            System.out.println("Ad requests: " + server.getAdRequests().size() + ", content downloaded: " + server.getContentRequests());

            Apricot.sendCustomEvent("example", true);
            idle(31000);
            for (int i = 0; i < 300 && server.getEvents().isEmpty(); i++) ApricotTestSupport.run(10);
            System.out.println("Statistics received:");
            for (JSONObject e : server.getEvents()) System.out.println("  " + e);

            WidgetsExample.saveScreenshot(host.activity, "target/apricot.png");
        } finally {
            server.stop();
        }
    }
}
