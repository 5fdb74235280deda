/*
 * Wraps one private SharedPreferences file, "prefs", behind a single process-wide instance. It
 * stores the selected region, the last reading page per newspaper id and a flag per item id for
 * zero-priced items. Writes use apply(), so they return before the data reaches disk.
 */
package ru.solnonix.kiosk.engine;

import android.content.Context;
import android.content.SharedPreferences;

import lombok.NonNull;

public class PrefsHelper {
	private static PrefsHelper sInstance;
	private static final Object sLock = new Object();
	
	@NonNull
	private final Context mAppContext;
	
	@NonNull
	private final SharedPreferences mPrefs;
	
	private static final String PREF_NAME = "prefs";
	private static final String KEY_REGION = "regionId";
	/**
	 * Per-id keys are prefix plus id; the page defaults to 0 and the bought flag to false when
	 * unset.
	 */
	private static final String KEY_PREFIX_CURRENT_PAGE = "currentPage_";
	private static final String KEY_PREFIX_ZERO_PRICE_BOUGHT = "zeroPriceItemBought_";
	
	/**
	 * Created from the first caller's context; contexts passed on later calls are ignored.
	 */
	public static PrefsHelper getInstance(Context context) {
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new PrefsHelper(context);
			}
		}
		return sInstance;
	}

	private PrefsHelper(@NonNull Context context) {
		if (context == null) { throw new NullPointerException("context"); }

		mAppContext = context.getApplicationContext();
		mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	// ---
	
	public String getSelectedRegionId() {
		return mPrefs.getString(KEY_REGION, null);
	}
	
	public void setSelectedRegionId(String regionId) {
		 // Passing null to putString removes the key, so getSelectedRegionId then returns null
		 // again.
		 mPrefs.edit().putString(KEY_REGION, regionId).apply();
	}
	
	// ---
	
	public int getReadingPage(@NonNull String newspaperId) {
		if (newspaperId == null) { throw new NullPointerException("newspaperId"); }

		return mPrefs.getInt(KEY_PREFIX_CURRENT_PAGE + newspaperId, 0);
	}

	public void setReadingPage(@NonNull String newspaperId, int page) {
		if (newspaperId == null) { throw new NullPointerException("newspaperId"); }

		mPrefs.edit().putInt(KEY_PREFIX_CURRENT_PAGE + newspaperId, page).apply();
	}
	
	// ---
	
	public boolean isZeroPriceItemBought(@NonNull String itemId) {
		if (itemId == null) { throw new NullPointerException("itemId"); }
		
		return mPrefs.getBoolean(KEY_PREFIX_ZERO_PRICE_BOUGHT + itemId, false);
	}

	public void setZeroPriceItemBought(@NonNull String itemId) {
		if (itemId == null) { throw new NullPointerException("itemId"); }
		
		// Only ever sets the flag to true; no method here clears it.
		mPrefs.edit().putBoolean(KEY_PREFIX_ZERO_PRICE_BOUGHT + itemId, true).apply();
	}
}
