package ru.solnonix.unified_store.exceptions;

/**
 * Ошибка при работе с API магазина
 */
public class UnifiedStoreException extends Exception {
	public UnifiedStoreException(Throwable cause) {
		super(cause);
	}
}
