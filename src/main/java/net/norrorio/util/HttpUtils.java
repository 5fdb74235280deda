/*
 * Builds URL-encoded query strings, GET URLs, slash-separated URL paths and HTTP date strings.
 * Both constructHttpParams overloads reject empty names, drop pairs whose value is null and encode
 * with UTF-8 through URLEncodedUtils. The map overload reuses the varargs one for its extra pairs,
 * and the GET URL builders append that output to a path.
 */
package net.norrorio.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class HttpUtils {

	/**
	 * @param params pairs of parameterName, parameterValue. E.g., "a", "2", "b", "3"
	 * @return properly escaped parameters' string: "a=2&b=3" 
	 */
	public static String constructHttpParams(String... params) {
		// Names and values alternate, so an odd count leaves a name without a value.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Argument 'params' must be provided in the following form: " + "pName, pVal, pName, pVal, ...");
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i = i + 2) {
			if (params[i] == null || params[i].equals("")) {
				throw new IllegalArgumentException("ParamName must not be empty");
			}
			// A null value drops the whole pair, e.g. "a","2","b",null gives "a=2".
			if (params[i + 1] != null) {
				paramList.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
		}
		// Encodes names and values as UTF-8 and joins pairs with '&'; with no pairs the result is
		// empty.
		return URLEncodedUtils.format(paramList, "utf-8");
	}

	public static String constructHttpParams(Map<String, String> params, String... additionalParams) {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		// A null map counts as empty; otherwise pair order follows the map's iteration order.
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey() == null || e.getKey().equals("")) {
					throw new IllegalArgumentException("ParamName must not be empty");
				}
				if (e.getValue() != null) {
					paramList.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
		}

		String paramsEncoded = URLEncodedUtils.format(paramList, "utf-8");

		String additionalParamsEncoded = constructHttpParams(additionalParams);
		// '&' is added only when both parts are non-empty: {a=1} plus "b","2" gives "a=1&b=2", and
		// an empty map gives just "b=2".
		if (!TextUtils.isEmpty(additionalParamsEncoded)) {
			paramsEncoded += (paramsEncoded.length() == 0 ? "" : "&") + additionalParamsEncoded;
		}
		return paramsEncoded;
	}

	/**
	 * @param params pairs of parameterName, parameterValue. E.g., "a", "2", "b", "3"
	 * @return url with properly escaped parameters
	 */
	public static String constructHttpGetUrl(String path, String... params) {
		String paramString = constructHttpParams(params);
		if (paramString.length() != 0) {
			// A path that already has a query gets the pairs after '&': "/x?k=1" with "a","2"
			// gives "/x?k=1&a=2". With no pairs the path comes back unchanged.
			if (path.indexOf('?') < 0) {
				path += "?" + paramString;
			} else {
				path += "&" + paramString;
			}
		}
		return path;
	}

	public static String constructHttpGetUrl(String path, Map<String, String> params) {
		// Calls the map overload with no additional pairs.
		String paramString = constructHttpParams(params);
		if (paramString.length() != 0) {
			if (path.indexOf('?') < 0) {
				path += "?" + paramString;
			} else {
				path += "&" + paramString;
			}
		}
		return path;
	}

	/**
	 * @param params pairs of parameterName, parameterValue. E.g., "a", "2", "b", "3"
	 * @return properly escaped params in the following form '/a/2/b/3' 
	 */
	public static String constructHttpUrlPath(String baseUrl, String... params) {
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Argument 'params' must be provided in the following form: " + "pName, pVal, pName, pVal, ...");
		}
		if (baseUrl == null || baseUrl.equals("")) {
			throw new IllegalArgumentException("Argument 'baseUrl' must not be empty");
		}
		// One trailing slash is removed so joining with "/" does not double it.
		String res = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		for (int i = 0; i < params.length; i = i + 2) {
			if (params[i] == null || params[i].equals("")) {
				throw new IllegalArgumentException("ParamName must not be empty");
			}
			if (params[i + 1] != null) {
				// in a path a space is %20: a '+' stands for itself
				res += "/" + URLEncoder.encode(params[i]).replace("+", "%20") + "/" + URLEncoder.encode(params[i + 1]).replace("+", "%20");
			}
		}
		return res;
	}

	public static String formatHttpDate(long millis) {
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(millis);
		// Locale.US keeps day and month names in English whatever the device locale; with GMT,
		// millis 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(tmp.getTime());
	}

}
