/*
 * Static wrappers over android.util.Log that drop a message unless the configured level permits
 * it; the level is fetched from Apricot.getConfig() on every call, so a config change applies to
 * the next message, and logException is gated like error.
 */
package net.norvetro.util;

import android.support.annotation.NonNull;
import android.util.Log;

import net.norvetro.Apricot;
import net.norvetro.ApricotConfig;

public class Logger
{
  private static ApricotConfig.LogLevel currentLevel()
  {
    return Apricot.getConfig().getLogLevel();
  }

  private static boolean isLoggable(@NonNull ApricotConfig.LogLevel logLevel)
  {
    // A message passes when the current level's number is at least the message level's number.
    return currentLevel().getLevel() >= logLevel.getLevel();
  }

  public static void error(final String tag, final String msg)
  {
    if (isLoggable(ApricotConfig.LogLevel.ERROR)) {
      Log.e(tag, msg);
    }
  }

  public static void warn(final String tag, final String msg)
  {
    if (isLoggable(ApricotConfig.LogLevel.WARN)) {
      Log.w(tag, msg);
    }
  }

  public static void debug(final String tag, final String msg)
  {
    if (isLoggable(ApricotConfig.LogLevel.DEBUG)) {
      Log.d(tag, msg);
    }
  }

  public static void logException(final String tag, final String msg, final Throwable thr)
  {
    if (isLoggable(ApricotConfig.LogLevel.ERROR)) {
      Log.e(tag, msg, thr);
    }
  }
}
