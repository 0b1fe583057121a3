/*
 * Times framework events by id. startEvent records a start time under a fresh id in a shared map,
 * and addComment appends text to the open event. endEvent removes the event and prints its group
 * name, comments and elapsed milliseconds to standard output. All access to the shared map is
 * synchronized on the class. These methods do not read isActive themselves.
 */
package oracle.jbo.common;

import java.util.HashMap;

/**
 * Times events of the framework (connecting, creating statements, running queries, ...). While
 * isActive is set, callers start an event, may add comments to it and end it; each ended event
 * is printed as one line with its group, comments and duration.
 */
public class InstrumentedEvent
{
  public static boolean isActive = false;

  private static int sNextId = 1;
  private static final HashMap sOpenEvents = new HashMap();

  private final int mGroup;
  private final long mStart;
  private final StringBuffer mComments = new StringBuffer();

  private InstrumentedEvent(int group)
  {
    mGroup = group;
    mStart = System.currentTimeMillis();
  }

  public static int startEvent(int group)
  {
    return startEvent(group, null);
  }

  /**
   * Starts an event and returns its id for addComment and endEvent.
   */
  public static synchronized int startEvent(int group, String comment)
  {
    // Ids count up from 1 across all groups.
    int id = sNextId++;
    InstrumentedEvent event = new InstrumentedEvent(group);
    sOpenEvents.put(new Integer(id), event);
    event.comment(comment);
    return id;
  }

  /**
   * Adds a comment to a started event; an id that is not open is ignored.
   */
  public static synchronized void addComment(int id, String comment)
  {
    InstrumentedEvent event = (InstrumentedEvent)sOpenEvents.get(new Integer(id));
    if (event != null)
      event.comment(comment);
  }

  public static void endEvent(int id)
  {
    endEvent(id, null);
  }

  /**
   * Ends an event, adding a last comment, and prints it; an id that is not open is ignored.
   */
  public static synchronized void endEvent(int id, String comment)
  {
    InstrumentedEvent event = (InstrumentedEvent)sOpenEvents.remove(new Integer(id));
    if (event != null)
    {
      event.comment(comment);
      // Example line: "[JDBC_EXECUTE] select; rows=3 (12 ms)". An event ended twice prints only
      // once, because the first end removes it.
      System.out.println("[" + EventGroup.getName(event.mGroup) + "] " + event.mComments + " (" +
                         (System.currentTimeMillis() - event.mStart) + " ms)");
    }
  }

  private void comment(String comment)
  {
    if (comment != null)
    {
      // Comments are joined with "; ", and null comments are skipped.
      if (mComments.length() > 0)
        mComments.append("; ");
      mComments.append(comment);
    }
  }
}
