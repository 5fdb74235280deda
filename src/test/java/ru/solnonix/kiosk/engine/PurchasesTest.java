/*
 * Drives SEngine purchases against a local store server. The cases are a free issue, a paid issue
 * that the billing side first declines and then accepts, a year subscription, and the per-issue
 * proofs that LocalPurchaseInfoStore keeps on disk. Bought items and subscriptions are observed
 * through local broadcasts, which the receiver records as text. Item lists are read straight from
 * the LItems loader. New issues are added on the server side by copying an existing newspaper
 * entry. Each test starts from freshProcess with a server, an engine and a set-up Activity to pass
 * to launchPurchase.
 */
package ru.solnonix.kiosk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.solnonix.kiosk.KioskTestSupport.freshProcess;
import static ru.solnonix.kiosk.KioskTestSupport.item;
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

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.solnonix.kiosk.data.ActiveSubscription;
import ru.solnonix.kiosk.data.Coordinates;
import ru.solnonix.kiosk.data.DateFilter;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.ItemState;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.data.Subscription;
import ru.solnonix.kiosk.iab.IabHelper;
import ru.solnonix.kiosk.iab.Purchase;
import ru.solnonix.kiosk.util.KioskDateUtils;
import ru.solnonix.kiosk.LItems;
import ru.solnonix.storeapi.StoreApiServer;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast becomes the action's last dot-separated segment, a colon, then the
            // item id and subscription id joined together. A missing extra turns into the text
            // null, so an item purchase reads as ITEM_BOUGHT:msk-20260115null.
            mBroadcasts.add(intent.getAction().replaceFirst(".*\\.", "") + ":"
                    + intent.getStringExtra(SEngine.EXTRA_ITEM_ID) + intent.getStringExtra(SEngine.EXTRA_SUBSCRIPTION_ID));
        }
    };
    private StoreApiServer mServer;
    private SEngine mEngine;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        IntentFilter filter = new IntentFilter(SEngine.ACTION_ITEM_BOUGHT);
        filter.addAction(SEngine.ACTION_SUBSCRIPTION_BOUGHT);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, filter);
        mServer = startStore();
        mEngine = startEngine();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
        mServer.stop();
    }

    private List<String> ids(Section section) {
        List<String> ids = new ArrayList<>();
        // loadInBackground is called directly on the calling thread. So ids gives the section's
        // items for region msk over all dates as they are at the moment of the call.
        for (Item i : new LItems(mApp, section, new Coordinates("vesti", "msk", DateFilter.ALL)).loadInBackground().getItems()) {
            ids.add(i.getId());
        }
        return ids;
    }

    @Test
    public void zeroPriceIssueIsBoughtAtOnce() throws Exception {
        Item item = item(mEngine, "msk-20260115");
        // The issue starts out unbought and listed in the kiosk. Once it is bought, it is expected
        // to move from KIOSK to LIBRARY.
        assertEquals(ItemState.NOT_BOUGHT, mEngine.getItemState(item));
        assertTrue(ids(Section.KIOSK).contains("msk-20260115"));

        // A zero-priced issue is bought without any acceptance set on the billing helper.
        mEngine.launchPurchase(mActivity, 1, item);
        waitFor(() -> mBroadcasts.size() == 1);
        assertEquals("[ITEM_BOUGHT:msk-20260115null]", mBroadcasts.toString());
        assertEquals(ItemState.BOUGHT, mEngine.getItemState(item));
        assertFalse(ids(Section.KIOSK).contains("msk-20260115"));
        assertTrue(ids(Section.LIBRARY).contains("msk-20260115"));
    }

    @Test
    public void paidIssueIsBoughtOnlyWhenTheMarketAccepts() throws Exception {
        Item item = item(mEngine, "msk-20260315");
        mEngine.launchPurchase(mActivity, 1, item);
        // The sleep and the trivial wait give the declined purchase time to finish. The checks
        // that follow then see its outcome, not a purchase that hasn't run yet.
        Thread.sleep(100);
        waitFor(() -> true);
        assertEquals(ItemState.NOT_BOUGHT, mEngine.getItemState(item));
        assertTrue(mBroadcasts.isEmpty());

        // Once the billing side accepts this sku, the same launch goes through and broadcasts
        // ITEM_BOUGHT.
        IabHelper.acceptPurchase("vesti.issue.msk-20260315", IabHelper.ITEM_TYPE_INAPP);
        mEngine.launchPurchase(mActivity, 1, item);
        waitFor(() -> mBroadcasts.size() == 1);
        assertEquals("[ITEM_BOUGHT:msk-20260315null]", mBroadcasts.toString());
        assertEquals(ItemState.BOUGHT, mEngine.getItemState(item));

        // the proof is kept XOR-coded with the package name, and the purchase is consumed (shared skus)
        byte[] coded = Files.readAllBytes(new File(mApp.getFilesDir(), "purchases/items/msk-20260315").toPath());
        byte[] key = mApp.getPackageName().getBytes("UTF-8");
        // The key repeats over the file: byte i is XORed with key[i % key.length]. XORing again
        // with the same bytes restores the text.
        for (int i = 0; i < coded.length; i++) coded[i] ^= key[i % key.length];
        // The product id appears with backslash-escaped quotes, so the purchase JSON is held as a
        // string value inside the stored text.
        assertTrue(new String(coded, "UTF-8").contains("\\\"productId\\\":\\\"vesti.issue.msk-20260315\\\""));
        final List<Purchase> owned = new ArrayList<>();
        // The inventory is queried without product details. The callback collects every purchase
        // still owned, and that list must stay empty.
        mEngine.getIabHelper().queryInventoryAsync(false, null, (r, inv) -> owned.addAll(inv.getPurchases()));
        waitFor(() -> true);
        assertTrue(owned.isEmpty());
    }

    @Test
    public void subscriptionCoversIssuesFromItsAdjustedStart() throws Exception {
        // The first catalogue subscription is the yearly one, as the product id check confirms.
        Subscription year = mEngine.getSubscriptions().get(0);
        assertEquals("sub.year", year.getProductId());
        // Without acceptance, the launch leaves no active subscription.
        mEngine.launchPurchase(mActivity, 1, year);
        waitFor(() -> true);
        assertNull(mEngine.getActiveSubscription());

        // Two issues are added to the server catalogue, dated today and one month earlier, to test
        // where the subscription's coverage begins.
        int today = KioskDateUtils.fromMillis(System.currentTimeMillis());
        int monthAgo = KioskDateUtils.addMonths(today, -1);
        addIssue("msk-" + today, today);
        addIssue("msk-" + monthAgo, monthAgo);

        IabHelper.acceptPurchase("vesti.subscription.year", IabHelper.ITEM_TYPE_SUBS);
        mEngine.launchPurchase(mActivity, 1, year);
        waitFor(() -> mBroadcasts.size() == 1);
        assertEquals("[SUBSCRIPTION_BOUGHT:nullsub.year]", mBroadcasts.toString());

        ActiveSubscription active = mEngine.getActiveSubscription();
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(active.getBeginDate());
        // The expected begin is today passed through roundToMonth, and the end is exactly one year
        // later. Both are compared as yyyymmdd ints.
        assertEquals(KioskDateUtils.roundToMonth(today), KioskDateUtils.fromCalendar(begin));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(active.getEndDate());
        assertEquals(KioskDateUtils.addYears(KioskDateUtils.roundToMonth(today), 1), KioskDateUtils.fromCalendar(end));

        assertEquals(ItemState.BOUGHT, mEngine.getItemState(item(mEngine, "msk-" + today)));
        // The issue dated a month back lies before the adjusted begin and stays unbought, while
        // today's issue is covered.
        assertEquals(ItemState.NOT_BOUGHT, mEngine.getItemState(item(mEngine, "msk-" + monthAgo)));

        // after a restart the inventory is empty, and the stored proofs still count
        Item issue = item(mEngine, "msk-" + today);
        // A paid issue is bought as well, which gives a second broadcast and a second stored proof
        // before the restart.
        IabHelper.acceptPurchase("vesti.issue.msk-20260315", IabHelper.ITEM_TYPE_INAPP);
        mEngine.launchPurchase(mActivity, 1, item(mEngine, "msk-20260315"));
        waitFor(() -> mBroadcasts.size() == 2);
        freshProcess();
        mEngine = startEngine();
        // After the restart no active subscription is known. Yet today's issue and the paid issue
        // stay BOUGHT, and the older issue still does not.
        assertNull(mEngine.getActiveSubscription());
        assertEquals(ItemState.BOUGHT, mEngine.getItemState(issue));
        assertEquals(ItemState.BOUGHT, mEngine.getItemState(item(mEngine, "msk-20260315")));
        assertEquals(ItemState.NOT_BOUGHT, mEngine.getItemState(item(mEngine, "msk-" + monthAgo)));
        // A proof exists for today's issue even though it was covered only by the subscription.
        assertNotNull(LocalPurchaseInfoStore.getInstance(mApp).getPurchaseProof(issue));
    }

    @Test
    public void proofForAnotherIssueOrPackageIsRefused() throws Exception {
        LocalPurchaseInfoStore store = LocalPurchaseInfoStore.getInstance(mApp);
        // A proof whose packageName is not this app's is stored, then refused on read with the
        // message checked below.
        store.store(purchase("other.package", "msk-20260315"));
        try {
            store.getPurchaseProof(item(mEngine, "msk-20260315"));
            fail();
        } catch (IOException expected) {
            assertEquals("Purchase from another application was read", expected.getMessage());
        }

        // A valid proof is copied under another issue's file name. Reading it for that issue is
        // refused, because its payload names msk-20260215.
        store.store(purchase(mApp.getPackageName(), "msk-20260215"));
        File dir = new File(store.getPurchasesStoreDirectory(), "items");
        Files.copy(new File(dir, "msk-20260215").toPath(), new File(dir, "msk-20251215").toPath());
        freshProcess();
        // The store is fetched anew after freshProcess, so the files are read through a new
        // instance.
        store = LocalPurchaseInfoStore.getInstance(mApp);
        assertNotNull(store.getPurchaseProof(item(mEngine, "msk-20260215")));
        try {
            store.getPurchaseProof(item(mEngine, "msk-20251215"));
            fail();
        } catch (IOException expected) {
            assertEquals("Purchase for another item was read", expected.getMessage());
        }
    }

    /**
     * Builds a purchase in the billing JSON shape: the package, product id vesti.issue.<itemId>,
     * the current time and a developer payload. The payload is itself a JSON string naming the
     * item, and the signature is a fixed text.
     */
    private static Purchase purchase(String packageName, String itemId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("item_id", itemId);
        JsonObject info = new JsonObject();
        info.addProperty("packageName", packageName);
        info.addProperty("productId", "vesti.issue." + itemId);
        info.addProperty("purchaseTime", System.currentTimeMillis());
        info.addProperty("developerPayload", payload.toString());
        return new Purchase(IabHelper.ITEM_TYPE_INAPP, info.toString(), "signature");
    }

    private void addIssue(String id, int date) {
        // The eighth catalogue newspaper serves as a template, and deepCopy keeps the edits off
        // the original entry.
        JsonObject issue = mServer.getCatalogue().getAsJsonArray("newspapers").get(7).getAsJsonObject().deepCopy();
        issue.addProperty("id", id);
        issue.addProperty("published_date", date);
        // The primary product issue.<id> is mapped under products to the market sku
        // vesti.issue.<id>, the sku that acceptPurchase is later given.
        issue.getAsJsonObject("product").addProperty("primary_product_id", "issue." + id);
        mServer.getCatalogue().getAsJsonArray("newspapers").add(issue);
        mServer.getCatalogue().getAsJsonObject("products").addProperty("issue." + id, "vesti.issue." + id);
    }
}
