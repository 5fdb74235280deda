package net.norvetro.core;

/**
 * Загружает и обслуживает контент.
 */
public interface ContentPreLoaderService extends ManagedService, ContentPreLoader {
}
