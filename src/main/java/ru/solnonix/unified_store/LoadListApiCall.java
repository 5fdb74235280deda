/*
 * Builds and runs a list query whose response carries the items in a data array. Builder methods
 * accumulate filters, a selected or excluded field list, sort fields and a limit. execute turns
 * these into comma-joined request parameters, sends them by GET or POST through RequestHelper, and
 * returns the data array. Selected and excluded fields are mutually exclusive, and filters without
 * arguments are dropped. I/O errors surface as ApiCallException.
 */
package ru.solnonix.unified_store;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norrorio.util.CollectionUtils;
import net.norrorio.util.GsonHelper;
import net.norrorio.util.RequestHelper;

import ru.solnonix.unified_store.exceptions.ApiCallException;
import ru.solnonix.unified_store.exceptions.UnifiedStoreException;

/**
 * Позволяет загрузить данные с сервера в формате json
 */
public class LoadListApiCall {
	/**
	 * Any limit of zero or below means no limit parameter is sent.
	 */
	public static final int NO_LIMIT = 0;

	private final RequestHelper requestHelper;
	private final String url;
	private final boolean isPost;
	private int limit = NO_LIMIT;

	private final List<Filter> filters = new ArrayList<>();
	private final List<String> fields = new ArrayList<>();
	private final List<String> excludedFields = new ArrayList<>();
	private final List<String> sortBy = new ArrayList<>();

	public LoadListApiCall(RequestHelper requestHelper, Method method, String url) {
		if (requestHelper == null)
			throw new IllegalArgumentException("requestHelper");
		this.requestHelper = requestHelper;

		if (method == null || method == Method.GET)
			isPost = false;
		else if (method == Method.POST)
			isPost = true;
		else throw new IllegalArgumentException("method");

		if (url == null)
			throw new IllegalArgumentException("url");
		this.url = url;
	}

	private void addFilter(Filter filter) {
		// A filter with no arguments is skipped rather than being sent as an empty parameter.
		if (!filter.emptyArguments())
			filters.add(filter);
	}

	public LoadListApiCall addFilter(String fieldName, Operation operation, String... args) {
		addFilter(new Filter(fieldName, operation, args));
		return this;
	}

	public LoadListApiCall addFilter(String fieldName, String arg) {
		addFilter(new Filter(fieldName, Operation.EQUAL, arg));
		return this;
	}

	/**
	 * Ограничивает состав полей, которые будут возвращены в ответе. Список нельзя использовать вместе с addExcludedFields
	 */
	public LoadListApiCall addSelectedFields(String... fields) {
		if (excludedFields.size() > 0)
			throw new IllegalStateException("Cannot include fields: excluded fields are already set");

		this.fields.addAll(Arrays.asList(CollectionUtils.filterNulls(fields)));
		return this;
	}

	/**
	 * Исключает поля, которые не будут возвращены в ответе. Список нельзя исползовать вместе с addSelectedFields
	 */
	public LoadListApiCall addExcludedFields(String... excludedFields) {
		if (fields.size() > 0)
			throw new IllegalStateException("Cannot exclude fields: selected fields are already set");

		this.excludedFields.addAll(Arrays.asList(CollectionUtils.filterNulls(excludedFields)));
		return this;
	}

	public LoadListApiCall setSkeleton() {
		// Replaces any previously selected fields with exactly id and updated_at.
		fields.clear();
		fields.add("id");
		fields.add("updated_at");
		return this;
	}

	public LoadListApiCall setUpdatedAt(long timestamp) {
		// Adds an EQUAL filter, giving updated_at=<timestamp>. A second call keeps both filters in
		// the list, but the later one wins in execute because both use the same parameter key.
		addFilter("updated_at", "" + timestamp);
		return this;
	}

	/**
	 * Задает сортировку
	 *
	 * @param fields поля для сортировки
	 */
	public LoadListApiCall setSortBy(String... fields) {
		// Unlike the two field lists, sort fields are replaced, not appended.
		sortBy.clear();
		sortBy.addAll(Arrays.asList(CollectionUtils.filterNulls(fields)));
		return this;
	}

	/**
	 * Ограничение количества возвращаемых данных. Для указания отсутствия ограничения используис значение LoadListApiCall.NO_LIMIT
	 * Значение по умолчанию - LoadListApiCall.NO_LIMIT
	 */
	public LoadListApiCall setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public JsonArray execute() throws UnifiedStoreException {
		Map<String, String> params = new HashMap<>();
		// Filters with the same expression overwrite each other in the map, so the last one added
		// wins. Arguments are comma-joined, so IN on id with 3 and 7 gives id__in=3,7.
		for (Filter f : filters)
			params.put(f.getFilterExpression(), TextUtils.join(",", f.getArguments()));
		if (sortBy.size() > 0)
			params.put("sort_by", TextUtils.join(",", sortBy));
		if (fields.size() > 0)
			params.put("fields", TextUtils.join(",", fields));
		if (excludedFields.size() > 0)
			params.put("exclude", TextUtils.join(",", excludedFields));
		if (limit > 0)
			params.put("limit", "" + limit);

		try {
			HttpURLConnection conn;
			if (isPost)
				conn = (HttpURLConnection) requestHelper.performPostRequest(url, params);
			else conn = (HttpURLConnection) requestHelper.performGetRequest(url, params);

			InputStream is = RequestHelper.getInputStream(conn);
			try {
				// The body must parse as a JSON object, and its data member is returned through
				// GsonHelper.reqArray.
				return GsonHelper.reqArray((JsonObject) new JsonParser().parse(new InputStreamReader(is)), "data");
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new ApiCallException(e);
		}
	}
}
