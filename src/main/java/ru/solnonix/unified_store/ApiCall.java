/*
 * Abstract base holding the HTTP method and URL of an API request, both fixed at construction.
 */
package ru.solnonix.unified_store;

/**
 * Обобщенная базовая модель для запросов к API
 */
public abstract class ApiCall {
	private final Method method;
	private final String url;

	public ApiCall(Method method, String url) {
		// Null arguments fail with IllegalArgumentException naming the parameter.
		if (method == null)
			throw new IllegalArgumentException("method");
		this.method = method;

		if (url == null)
			throw new IllegalArgumentException("url");
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Method getMethod() {
		return method;
	}
}
