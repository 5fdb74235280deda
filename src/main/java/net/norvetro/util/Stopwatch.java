/*
 * Sums wall-clock milliseconds over repeated start/stop intervals; a startMillis of 0 marks the
 * stopped state, start while running or stop while stopped throws IllegalStateException, and
 * getElapsed adds the interval still in progress.
 */
package net.norvetro.util;

public class Stopwatch
{
  private long totalMillis;
  private long startMillis;

  public Stopwatch()
  {
    totalMillis = 0;
    startMillis = 0;
  }

  public void start()
  {
    if (isRunning()) {
      throw new IllegalStateException();
    }

    startMillis = System.currentTimeMillis();
  }

  public void stop()
  {
    if (!isRunning()) {
      throw new IllegalStateException();
    }

    totalMillis += (System.currentTimeMillis() - startMillis);
    // Zeroing startMillis is what makes isRunning report false again.
    startMillis = 0;
  }

  public boolean isRunning()
  {
    return startMillis > 0;
  }

  public long getElapsed()
  {
    return totalMillis + getRunningTime();
  }

  public long getRunningTime()
  {
    return isRunning() ? (System.currentTimeMillis() - startMillis) : 0;
  }

  public void reset()
  {
    totalMillis = 0;
    startMillis = 0;
  }
}
