/*
 * Builds list and JSON-object API calls that all share the one RequestHelper created with the
 * factory. Overloads take either a URL string or a string resource id, which is resolved through
 * the Context. The shorter overloads default the method to GET. Every overload ends in one of the
 * two methods that construct the call objects. List calls also get an equality filter on the
 * newsstand alias.
 */
package ru.solnonix.unified_store;

import android.content.Context;

import net.norrorio.util.RequestHelper;

/**
 * Фабрика запросов к API
 */
public class ApiCallFactory {
	private final Context context;
	private final RequestHelper requestHelper;

	private static final String PARAM_NEWSSTAND = "newsstand.alias";

	public ApiCallFactory(Context context) {
		this.context = context;
		requestHelper = new RequestHelper();
	}

	/**
	 * certResId is a resource id handed to RequestHelper together with the Context; the
	 * one-argument constructor builds its RequestHelper without either.
	 */
	public ApiCallFactory(Context context, int certResId) {
		this.context = context;
		requestHelper = new RequestHelper(context, certResId);
	}

	public RequestHelper getRequestHelper() {
		return requestHelper;
	}

	public LoadListApiCall getLoadListApiCall(Method method, String url, String newsstandAlias) {
		// The alias becomes an EQUAL filter, sent as the parameter newsstand.alias=<alias> because
		// EQUAL adds no operator suffix. addFilter drops it when the filter ends up with no
		// arguments.
		return new LoadListApiCall(requestHelper, method, url).addFilter(PARAM_NEWSSTAND, newsstandAlias);
	}

	public LoadListApiCall getLoadListApiCall(Method method, int urlResourceId, String newsstandAlias) {
		return getLoadListApiCall(method, context.getString(urlResourceId), newsstandAlias);
	}

	public LoadListApiCall getLoadListApiCall(Method method, int urlResourceId, int newsstandAliasResourceId) {
		return getLoadListApiCall(method, context.getString(urlResourceId), context.getString(newsstandAliasResourceId));
	}

	public LoadJsonObjectApiCall getLoadJsonObjectApiCall(Method method, String url) {
		return new LoadJsonObjectApiCall(requestHelper, method, url);
	}

	public LoadJsonObjectApiCall getLoadJsonObjectApiCall(Method method, int urlResourceId) {
		return getLoadJsonObjectApiCall(method, context.getString(urlResourceId));
	}

	public LoadListApiCall getLoadListApiCall(String url, String newsstandAlias) {
		return getLoadListApiCall(Method.GET, url, newsstandAlias);
	}

	public LoadListApiCall getLoadListApiCall(int urlResourceId, String newsstandAlias) {
		return getLoadListApiCall(Method.GET, urlResourceId, newsstandAlias);
	}

	public LoadListApiCall getLoadListApiCall(int urlResourceId, int newsstandAliasResourceId) {
		return getLoadListApiCall(Method.GET, urlResourceId, newsstandAliasResourceId);
	}

	public LoadJsonObjectApiCall getLoadJsonObjectApiCall(String url) {
		return getLoadJsonObjectApiCall(Method.GET, url);
	}

	public LoadJsonObjectApiCall getLoadJsonObjectApiCall(int urlResourceId) {
		return getLoadJsonObjectApiCall(Method.GET, urlResourceId);
	}
}
