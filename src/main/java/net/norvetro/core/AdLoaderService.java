package net.norvetro.core;

/**
 * Механизм загрузки объявлений.
 */
public interface AdLoaderService extends AdLoader, ManagedService {
}
