/*
 * Combines StatSender event sending with ManagedService start, stop and running checks.
 */
package net.norvetro.core;

public interface StatSenderService extends ManagedService, StatSender {
}
