/*
 * Starts a LongRunningStatementMonitor thread and registers statements on an in-memory H2
 * database, each with an absolute deadline. A quick query is marked COMPLETED before its deadline,
 * while a slow cross join is given only 500 ms. The slow statement must be cancelled and its
 * handle marked CANCELLED, and the quick handle must still read COMPLETED after its deadline has
 * passed. The monitor is stopped in finally whether or not the checks pass.
 */
package oracle.jbo.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class LongRunningStatementMonitorTest
{
  @Test
  public void cancelsAStatementPastItsTimeoutAndLeavesAQuickOneAlone() throws Exception
  {
    LongRunningStatementMonitor monitor = new LongRunningStatementMonitor();
    monitor.start();
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:lrsm"))
    {
      Statement quick = conn.createStatement();
      // The deadline is absolute: current time plus 1500 ms.
      LongRunningStatementHandle quickHandle =
        new LongRunningStatementHandle(System.currentTimeMillis() + 1500, quick);
      monitor.monitor(quickHandle);
      quick.executeQuery("SELECT 1").close();
      // Setting COMPLETED before the deadline is what must keep the monitor from cancelling this
      // statement later.
      quickHandle.setState(LongRunningStatementHandle.COMPLETED);

      Statement slow = conn.createStatement();
      LongRunningStatementHandle slowHandle =
        new LongRunningStatementHandle(System.currentTimeMillis() + 500, slow);
      monitor.monitor(slowHandle);
      try
      {
        // Counting the cross join of two million-row ranges, a trillion rows, runs far past 500
        // ms, so only a cancel ends it with an SQLException.
        slow.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 1000000) A, SYSTEM_RANGE(1, 1000000) B");
        fail();
      }
      catch (SQLException e)
      {
        assertEquals(LongRunningStatementHandle.CANCELLED, slowHandle.getState());
      }
      // This sleep, added to the time already spent on the slow query, carries past the quick
      // handle's 1500 ms deadline, so the next check shows the handle was left alone.
      Thread.sleep(1200);
      assertEquals(LongRunningStatementHandle.COMPLETED, quickHandle.getState());
    }
    finally
    {
      monitor.stopGracefully();
    }
  }
}
