/*
 * Test helpers shared by the Apricot tests, built on Robolectric's main looper. freshProcess puts
 * the engine holder back into its dummy state so the next Apricot.init starts anew,
 * sendConnectivity fakes the network state, and host() builds the activity whose layout and footer
 * fields tests inspect. Time moves only through idle(), which advances the looper clock, and
 * run(), which also gives background threads real time. Other helpers read the screen, or use
 * reflection on the engine to find a banner's view and drive its page.
 */
package net.norvetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import net.norvetro.ad_showing.AdContentViewController;
import net.norvetro.ad_showing.AdRun;
import net.norvetro.ad_showing.AdRunner;
import net.norvetro.ad_showing.AdRunnerManager;
import net.norvetro.core.EngineHolder;
import net.norvetro.core.EngineMode;
import net.norvetro.dummy.DummyController;
import net.norvetro.views.ApricotLayout;
import net.norvetro.views.ApricotListFooterView;

/** A host activity as an app embeds Apricot: an ApricotLayout and a list with an ApricotListFooterView. */
public class ApricotTestSupport {
    public Activity activity;
    public ApricotLayout layout;
    public ApricotListFooterView footer;

    /** Apricot as a new process has it: not initialized yet. */
    public static void freshProcess() throws Exception {
        try {
            EngineHolder.getEngine().deactivate();        // stops the previous test's services
        } catch (IllegalArgumentException alreadyGone) {
            // its application's receivers went with it
        }
        // EngineHolder's static state would otherwise carry over from the previous test, so its
        // private fields are reset by reflection.
        Field mode = EngineHolder.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.set(null, EngineMode.DUMMY);
        Field engine = EngineHolder.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(null, new DummyController());
        // Clears the latest-dialog record so shownDialog() cannot return a dialog left by an
        // earlier test.
        ShadowDialog.reset();
    }

    public static void sendConnectivity(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network, or no active network at all when disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Sticky, so a receiver registered later still gets the last state; idle(10) delivers it
        // to receivers already registered.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        idle(10);
    }

    public ApricotTestSupport host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        layout = new ApricotLayout(activity);
        View content = new View(activity);
        layout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // Weight 1 with zero height, the same as the list below, so the two share the screen
        // height equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        params.topMargin = 30;                                          // the layout sits below a bar
        root.addView(layout, params);
        ListView list = new ListView(activity);
        footer = new ApricotListFooterView(activity);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        list.addFooterView(footer);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"Один", "Два", "Три"}));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        idle(10);
        return this;
    }

    /**
     * Advances only the main looper's clock and runs the tasks that fall due; no real time passes,
     * so work on other threads does not progress.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** lets loader threads and the main looper run for the given time */
    public static void run(long millis) {
        // Each step sleeps at least 10 ms of real time and then idles 10 ms, so the looper clock
        // never runs ahead of the wall clock; run(1000) makes at most about 100 steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(10);
        }
    }

    /** the banner views shown under a view: "BannerImageView", "BannerWebView", with a close button as "+close" */
    public static java.util.List<String> banners(View root) {
        java.util.List<String> res = new java.util.ArrayList<>();
        collect(root, res);
        return res;
    }

    private static void collect(View v, java.util.List<String> res) {
        // Invisible and gone views are skipped together with their children, so hidden banners are
        // not counted.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Banner views are recorded without looking inside them; any other Button counts as a
        // close button.
        if (v instanceof net.norvetro.views.banner_views.BannerImageView || v instanceof net.norvetro.views.banner_views.BannerWebView) {
            res.add(v.getClass().getSimpleName());
        } else if (v instanceof android.widget.Button) {
            res.add("+close");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), res);
        }
    }

    /** the view of the banner's current run, found as the engine holds it */
    public static View bannerView(String bannerId) throws Exception {
        Object manager = EngineHolder.getEngine().getAdShowingController();
        // The controller's private runnerPool is read by reflection. A runner matches only while
        // it has a current run, and that run's private view field holds its content controller.
        Field pool = manager.getClass().getDeclaredField("runnerPool");
        pool.setAccessible(true);
        for (Object entry : (Iterable<?>) pool.get(manager)) {
            AdRunner runner = ((AdRunnerManager.ManagedRunner) entry).getRunner();
            if (runner.getAd().getId().equals(bannerId) && runner.getCurrentRun() != null) {
                Field view = AdRun.class.getDeclaredField("view");
                view.setAccessible(true);
                Object controller = view.get(runner.getCurrentRun());
                if (controller != null) return ((AdContentViewController) controller).getView();
            }
        }
        return null;
    }

    /** what an HTML banner's page does: finishes loading, then navigates to an apricot: command */
    public static void page(String bannerId, String command) throws Exception {
        WebView web = (WebView) bannerView(bannerId);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page is first reported as finished, with the last URL the WebView loaded, only for
        // "apricot:loaded". Every command is then offered as a URL navigation, as a page would do.
        if (command.equals("apricot:loaded")) client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, command);
        idle(10);
    }

    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
