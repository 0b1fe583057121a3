/*
 * Offers two independent timers. start and end measure milliseconds through static fields that
 * every instance shares, so a start on any Timer resets the measurement for all of them. prevTime
 * is kept per instance and counts whole seconds since construction or the last reset.
 */
package oracle.jbo.common;

import java.text.DateFormat;
import java.util.Date;

public class Timer {
  private static long start;
  private static long end;
  private long prevTime;

  public Timer() {
    prevTime = getCurrentTime();
  }

  /** start - set start of timer
  */
  public long start() {
    Timer.start = System.currentTimeMillis();
    // An end of 0 means "not yet ended"; end() records the time only on its first call, so
    // repeated calls return the same duration.
    Timer.end = 0;
    return Timer.start;
  }

  public String startAsTimeStamp() {
    return formatTime(start());
  }

  public long end() {
    if (Timer.end == 0) {
      Timer.end = System.currentTimeMillis();
    }
    return Timer.end - Timer.start;
  }

  public String endAsTimeStamp() {
    return formatTime(end());
  }

  String formatTime(final long time) {
    StringBuffer sb = new StringBuffer();
    sb.append(DateFormat.getDateTimeInstance().format(new Date(time)));
    sb.append("  ");
    // Appends the millisecond part of the value, e.g. 1234567 gives 567.
    sb.append(time % 1000);
    return sb.toString();
  }

  public static long getCurrentTime() {
    // Integer division truncates to whole seconds, so getElapsedTime reports 0 for anything under
    // a second.
    return (System.currentTimeMillis()) / 1000;
  }

  //resets the reference time used for the elapsed time
  public void reset() {
    prevTime = getCurrentTime();
  }

  public long getElapsedTime() {
    return (getCurrentTime() - prevTime);
  }
}
