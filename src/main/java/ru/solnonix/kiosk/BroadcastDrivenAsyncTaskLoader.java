/*
 * AsyncTaskLoader that caches its last result and treats each local broadcast carrying one of the
 * given actions as a content change. The receiver is registered on the first start and kept until
 * reset, so a broadcast arriving while stopped is remembered by the loader's content-changed flag
 * and causes a reload on the next start.
 */
package ru.solnonix.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loader, перезагружающий данные при получении локальных широковещательных сообщений
 * с заданными действиями. Хранит последний результат и отдаёт его повторно.
 */
public abstract class BroadcastDrivenAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
	private final String[] mActions;
	private T mData;
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onContentChanged();
		}
	};

	public BroadcastDrivenAsyncTaskLoader(Context context, String... actions) {
		super(context);
		mActions = actions;
	}

	@Override
	public void deliverResult(T data) {
		// Results arriving after reset are dropped; while stopped they are only cached for the
		// next start.
		if (isReset()) return;
		mData = data;
		if (isStarted()) super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (!mReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			for (String action : mActions) filter.addAction(action);
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
			mReceiverRegistered = true;
		}
		if (mData != null) deliverResult(mData);
		// Reloads when nothing is cached or a broadcast came in while stopped; otherwise the
		// cached result alone is redelivered.
		if (takeContentChanged() || mData == null) forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (mReceiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		mData = null;
	}
}
