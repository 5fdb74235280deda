/*
 * HTTP methods an API call may name; the load calls here accept only GET and POST.
 */
package ru.solnonix.unified_store;

public enum Method {
	GET,
	POST,
	DELETE,
	PUT
}
