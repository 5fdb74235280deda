/*
 * Starts a local StoreApiServer and the app as a user would, then prints what the first screen
 * shows instead of asserting it. The printout covers the engine state, the region dialog, the
 * section and period, the pager position and buttons, the text of each issue view and the visible
 * menu items. It answers the region dialog with its first entry when one is showing, waits for
 * pages, and saves a screenshot to target/kiosk.png. The app and the store are shut down in
 * finally even if a step fails.
 */
package ru.solnonix.kiosk;

import static org.robolectric.Shadows.shadowOf;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.startApp;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import net.norrorio.WidgetsExample;

import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.storeapi.StoreApiServer;

/** The app's start: the store-API stand-in, AMain as the launcher creates it, what the screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunKiosk {

    @Test
    public void run() throws Exception {
        freshProcess();
        StoreApiServer server = startStore();
        try {
            AMain activity = startApp();
            SEngine engine = SEngine.getRunningInstance();
            System.out.println("Engine: " + engine.getRunState() + " / " + engine.getUsabilityState());

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The dialog is handled only when one is showing, as when no region has been chosen
            // yet.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + java.util.Arrays.toString(shadowOf(dialog).getItems()));
                // Picks the first listed region.
                shadowOf(dialog).clickOnItem(0);
                System.out.println("Selected region: " + engine.getSelectedRegion().getTitle());
            }
            ViewPager pager = (ViewPager) activity.findViewById(R.id.content);
            // Waits until the adapter exists and holds at least one issue.
            waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

            System.out.println("Section: " + activity.getSection()
                    + "  (period: " + activity.getCoordinates().getDateFilter().getDateFilterMode() + ")");
            System.out.println("Pages: " + pager.getAdapter().getCount()
                    + ", page " + (pager.getCurrentItem() + 1)
                    + ", title: " + ((TextView) activity.findViewById(R.id.title)).getText()
                    + ", prev enabled: " + activity.findViewById(R.id.page_prev).isEnabled()
                    + ", next enabled: " + activity.findViewById(R.id.page_next).isEnabled());
            // Only the pages the pager currently holds as child views are printed, not every issue
            // in the adapter.
            for (int i = 0; i < pager.getChildCount(); i++) {
                System.out.println("  issue: " + texts(pager.getChildAt(i)));
            }
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                // Hidden items are left out, so the line lists what a user could see in the menu.
                if (menu.getItem(i).isVisible()) items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            System.out.println("Menu:" + items);

            // Rendering the activity to a PNG relies on the NATIVE graphics mode set on the class.
            WidgetsExample.saveScreenshot(activity, "target/kiosk.png");
        } finally {
            KioskTestSupport.closeApp();
            server.stop();
        }
    }

    /**
     * Collects, depth first, the text of every visible, non-empty TextView at or below the view,
     * each as «text» followed by a space; buttons count too, being TextViews, while the visibility
     * of parent groups is not checked.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? "«" + text + "» " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
