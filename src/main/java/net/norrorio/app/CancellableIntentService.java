package net.norrorio.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Like IntentService: handles the intents one by one on a worker thread and stops itself
 * when idle. An intent may carry an id ({@link #EXTRA_INTENT_ID}); an intent with action
 * {@link #ACTION_CANCEL} and an id drops the queued intent with that id, or marks the running one
 * as cancelled (see {@link #isCurrentIntentCancelled()}).
 */
public abstract class CancellableIntentService extends Service {
	public static final String ACTION_CANCEL = "net.norrorio.app.CancellableIntentService.action.CANCEL";
	public static final String EXTRA_INTENT_ID = "net.norrorio.app.CancellableIntentService.extra.INTENT_ID";

	private final String name;
	private final LinkedList<Intent> queue = new LinkedList<>();
	private Intent currentIntent;
	private volatile boolean currentIntentCancelled;
	private Thread worker;
	private int lastStartId;

	public CancellableIntentService(String name) {
		this.name = name;
	}

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (queue) {
			lastStartId = startId;
			if (ACTION_CANCEL.equals(intent.getAction())) {
				String id = intent.getStringExtra(EXTRA_INTENT_ID);
				for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
					if (hasId(it.next(), id)) it.remove();
				}
				if (currentIntent != null && hasId(currentIntent, id)) currentIntentCancelled = true;
				if (worker == null) stopSelf(startId);
			} else {
				queue.add(intent);
				if (worker == null) {
					worker = new Thread(new Runnable() {
						@Override
						public void run() {
							work();
						}
					}, "CancellableIntentService[" + name + "]");
					worker.start();
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void work() {
		while (true) {
			Intent intent;
			synchronized (queue) {
				currentIntent = null;
				if (queue.isEmpty()) {
					worker = null;
					stopSelf(lastStartId);
					return;
				}
				intent = queue.removeFirst();
				currentIntent = intent;
				currentIntentCancelled = false;
			}
			onHandleIntent(intent);
		}
	}

	private static boolean hasId(Intent intent, String id) {
		return id != null && id.equals(intent.getStringExtra(EXTRA_INTENT_ID));
	}

	/**
	 * @return whether an intent with this id is queued or being handled
	 */
	public boolean hasIntent(String id) {
		synchronized (queue) {
			if (currentIntent != null && hasId(currentIntent, id)) return true;
			for (Intent intent : queue) {
				if (hasId(intent, id)) return true;
			}
			return false;
		}
	}

	/**
	 * @return whether the intent being handled was cancelled; called from {@link #onHandleIntent}
	 */
	protected boolean isCurrentIntentCancelled() {
		return currentIntentCancelled;
	}
}
