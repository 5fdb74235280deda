/*
 * Drives the main kiosk screen end to end under Robolectric. Most tests start a local
 * StoreApiServer and the app through KioskTestSupport, then click pager buttons, menu items and
 * dialog entries and check what the screen shows. The helpers read the screen back: pages() walks
 * the pager to collect each issue's title, currentPage() finds the shown issue's view by its item
 * id tag, and action() picks the button inside that view. Work done on other threads or in started
 * services only shows up after waitFor or runStartedServices pump the main looper, so assertions
 * follow one of those. setUp wipes singletons and recorded dialogs so each test starts from an
 * empty process.
 */
package ru.solnonix.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.runStartedServices;
import static ru.solnonix.kiosk.KioskTestSupport.startApp;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.views.PagerItemView;
import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class AMainTest {
    /**
     * Null until a test starts the store; tearDown stops it only when set, since
     * retryAfterTheStoreComesBack starts it late and infoTabsEmailAndHome never starts it.
     */
    private StoreApiServer mServer;
    private AMain mActivity;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // Clears the remembered dialogs so getLatestDialog in chooseInDialog cannot return one
        // left over from an earlier test.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
        KioskTestSupport.closeApp();
    }

    /**
     * The region dialog shown after start must be answered before any issue appears; the wait ends
     * once the pager has pages and no title contains "Петербурга", so only the chosen region's
     * issues are on screen.
     */
    private void start() throws Exception {
        mServer = startStore();
        mActivity = startApp();
        chooseInDialog("Москва");
        waitFor(() -> pages().size() > 0 && !pages().toString().contains("Петербурга"));
    }

    private ViewPager pager() {
        return (ViewPager) mActivity.findViewById(R.id.content);
    }

    /** the issue titles of the pager's pages */
    private List<String> pages() {
        List<String> titles = new ArrayList<>();
        FMainPager fragment = (FMainPager) mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns an empty list while the fragment, pager or adapter is not in place yet, which
        // lets waitFor poll it before the screen is built.
        if (fragment == null || pager() == null || pager().getAdapter() == null) return titles;
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            // The title view shows only the current issue, so each index is made current in turn,
            // without animation, and its title read.
            pager().setCurrentItem(i, false);
            titles.add(title());
        }
        // Leaves the pager on the first issue, so any call to pages(), even inside a waitFor
        // condition, also moves the screen back to index 0.
        pager().setCurrentItem(0, false);
        return titles;
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.title)).getText().toString();
    }

    private PagerItemView currentPage() {
        // instantiateItem returns the adapter's ItemModel for the current position; its item id is
        // the tag the page view carries, so findViewWithTag finds that page among the pager's
        // children.
        String id = pager().getAdapter() == null ? null : ((ListDataModel.ItemModel) pager().getAdapter()
                .instantiateItem(pager(), pager().getCurrentItem())).getItem().getId();
        return (PagerItemView) pager().findViewWithTag(id);
    }

    private Button action() {
        // Child 3 of a page view is the action button and child 2 its status text, as
        // itemActionsBuyDownloadAndCancel uses them; changing the order of the page layout's
        // children breaks both.
        return (Button) currentPage().getChildAt(3);
    }

    private void chooseInDialog(String item) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Entries are matched by their shown text; a text missing from the dialog gives index -1.
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(items.indexOf(item));
    }

    private void menu(int id) {
        // Calls the handler with a bare RoboMenuItem carrying only the id, so no inflated menu is
        // needed.
        mActivity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void startShowsRecentKioskIssuesAndPages() throws Exception {
        start();
        // Six recent issues, newest first; №4 is not in the kiosk list and turns up in the library
        // in the next test.
        assertEquals("[Вести Москвы №8, Вести Москвы №7, Вести Москвы №6, Вести Москвы №5, Вести Москвы №3, Вести Москвы №2]", pages().toString());
        assertEquals("Вести Москвы №8", title());
        assertFalse(mActivity.findViewById(R.id.page_prev).isEnabled());

        mActivity.findViewById(R.id.page_next).performClick();
        assertEquals("Вести Москвы №7", title());
        assertTrue(mActivity.findViewById(R.id.page_prev).isEnabled());
        mActivity.findViewById(R.id.page_prev).performClick();
        assertEquals("Вести Москвы №8", title());
        // Five clicks from index 0 reach the last index, 5, where next is disabled.
        for (int i = 0; i < 5; i++) mActivity.findViewById(R.id.page_next).performClick();
        assertEquals("Вести Москвы №2", title());
        assertFalse(mActivity.findViewById(R.id.page_next).isEnabled());
    }

    @Test
    public void itemActionsBuyDownloadAndCancel() throws Exception {
        start();
        // Index 2 of the list checked in the first test is №6.
        pager().setCurrentItem(2, false);
        assertEquals("Вести Москвы №6", title());
        action().performClick();                      // zero-price issue: bought at once
        // Calling pages() in the condition also returns the pager to index 0.
        waitFor(() -> !pages().contains("Вести Москвы №6"));

        assertEquals("Купить", action().getText().toString());
        action().performClick();                      // paid issue: billing answers unpaid
        waitFor(() -> true);
        // After pages() moved the pager back, the current page is the first issue, №8.
        assertEquals("Вести Москвы №8", title());
        assertEquals("Купить", action().getText().toString());

        mActivity.findViewById(R.id.section_library).performClick();
        // The library now holds the issue just taken for free and №4.
        waitFor(() -> pages().size() == 2);
        assertEquals("[Вести Москвы №6, Вести Москвы №4]", pages().toString());
        assertEquals("Скачать", action().getText().toString());

        // A 100 ms delay per chunk keeps the download running long enough for the cancel state to
        // be seen.
        mServer.setChunkDelayMillis(100);
        action().performClick();
        // Robolectric does not run started services by itself, so each click that starts
        // SDownloader is followed by runStartedServices.
        runStartedServices();
        waitFor(() -> action().getText().toString().equals("Отменить"));
        // Captured once and read again by the last waitFor, which relies on the page keeping this
        // same view.
        TextView status = (TextView) currentPage().getChildAt(2);
        assertTrue(status.getText().toString().startsWith("Загрузка: "));
        action().performClick();                      // cancel
        runStartedServices();
        waitFor(() -> action().getText().toString().equals("Скачать"));

        mServer.setChunkDelayMillis(0);
        action().performClick();
        runStartedServices();
        waitFor(() -> "Сохранено".equals(status.getText().toString()));
    }

    @Test
    public void menuRegionPeriodSubscribeAndInfo() throws Exception {
        start();
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        // With a usable engine the retry item stays hidden.
        assertFalse(menu.findItem(R.id.action_retry).isVisible());
        assertTrue(menu.findItem(R.id.action_period).isVisible());

        menu(R.id.action_region);
        chooseInDialog("Санкт-Петербург");
        // Choosing the other region replaces the list with that region's two issues.
        waitFor(() -> pages().toString().equals("[Вести Петербурга №3, Вести Петербурга №1]"));

        menu(R.id.action_period);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The period dialog lists the fixed filters followed by one entry per year.
        assertEquals("[Последние, Все, Архив, 2025 год, 2026 год]", Arrays.toString(shadowOf(dialog).getItems()));
        chooseInDialog("2026 год");
        // The 2026 filter keeps only the issue from that year.
        waitFor(() -> pages().toString().equals("[Вести Петербурга №3]"));

        menu(R.id.action_subscribe);
        chooseInDialog("Подписка на год");
        waitFor(() -> true);
        // After the yearly subscription is chosen the engine reports no active subscription, and
        // the issue list stays as it was.
        assertNull(SEngine.getRunningInstance().getActiveSubscription());
        assertEquals("[Вести Петербурга №3]", pages().toString());

        menu(R.id.action_info);
        // Starting AInfo is only recorded by Robolectric, so the check reads the next started
        // activity.
        assertEquals(AInfo.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryAfterTheStoreComesBack() throws Exception {
        // The app is started with no store listening, so the engine comes up unusable.
        mActivity = startApp();
        assertEquals(SEngine.EngineUsabilityState.UNUSABLE, SEngine.getRunningInstance().getUsabilityState());
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_retry).isVisible());

        // The store starts only now, on the port the app reads from its URL resource.
        mServer = startStore();
        menu(R.id.action_retry);
        waitFor(() -> SEngine.getRunningInstance().isFullyFunctional());
        // The region dialog appears only once the engine works.
        chooseInDialog("Москва");
        waitFor(() -> pages().size() == 6);
    }

    @Test
    public void infoTabsEmailAndHome() {
        // AInfo is built without a store or an engine.
        AInfo info = Robolectric.buildActivity(AInfo.class).setup().get();
        ViewPager pager = (ViewPager) info.findViewById(R.id.pager);
        assertEquals("Вопросы", pager.getAdapter().getPageTitle(0));
        assertEquals("Как читать", pager.getAdapter().getPageTitle(1));
        assertEquals("О программе", pager.getAdapter().getPageTitle(2));
        ArrayList<View> texts = new ArrayList<>();
        pager.findViewsWithText(texts, "Как купить выпуск?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, texts.size());

        info.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_email));
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the email intent as EXTRA_INTENT; its data string is the
        // percent-encoded mailto URI.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support%40solnonix.ru?subject=%D0%9A%D0%B8%D0%BE%D1%81%D0%BA%3A%20%D0%BE%D1%82%D0%B7%D1%8B%D0%B2",
                email.getDataString());

        // The home icon's own view may not take clicks, so the loop climbs to the first clickable
        // ancestor.
        View home = info.getWindow().getDecorView().findViewById(android.R.id.home);
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        // A down touch followed by an up touch makes a click; the looper is then idled so the
        // posted click runs before the checks.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AMain.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }
}
