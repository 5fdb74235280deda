package net.norrorio.app;

import android.os.Binder;

/**
 * Binder of a service used in the same process: hands out the service itself.
 */
public class LocalServiceBinder<S> extends Binder {
	private final S service;

	public LocalServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
