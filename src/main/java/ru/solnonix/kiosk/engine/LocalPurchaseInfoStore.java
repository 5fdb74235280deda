/*
 * Keeps proofs of purchase on disk and answers whether an Item is covered by one. Each Purchase is
 * classified by item type and written as a JSON object of purchase string and signature, XORed
 * with the package name. It is filed under its item id or under a subscription date interval, in
 * one of two subdirectories. Two in-memory sets mirror those file names: loadFileList fills them
 * on the first query and each store adds to them. Lookups check item ids first, then whether any
 * stored interval contains the item's publish date. getPurchaseProof reads the matching file back
 * and re-checks package name, item id or interval before returning it.
 */
package ru.solnonix.kiosk.engine;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import lombok.NonNull;

import net.norrorio.util.GsonHelper;
import net.norrorio.util.StreamUtils;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.DateInterval;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.PurchaseProof;
import ru.solnonix.kiosk.data.Subscription;
import ru.solnonix.kiosk.iab.Purchase;
import ru.solnonix.kiosk.util.ByteUtils;
import ru.solnonix.kiosk.util.KioskDateUtils;

/**
 * Хранилище фактов покупок, позволяет сохранять покупки,
 * находить покупки для выпуска,
 * получать из оных необходимые данные.
 * <br><br>
 * Для покупки одного выпуска выдается {@link PurchaseProof}:
 * строка с информацией, подтверждающей покупку в Google Play Store (<code>INAPP_PURCHASE_DATA</code>)
 * и цифровая подпись этой строки.
 * <br><br>
 * Файл покупки выпуска называется по id выпуска, файл подписки - по её интервалу дат.
 * <br><br>
 * Файл с самими данными состоит из закодированной
 * версии строки <code>{"p": строка покупки, "s": цифровая подпись}</code>.
 */
public class LocalPurchaseInfoStore {

    /**
     * Application context taken from whatever context the caller passes; it supplies the files
     * directory and the package name used as the coding key.
     */
    private final Context mApplicationContext;

    /**
     * Resource values read once in the constructor: the two SKUs choose a duration in
     * getFallbackDuration, and the adjust date is used when a developer payload has no
     * adjust_date.
     */
    private final String mFallbackSubscriptionYearSKU;
    private final String mFallbackSubscriptionMonthSKU;
    private final String mFallbackSubscriptionAdjustDate;

    private static final Object sLock = new Object();

    private static LocalPurchaseInfoStore sInstance = null;

    /**
     * Creates the instance under sLock on the first call only; later calls only null-check their
     * context, so the first caller's resources fix the fallback values for the life of the
     * process.
     */
    public static LocalPurchaseInfoStore getInstance(@NonNull Context context) {
        if (context == null) { throw new NullPointerException("context"); }

        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LocalPurchaseInfoStore(context);
            }

