package ru.solnonix.unified_store.exceptions;

import java.io.IOException;

/**
 * Ошибка выполнения запроса к API магазина
 */
public class ApiCallException extends UnifiedStoreException {
	public ApiCallException(IOException cause) {
		super(cause);
	}
}
