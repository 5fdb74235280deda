/*
 * An ApiCall fixed to GET that collects named string parameters; getParams exposes them as an
 * unmodifiable view of the live map.
 */
package ru.solnonix.unified_store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.solnonix.unified_store.exceptions.UnifiedStoreException;

/**
 * Запрос к API для получения элемента
 */
public class GetApiCall<T> extends ApiCall {
	private final Map<String, String> params = new HashMap<>();

	public GetApiCall(String url) {
		super(Method.GET, url);
	}

	public void setParam(String name, String val) {
		// A null value removes the parameter instead of being stored, so the map never holds null
		// values.
		if (val == null)
			params.remove(name);
		else params.put(name, val);
	}

	public void removeParam(String name) {
		params.remove(name);
	}

	public Map<String, String> getParams() {
		return Collections.unmodifiableMap(params);
	}

	public T execute() throws UnifiedStoreException {
		return null;
	}
}
