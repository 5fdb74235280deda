/*
 * Loads one section's items for the host activity's coordinates through loader 0, joins each item
 * with its product and SKU into a list model, and passes it to the subclass to render. Subclasses
 * supply the content view, the scroll state and the shown item views. This class keeps that scroll
 * state across reloads and drops it when the coordinates change. While resumed, download
 * broadcasts refresh each shown item's state from the running engine, and item commands go to the
 * engine or the downloader.
 */
package ru.solnonix.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.engine.SDownloader;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.views.ItemView;

/**
 * Раздел киоска: загружает выпуски раздела для координат активности {@link AMain}
 * и выполняет команды над ними.
 */
public abstract class FMain extends Fragment
		implements LoaderManager.LoaderCallbacks<LItems.Result>, ItemView.ItemCommandHandler {
	private static final String ARG_SECTION = "section";
	private static final int REQUEST_PURCHASE = 1;

	/**
	 * Last scroll state worth restoring; it is kept when a later reload finds no state, so a
	 * reload of an empty list doesn't lose it.
	 */
	private UiState mUiState;
	/**
	 * Set only by onCoordinatesChanged and cleared by the next onLoadFinished, so one load skips
	 * reading the old list's state.
	 */
	private boolean mUiStateReset;

	/**
	 * Re-reads each shown item's state from the engine on any download progress, finish or
	 * failure; with no running engine the broadcast is ignored.
	 */
	private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			SEngine engine = SEngine.getRunningInstance();
			if (engine == null) return;
			for (ItemView view : getItemViews()) {
				// Views not yet bound to a model are skipped, because the state lookup needs the
				// item.
				if (view.getItemModel() != null) {
					view.setItemModel(view.getItemModel(), engine.getItemState(view.getItemModel().getItem()));
				}
			}
		}
	};

	/**
	 * Scroll position as the id, position and pixel offset of the first visible item; the subclass
	 * fills and applies it.
	 */
	@Value
	public static class UiState {
		long firstVisibleItemId;
		int firstVisibleItemPosition;
		int firstVisibleItemOffset;
	}

	/**
	 * The section is stored by enum name, and getSection turns it back with valueOf, so names must
	 * stay stable.
	 */
	public static Bundle constructArguments (@NonNull Section section) {
		if (section == null) throw new NullPointerException("section");
		Bundle args = new Bundle();
		args.putString(ARG_SECTION, section.name());
		return args;
	}

	public Section getSection () {
		Bundle args = getArguments();
		return (args == null) ? null : Section.valueOf(args.getString(ARG_SECTION));
	}

	public abstract View onCreateContentView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract UiState getUiState ();

	protected abstract void restoreUiState (UiState uiState);

	protected abstract void renderData (ListDataModel data);

	protected abstract List<ItemView> getItemViews ();

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateContentView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the only loader; initLoader reuses an existing one after a configuration
		// change instead of reloading.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume () {
		super.onResume();
		IntentFilter filter = new IntentFilter(SDownloader.ACTION_DOWNLOAD_PROGRESS);
		filter.addAction(SDownloader.ACTION_DOWNLOADED);
		filter.addAction(SDownloader.ACTION_DOWNLOAD_FAILED);
		// Registered in onResume and removed in onPause, so broadcasts reach only a resumed
		// fragment; the two calls must stay paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, filter);
	}

	@Override
	public void onPause () {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
		super.onPause();
	}

	/**
	 * Координаты активности изменились: выпуски загружаются заново.
	 */
	public void onCoordinatesChanged () {
		mUiState = null;
		mUiStateReset = true;
		// restartLoader discards the old load so results for the previous coordinates are not
		// delivered.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<LItems.Result> onCreateLoader (int id, Bundle args) {
		// The host activity must be AMain, or this cast throws; the coordinates are read when the
		// loader is created.
		return new LItems(getActivity(), getSection(), ((AMain)getActivity()).getCoordinates());
	}

	@Override
	public void onLoadFinished (Loader<LItems.Result> loader, LItems.Result result) {
		// the list still shown is for the old coordinates: its state is not kept
		UiState state = mUiStateReset ? null : getUiState();
		// After a coordinate change the state is null, so mUiState stays null and the new list
		// starts at the top.
		mUiStateReset = false;
		if (state != null) mUiState = state;

		ListDataModel data = null;
		// Null items leave data null, and the subclass is asked to render nothing.
		if (result.getItems() != null) {
			List<ListDataModel.ItemModel> models = new ArrayList<>();
			for (Item item : result.getItems()) {
				// An item without a product id, or whose id is not in the map, gets a null product
				// and so a null SKU.
				Product product = (item.getProductPrimaryId() == null) ? null : result.getProductIdMap().get(item.getProductPrimaryId());
				models.add(new ListDataModel.ItemModel(item, product,
						(product == null) ? null : result.getSkusMap().get(product.getMarketSku())));
			}
			// The section and coordinates come from the loader that ran, not from the fragment's
			// current ones.
			LItems lItems = (LItems)loader;
			data = new ListDataModel(lItems.getSection(), lItems.getCoordinates(), models);
		}
		renderData(data);
		// Restored after rendering, so the state applies to the new rows.
		if (mUiState != null) restoreUiState(mUiState);
	}

	@Override
	public void onLoaderReset (Loader<LItems.Result> loader) {
		renderData(null);
	}

	@Override
	public void onBuyItem (ListDataModel.ItemModel model) {
		SEngine engine = SEngine.getRunningInstance();
		// With no running engine the command is dropped without feedback.
		if (engine != null) engine.launchPurchase(getActivity(), REQUEST_PURCHASE, model.getItem());
	}

	@Override
	public void onDownloadItem (ListDataModel.ItemModel model) {
		SEngine engine = SEngine.getRunningInstance();
		if (engine != null) engine.launchDownload(model.getItem());
	}

	@Override
	public void onCancelItem (ListDataModel.ItemModel model) {
		// The download is cancelled by item id through the downloader, without the engine.
		SDownloader.cancelDownload(getActivity(), model.getItem().getId());
	}
}