            return sInstance;
        }
    }

    private LocalPurchaseInfoStore(@NonNull Context context) {
        if (context == null) { throw new NullPointerException("context"); }

        mApplicationContext = context.getApplicationContext();

        mFallbackSubscriptionYearSKU = context.getString(R.string.fallback_subscription_year_sku);
        mFallbackSubscriptionMonthSKU = context.getString(R.string.fallback_subscription_month_sku);
        mFallbackSubscriptionAdjustDate = context.getString(R.string.fallback_subscription_adjust_date);
    }

    // ---

    private static final String TAG = "LocalPurchaseInfoStore";

    /**
     * Keys of the JSON object that store writes and read requires; read fails on a file lacking
     * either key.
     */
    private static final String FIELD_PURCHASE = "p";
    private static final String FIELD_SIGNATURE = "s";

    /**
     * File names in these subdirectories are item ids and DateInterval.toString() values, which
     * loadFileList turns back into cache entries.
     */
    private static final String DIR_ITEMS = "items";
    private static final String DIR_SUBSCRIPTIONS = "subs";

    /**
     * Hold what loadFileList listed plus what this instance stored; nothing removes entries, so
     * the sets only grow.
     */
    private final Set<String> mItemIdsCache = new HashSet<>();
    private final Set<DateInterval> mSubscriptionsCache = new HashSet<>();

    /**
     * One Calendar reused by getInterval; it is mutable, so each use is synchronized on it.
     */
    private final Calendar mCal = Calendar.getInstance();

    /**
     * While false, each query method calls loadFileList before looking at the caches.
     */
    private boolean mFileListLoaded = false;

    /**
     * Accepts an existing directory or creates it with its parents; throws IOException if neither
     * works, for example when a plain file already has that name.
     */
    private static void ensureDir(@NonNull File file) throws IOException {
        if (file == null) { throw new NullPointerException("file"); }

        if (!(file.isDirectory() || file.mkdirs())) {
            throw new IOException("Couldn't create dir '" + file + "'");
        }
    }

    // ---

    private File getFile(String itemId) {
        // Null in, null out; otherwise the path is purchases/items/<itemId>.
        return itemId == null ? null : new File(new File(getPurchasesStoreDirectory(), DIR_ITEMS), itemId);
    }

    /**
     * Named by toString so that loadFileList can rebuild the interval with DateInterval.parse; the
     * two formats must stay inverse of each other.
     */
    private File getFile(DateInterval inter) {
        return inter == null ? null : new File(new File(getPurchasesStoreDirectory(), DIR_SUBSCRIPTIONS), inter.toString());
    }

    // ---

    private static byte[] bytes(String s) {
        return s == null ? null : ByteUtils.stringToUtf8Bytes(s);
    }

    // Обычный косенький XOR-кодировщик
    private static byte[] code(@NonNull byte[] src, @NonNull byte[] key) {
        if (src == null) { throw new NullPointerException("src"); }
        if (key == null) { throw new NullPointerException("key"); }

        // Byte i is XORed with key[i % key.length], so with a 3-byte key byte 4 uses key[1];
        // applying code twice with the same key returns the input, which is how read undoes store.
        byte[] res = new byte[src.length];

        for (int i = 0; i < res.length; ++ i) {
            res[i] = (byte)(src[i] ^ key[i % key.length]);
        }

        return res;
    }

    private static byte[] code(@NonNull byte[] src, @NonNull String key) {
        if (src == null) { throw new NullPointerException("src"); }
        if (key == null) { throw new NullPointerException("key"); }
        // The key goes through UTF-8, so store and read must both pass the same package name for
        // the round trip to work.
        return code(src, bytes(key));
    }

    // ---

    public void loadFileList() throws IOException {
        // Creates both subdirectories if missing, then adds each file name to the caches without
        // clearing them, so a second call only merges.
        File dirItems = new File(getPurchasesStoreDirectory(), DIR_ITEMS);
        File dirSubscriptions = new File(getPurchasesStoreDirectory(), DIR_SUBSCRIPTIONS);

        ensureDir(dirItems);
        ensureDir(dirSubscriptions);

        for (String fn : dirItems.list()) {
            mItemIdsCache.add(fn);
        }

        for (String fn : dirSubscriptions.list()) {
            mSubscriptionsCache.add(DateInterval.parse(fn));
        }

        // Set only after both listings finish, so an IOException from ensureDir leaves it false
        // and the next query tries again.
        mFileListLoaded = true;
    }

    // ---

    @NonNull
    public File getPurchasesStoreDirectory() {
        // Root of both subdirectories inside the app's private files directory; a new File is
        // built on each call.
        return new File(mApplicationContext.getFilesDir(), "purchases");
    }

    // ---

    private DateInterval getInterval(long purchaseTime, String adjustDate, int duration) {
        long startTime;

        // The start is the purchase time, moved by Subscription.adjustDate when an adjust date is
        // given. The end is counted from the unadjusted purchase date, duration months later via
        // KioskDateUtils.addMonths.
        if (adjustDate == null) {
            startTime = purchaseTime;
        } else {
            synchronized (mCal) {
                mCal.setTimeInMillis(purchaseTime);
                Subscription.adjustDate(mCal, adjustDate);
                startTime = mCal.getTimeInMillis();
            }
        }

        int startDate = KioskDateUtils.fromMillis(startTime);
        int endDate = KioskDateUtils.addMonths(KioskDateUtils.fromMillis(purchaseTime), duration);
        return new DateInterval(startDate, endDate);
    }

    private void store(@NonNull File file,
                       @NonNull String purchaseInfo, @NonNull String signature)
            throws IOException
    {
        if (file == null) { throw new NullPointerException("file"); }
        if (purchaseInfo == null) { throw new NullPointerException("purchaseInfo"); }
        if (signature == null) { throw new NullPointerException("signature"); }

        // Builds {"p": purchaseInfo, "s": signature}, codes its UTF-8 bytes with the package name,
        // writes them to <name>.tmp in the same directory, then renames that onto the target.
        JsonObject data = new JsonObject();
        data.addProperty(FIELD_PURCHASE, purchaseInfo);
        data.addProperty(FIELD_SIGNATURE, signature);

        File dir = file.getParentFile();

        // The parent directory is created on demand, so store works even if loadFileList has not
        // run.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Couldn't create file '" + dir + "'");
        }

        byte[] content = code(bytes(data.toString()), bytes(mApplicationContext.getPackageName()));

        File tmp = new File(dir, file.getName() + ".tmp");

        OutputStream os = new FileOutputStream(tmp);
        // The stream is closed in finally even when write fails; a failed write leaves the .tmp
        // file behind and the target unchanged.
        try { os.write(content); } finally { os.close(); }

        // renameTo reports failure only by returning false, so it is turned into an IOException
        // here.
        if (!tmp.renameTo(file)) {
            throw new IOException("Couldn't rename file '" + tmp + "' to '" + file + "'");
        }
    }

    public void store(@NonNull Purchase p) throws IOException {
        if (p == null) { throw new NullPointerException("p"); }

        // The developer payload must parse as a JSON object or the cast throws. Inapp purchases
        // need item_id in it; subs take adjust_date and duration from it, falling back to the
        // resource adjust date and the SKU-based duration. Other types are only logged and nothing
        // is written.
        JsonObject devPayload = (JsonObject)new JsonParser().parse(p.getDeveloperPayload());

        switch (p.getItemType()) {
            case "inapp": {
                storeItemPurchase(p.getOriginalJson(), p.getSignature(),
                        GsonHelper.reqString(devPayload, "item_id"));
                break;
            }
            case "subs": {
                storeSubscriptionPurchase(p.getOriginalJson(), p.getSignature(),
                        GsonHelper.optString(devPayload, "adjust_date", mFallbackSubscriptionAdjustDate),
                        GsonHelper.optInt(devPayload, "duration", getFallbackDuration(p.getSku())));
                break;
            }
            default: {
                Log.e(TAG, "Unknown purchase type: " + p.getItemType());
            }
        }
    }

    private void storeItemPurchase(@NonNull String purchaseInfo, @NonNull String signature, @NonNull String itemId)
            throws IOException
    {
        if (purchaseInfo == null) { throw new NullPointerException("purchaseInfo"); }
        if (signature == null) { throw new NullPointerException("signature"); }
        if (itemId == null) { throw new NullPointerException("itemId"); }

        // The cache is updated before the write, so if store throws, this instance still reports
        // the item as purchased.
        mItemIdsCache.add(itemId);

        store(getFile(itemId), purchaseInfo, signature);
    }

    private void storeSubscriptionPurchase(@NonNull String purchaseInfo, @NonNull String signature,
                                           @NonNull String adjustDate, int duration)
            throws IOException
    {
        if (purchaseInfo == null) { throw new NullPointerException("purchaseInfo"); }
        if (signature == null) { throw new NullPointerException("signature"); }
        if (adjustDate == null) { throw new NullPointerException("adjustDate"); }

        // The time comes from the purchase JSON string that is saved, so getPurchaseProof can
        // recompute the same interval from the file later.
        long purchaseTime = GsonHelper.reqLong((JsonObject)new JsonParser().parse(purchaseInfo), "purchaseTime");

        DateInterval inter = getInterval(purchaseTime, adjustDate, duration);

        mSubscriptionsCache.add(inter);

        store(getFile(inter), purchaseInfo, signature);
    }

    /**
     * Reverse of store: reads the whole file, XORs it with the package name, decodes UTF-8 and
     * parses JSON; the p and s fields are required.
     */
    private PurchaseProof read(@NonNull File file) throws IOException {
        if (file == null) { throw new NullPointerException("file"); }

        byte[] bytes = StreamUtils.readAllAndClose(new FileInputStream(file));
        byte[] decoded = code(bytes, mApplicationContext.getPackageName());

        String json = ByteUtils.utf8BytesToString(decoded);
        JsonObject o = (JsonObject)new JsonParser().parse(json);
        return new PurchaseProof(GsonHelper.reqString(o, FIELD_PURCHASE), GsonHelper.reqString(o, FIELD_SIGNATURE));
    }

    /**
     * Answers from the caches only and reads no file: true when the item id has a file or any
     * stored interval contains the item's publish date.
     */
    public boolean hasPurchaseProof(@NonNull Item item) throws IOException {
        if (item == null) { throw new NullPointerException("item"); }

        if (!mFileListLoaded) {
            loadFileList();
        }

        if (mItemIdsCache.contains(item.getId())) {
            return true;
        }

        for (DateInterval inter : mSubscriptionsCache) {
            if (inter.contains(item.getPublishDate())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recomputes the key the same way store(Purchase) does. For subs the rebuilt interval must
     * equal a stored one, not merely overlap it. Unknown types are logged and give false.
     */
    public boolean hasPurchaseProof(@NonNull Purchase p) throws IOException {
        if (p == null) { throw new NullPointerException("p"); }

        if (!mFileListLoaded) {
            loadFileList();
        }

        JsonObject devPayload = (JsonObject)new JsonParser().parse(p.getDeveloperPayload());

        boolean result = false;

        switch (p.getItemType()) {
            case "inapp": {
                result = mItemIdsCache.contains(GsonHelper.reqString(devPayload, "item_id"));
                break;
            }
            case "subs": {
                result = mSubscriptionsCache.contains(getInterval(p.getPurchaseTime(),
                        GsonHelper.optString(devPayload, "adjust_date", mFallbackSubscriptionAdjustDate),
                        GsonHelper.optInt(devPayload, "duration", getFallbackDuration(p.getSku()))));
                break;
            }
            default: {
                Log.e(TAG, "Unknown purchase type: " + p.getItemType());
            }
        }

        return result;
    }

    // Для покупок, в которых не указана длительность подписки,
    // она определяется по sku: месячная подписка - один месяц,
    // годовая и неизвестная - двенадцать месяцев.
    private int getFallbackDuration(String sku) {
        if (sku == null) {
            Log.w(TAG, "Unknown fallback subscription sku");
            return 12; // fallback'у самое оно
        } else if (sku.equals(mFallbackSubscriptionMonthSKU)) {
            return 1;
        } else if (sku.equals(mFallbackSubscriptionYearSKU)) {
            return 12;
        } else {
            Log.w(TAG, "Unknown fallback subscription sku '" + sku + "'");
            return 12; // fallback'у самое оно
        }
    }

    /**
     * @throws NullPointerException если <code>item == null</code>
     */
    public PurchaseProof getPurchaseProof(@NonNull Item item) throws IOException {
        if (item == null) { throw new NullPointerException("item"); }

        if (!mFileListLoaded) {
            loadFileList();
        }

        PurchaseProof res;

        // An item-id file is picked first, but a subscription whose interval contains the publish
        // date replaces it; the first such interval in HashSet iteration order wins. With no match
        // the result is null.
        File resFile = null;

        if (mItemIdsCache.contains(item.getId())) {
            resFile = getFile(item.getId());
        }

        for (DateInterval inter : mSubscriptionsCache) {
            if (inter.contains(item.getPublishDate())) {
                resFile = getFile(inter);
                break;
            }
        }

        if (resFile == null) {
            res = null;
        } else {
            res = read(resFile);

            // Десериализуем для перепроверки данных.
            // Сигнатуру не перепроверяем.
            JsonObject o = (JsonObject)new JsonParser().parse(res.getPurchaseInfo());

            // Any mismatch here is an IOException, not null: packageName must equal this app's.
            if (!mApplicationContext.getPackageName().equals(GsonHelper.reqString(o, "packageName"))) {
                throw new IOException("Purchase from another application was read");
            }

            JsonObject devPayload = (JsonObject)new JsonParser().parse(GsonHelper.reqString(o, "developerPayload"));

            String itemId = GsonHelper.optString(devPayload, "item_id");
            // Computed for both kinds, so productId must be present in the purchase JSON even for
            // single-item purchases.
            Integer duration = GsonHelper.optInt(devPayload, "duration", getFallbackDuration(GsonHelper.reqString(o, "productId")));

            // A payload with item_id must name the requested item. Without one, the interval
            // recomputed from purchaseTime, adjust_date and duration must contain the item's
            // publish date.
            if (itemId != null) {
                if (!itemId.equals(item.getId())) {
                    throw new IOException("Purchase for another item was read");
                }
            } else {
                long purchaseTime = GsonHelper.reqLong(o, "purchaseTime");
                String adjustDate = GsonHelper.optString(devPayload, "adjust_date", mFallbackSubscriptionAdjustDate);
                if (!getInterval(purchaseTime, adjustDate, duration).contains(item.getPublishDate())) {
                    throw new IOException("Purchase for inapplicable subscription was read");
                }
            }
        }

        return res;
    }
}
