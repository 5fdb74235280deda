/*
 * Describes and runs one request whose response body is a single JSON object. The constructor
 * accepts only GET (also chosen for a null method) or POST. Before execute the caller supplies
 * either form parameters through setParam or a raw body through setPostData, and the setters
 * refuse to mix the two. execute picks the RequestHelper call from the method and the body, then
 * parses the stream with Gson. I/O failures are wrapped in ApiCallException.
 */
package ru.solnonix.unified_store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.norrorio.util.RequestHelper;

import ru.solnonix.unified_store.exceptions.ApiCallException;
import ru.solnonix.unified_store.exceptions.UnifiedStoreException;

/**
 * Загружает с сервера объект в формате json
 */
public class LoadJsonObjectApiCall {
	private final RequestHelper requestHelper;
	private final String url;
	private final boolean isPost;

	private Map<String, String> params = new HashMap<>();
	private byte[] postData = null;

	public LoadJsonObjectApiCall(RequestHelper requestHelper, Method method, String url) {
		if (requestHelper == null)
			throw new IllegalArgumentException("requestHelper");
		// DELETE and PUT are rejected here even though Method defines them.
		if (method == null || method == Method.GET)
			isPost = false;
		else if (method == Method.POST)
			isPost = true;
		else throw new IllegalArgumentException("method");

		this.requestHelper = requestHelper;
		if (url == null)
			throw new IllegalArgumentException("url");
		this.url = url;
	}

	public LoadJsonObjectApiCall setParam(String name, String val) {
		// Params and a raw body are mutually exclusive, so once a body is set even a null-valued
		// setParam fails; removeParam is still allowed.
		if (postData != null)
			throw new IllegalStateException("Cannot set post param: post data is already set");

		if (val == null)
			params.remove(name);
		else params.put(name, val);
		return this;
	}

	public LoadJsonObjectApiCall removeParam(String name) {
		params.remove(name);
		return this;
	}

	public LoadJsonObjectApiCall setPostData(byte[] data) {
		if (!isPost)
			throw new IllegalStateException("Cannot set post data to GET request");
		if (params.size() > 0)
			throw new IllegalStateException("Cannot set post data: some post params already set");

		postData = data;
		return this;
	}

	public JsonObject execute() throws UnifiedStoreException {
		try {
			HttpURLConnection conn;
			if (isPost) {
				// A POST with no raw body sends the params map instead, and GET always sends
				// params.
				if (postData != null)
					conn = (HttpURLConnection) requestHelper.performPostRequest(url, postData);
				else conn = (HttpURLConnection) requestHelper.performPostRequest(url, params);
			} else conn = (HttpURLConnection) requestHelper.performGetRequest(url, params);

			InputStream is = RequestHelper.getInputStream(conn);
			try {
				// The cast throws ClassCastException rather than ApiCallException if the response
				// is an array or primitive. The finally block closes the stream and disconnects
				// even when parsing throws.
				return (JsonObject) new JsonParser().parse(new InputStreamReader(is));
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new ApiCallException(e);
		}
	}
}
