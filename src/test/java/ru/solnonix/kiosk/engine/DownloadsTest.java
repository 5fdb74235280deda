/*
 * Runs issue downloads and purchases through SEngine and SDownloader against a local
 * StoreApiServer and checks the local broadcasts and files they leave. A receiver registered
 * before the engine starts records bought ids, progress values and the end of each download as
 * "ACTION:id:errorCode", and the tests wait on those lists. Purchases go through IabHelper after
 * acceptPurchase allows the SKU. The cases cover free and bought downloads, a download refused
 * after the server's product mapping changes, a download with the server stopped, and cancelling a
 * running and a queued download.
 */
package ru.solnonix.kiosk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.item;
import static ru.solnonix.kiosk.KioskTestSupport.runStartedServices;
import static ru.solnonix.kiosk.KioskTestSupport.startEngine;
import static ru.solnonix.kiosk.KioskTestSupport.startStore;
import static ru.solnonix.kiosk.KioskTestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.ItemState;
import ru.solnonix.kiosk.iab.IabHelper;
import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One entry per finished or failed download, for example "DOWNLOADED:msk-20251115:0".
     */
    private final List<String> mEnds = new ArrayList<>();
    /**
     * Bytes done per progress broadcast, or -1 when the extra is missing.
     */
    private final List<Long> mProgress = new ArrayList<>();
    private final List<String> mBought = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SEngine.ACTION_ITEM_BOUGHT.equals(intent.getAction())) {
                mBought.add(intent.getStringExtra(SEngine.EXTRA_ITEM_ID));
            } else if (SDownloader.ACTION_DOWNLOAD_PROGRESS.equals(intent.getAction())) {
                mProgress.add(intent.getLongExtra(SDownloader.EXTRA_PROGRESS_DONE, -1));
            } else {
                // The greedy ".*\\." strips everything up to the last dot of the action, leaving
                // its final name; a missing error code counts as 0.
                mEnds.add(intent.getAction().replaceFirst(".*\\.", "") + ":"
                        + intent.getStringExtra(SDownloader.EXTRA_ITEM_ID) + ":"
                        + intent.getIntExtra(SDownloader.EXTRA_ERROR_CODE, 0));
            }
        }
    };
    private StoreApiServer mServer;
    private SEngine mEngine;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        IntentFilter filter = new IntentFilter(SDownloader.ACTION_DOWNLOADED);
        filter.addAction(SDownloader.ACTION_DOWNLOAD_FAILED);
        filter.addAction(SDownloader.ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(SEngine.ACTION_ITEM_BOUGHT);
        // Registered before the store and engine start so no broadcast is missed.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, filter);
        mServer = startStore();
        mEngine = startEngine();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
        mServer.stop();
    }

    /**
     * ends is the total number of ends expected so far in the test, not per call, since mEnds
     * keeps growing.
     */
    private void download(Item item, int ends) {
        mEngine.launchDownload(item);
        runStartedServices();
        waitFor(() -> mEnds.size() == ends);
    }

    @Test
    public void freeAndBoughtIssuesAreSaved() throws Exception {
        Item free = item(mEngine, "msk-20251115");
        download(free, 1);
        assertEquals("[DOWNLOADED:msk-20251115:0]", mEnds.toString());
        assertEquals(ItemState.SAVED, mEngine.getItemState(free));
        // The saved file must be larger than 40000 bytes, the same bound the last progress value
        // has to pass.
        assertTrue(mEngine.getDataStore().getLocalPathForItem("msk-20251115").length() > 40000);
        // Progress starts at 0 bytes done.
        assertEquals(0, (long) mProgress.get(0));
        assertTrue(mProgress.get(mProgress.size() - 1) > 40000);

        Item paid = item(mEngine, "msk-20260315");
        // Lets the billing helper accept a purchase of this in-app SKU.
        IabHelper.acceptPurchase("vesti.issue.msk-20260315", IabHelper.ITEM_TYPE_INAPP);
        // A bare started Activity is enough to host the purchase flow.
        mEngine.launchPurchase(Robolectric.buildActivity(Activity.class).setup().get(), 1, paid);
        // The purchase counts as done only once ACTION_ITEM_BOUGHT reports this id.
        waitFor(() -> mBought.contains(paid.getId()));
        // This is the test's second download end, so the count to wait for is 2.
        download(paid, 2);
        assertEquals("DOWNLOADED:msk-20260315:0", mEnds.get(1));
        assertEquals(ItemState.SAVED, mEngine.getItemState(paid));
    }

    @Test
    public void refusedValidationAndServerDownFail() throws Exception {
        Item paid = item(mEngine, "msk-20260215");
        IabHelper.acceptPurchase("vesti.issue.msk-20260215", IabHelper.ITEM_TYPE_INAPP);
        mEngine.launchPurchase(Robolectric.buildActivity(Activity.class).setup().get(), 1, paid);
        waitFor(() -> mBought.contains(paid.getId()));
        // The product is mapped to another SKU on the server after the purchase, so the download
        // fails with code -3 and the issue stays BOUGHT, unsaved.
        mServer.getCatalogue().getAsJsonObject("products").addProperty("issue.msk-20260215", "vesti.issue.renamed");
        download(paid, 1);
        assertEquals("[DOWNLOAD_FAILED:msk-20260215:-3]", mEnds.toString());
        assertEquals(ItemState.BOUGHT, mEngine.getItemState(paid));

        Item free = item(mEngine, "msk-20251115");
        // With the server down the download fails with code -2 and leaves no file.
        mServer.stop();
        download(free, 2);
        assertEquals("DOWNLOAD_FAILED:msk-20251115:-2", mEnds.get(1));
        assertFalse(mEngine.getDataStore().getLocalPathForItem("msk-20251115").exists());
    }

    @Test
    public void cancelledDownloadsLeaveNoFile() throws Exception {
        // Slow chunks keep the first download running while the second waits behind it.
        mServer.setChunkDelayMillis(100);
        Item running = item(mEngine, "msk-20251115");
        Item queued = item(mEngine, "spb-20251201");
        mEngine.launchDownload(running);
        mEngine.launchDownload(queued);
        runStartedServices();
        waitFor(() -> mProgress.size() > 1);
        // A queued issue already counts as downloading.
        assertTrue(SDownloader.isDownloading("spb-20251201"));

        SDownloader.cancelDownload(mApp, "spb-20251201");
        // The queued issue is cancelled first, then the running one.
        SDownloader.cancelDownload(mApp, "msk-20251115");
        runStartedServices();
        // Only the running download reports an end, failing with code -4; the queued one is
        // dropped without a broadcast.
        waitFor(() -> mEnds.size() == 1);
        // The pause gives any late end broadcast for the queued issue time to arrive before the
        // list is checked.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("[DOWNLOAD_FAILED:msk-20251115:-4]", mEnds.toString());
        assertFalse(mEngine.getDataStore().getLocalPathForItem("msk-20251115").exists());
        assertFalse(mEngine.getDataStore().getLocalPathForItem("spb-20251201").exists());
        assertFalse(SDownloader.isDownloading("msk-20251115"));
        assertFalse(SDownloader.isDownloading("spb-20251201"));
    }
}
