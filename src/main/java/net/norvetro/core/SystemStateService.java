package net.norvetro.core;

/**
 * Сервис извлечения и мониторинга информации о состоянии устройства и приложения
 */
public interface SystemStateService extends ManagedService, SystemState {
}
