// Stand-in for oracle.adf.share.logging.ADFLogger: a named java.util.logging logger.
package oracle.adf.share.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADFLogger
{
  private final Logger mLogger;

  private ADFLogger(Logger logger)
  {
    mLogger = logger;
  }

  public static ADFLogger createADFLogger(String name)
  {
    return new ADFLogger(Logger.getLogger(name));
  }

  public static ADFLogger createADFLogger(Class cls)
  {
    return createADFLogger(cls.getName());
  }

  public void setLevel(Level level)
  {
    mLogger.setLevel(level);
  }

  /**
   * Logs a diagnostic message, at level FINE.
   */
  public void log(String msg)
  {
    mLogger.log(Level.FINE, msg);
  }

  public void fine(String msg)
  {
    mLogger.fine(msg);
  }
}
