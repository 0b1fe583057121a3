/*
 * Checks ApplicationPool behaviour on the sample configuration: module reuse after release,
 * recycling under a full pool together with passivation and activation of a session's state,
 * waiting checkouts, expiry, deferred removal, ageing out of idle modules, and reference-counted
 * sessions. Each test uses its own pool name, so its properties and statistics stay apart from the
 * others.
 */
package oracle.jbo.common.ampool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ViewObject;
import oracle.jbo.domain.Number;
import oracle.jbo.pool.ResourcePool;
import oracle.jbo.pool.ResourcePoolStatistics;

import org.junit.Test;

/**
 * Pools of the sample configuration (example/sample), each under a name of its own so that the
 * test's pool properties apply.
 */
public class ApplicationPoolImplTest
{
  /**
   * @param settings pool properties: name, value, name, value...
   */
  private static ApplicationPool pool(String name, String... settings)
  {
    Properties props = new Properties();
    // Settings are read in name-value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2)
    {
      props.put(settings[i], settings[i + 1]);
    }
    return PoolMgr.getInstance().findPool("sample." + name, "sample", "SampleModuleLocal", props);
  }

  @Test
  public void releasedModulesAreHandedBackAndReused()
  {
    ApplicationPool pool = pool("PoolReuse");
    SessionCookie a = pool.createSessionCookie("app", "a", null);
    SessionCookie b = pool.createSessionCookie("app", "b", null);
    ApplicationModule am = a.useApplicationModule();
    a.releaseApplicationModule(3);

    // the module keeps a's state: b gets a new one, a gets its own back
    ApplicationModule other = b.useApplicationModule();
    // a still holds its module, so b's checkout creates a second one.
    assertNotSame(am, other);
    b.releaseApplicationModule(1);
    assertSame(am, a.useApplicationModule());
    am.findViewObject("Emps").setWhereClause("Emp.SALARY > 2900");
    a.releaseApplicationModule(1);

    // released without state, the most recently used module goes to the next session, clean
    assertSame(am, b.useApplicationModule());
    assertNull(am.findViewObject("Emps").getWhereClause());
    b.releaseApplicationModule(1);

    ResourcePoolStatistics stats = ((ResourcePool)pool).getResourcePoolStatistics();
    // Trace: modules are created for a and for b, giving 2; a, b, a and b each check out and check
    // in once, giving 4 and 4; both modules end up available, giving 2.
    assertEquals(2, stats.mNumOfInstanceCreates);
    assertEquals(4, stats.mNumOfCheckouts);
    assertEquals(4, stats.mNumOfCheckins);
    assertEquals(2, stats.mNumOfAvailableInstances);
  }

  @Test
  public void fullPoolRecyclesModuleAndActivatesStateOfItsSession()
  {
    // With a maximum of one module, b's checkout has to take a's module and save a's state first.
    ApplicationPool pool = pool("PoolMax", "jbo.ampool.maxpoolsize", "1");
    SessionCookie a = pool.createSessionCookie("app", "a", null);
    SessionCookie b = pool.createSessionCookie("app", "b", null);
    ApplicationModule am = a.useApplicationModule();
    ViewObject emps = am.findViewObject("Emps");
    emps.setWhereClause("Emp.SALARY > ?");
    emps.setWhereClauseParams(new Object[] { new Number(2900) });
    emps.first().setAttribute("Name", "Kong");
    a.releaseApplicationModule(3);

    // b sees none of a's where clause, bind values, current row or change
    assertSame(am, b.useApplicationModule());
    assertEquals(1, ((ResourcePool)pool).getResourceCount());
    assertFalse(b.wasActivated());
    assertNull(emps.getWhereClause());
    assertEquals(0, emps.getWhereClauseParams().length);
    assertNull(emps.getCurrentRow());
    // The change to Kong was never committed, so a fresh query shows the stored name.
    assertEquals("King", emps.first().getAttribute("Name"));
    b.releaseApplicationModule(1);

    assertSame(am, a.useApplicationModule());
    // a's saved state is restored into the module: the where clause, and Kong on the current row.
    assertTrue(a.wasActivated());
    assertEquals("Emp.SALARY > ?", emps.getWhereClause());
    assertEquals("Kong", emps.getCurrentRow().getAttribute("Name"));
    a.releaseApplicationModule(1);
  }

  @Test
  public void checkOutWaitingOnAFullPoolGetsTheModuleReleasedMeanwhile() throws Exception
  {
    ApplicationPool pool = pool("PoolWait", "jbo.ampool.maxpoolsize", "1");
    final SessionCookie a = pool.createSessionCookie("app", "a", null);
    SessionCookie b = pool.createSessionCookie("app", "b", null);
    ApplicationModule am = a.useApplicationModule();
    Thread releaser = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
        }
        a.releaseApplicationModule(1);
      }
    };
    releaser.start();
    // This call blocks on the full pool until the releaser returns a's module about 300 ms later.
    assertSame(am, b.useApplicationModule());
    b.releaseApplicationModule(1);
    releaser.join();
  }

  @Test
  public void checkOutWaitingOnAFullPoolCountsTheModuleMadeForAnExpiredOne() throws Exception
  {
    final ApplicationPool pool = pool("PoolExpire", "jbo.ampool.maxpoolsize", "1",
                                      "jbo.ampool.timetolive", "1");
    final SessionCookie a = pool.createSessionCookie("app", "a", null);
    SessionCookie b = pool.createSessionCookie("app", "b", null);
    ApplicationModule am = a.useApplicationModule();
    Thread releaser = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
        }
        // past its time to live, the module is destroyed on release
        a.releaseApplicationModule(1);
      }
    };
    releaser.start();
    // The expired module is destroyed, so b gets a newly made one.
    assertNotSame(am, b.useApplicationModule());
    releaser.join();
    // The new module replaces the destroyed one, leaving one resource.
    assertEquals(1, ((ResourcePool)pool).getResourceCount());
    b.releaseApplicationModule(1);
  }

  @Test
  public void poolSweepsAfterItsResourcesWereTakenOutDuringADeferredRemoval()
  {
    ApplicationPool pool = pool("PoolTakeOut");
    SessionCookie a = pool.createSessionCookie("app", "a", null);
    ApplicationModule am = a.useApplicationModule();
    // still checked out, so its removal waits for the next sweep
    assertNull(((ResourcePool)pool).removeResource(am));
    // The pending removal is still listed, and removeResources returns it.
    assertEquals(1, ((ResourcePool)pool).removeResources().size());
    ((ResourcePool)pool).wakeup();
    // The module is removed directly after the sweep.
    am.remove();
  }

  @Test
  public void idleModulesAgeOut() throws Exception
  {
    // A minimum available size of 0 lets the sweep drop the pool's only module.
    ApplicationPool pool = pool("PoolAge", "jbo.ampool.maxinactiveage", "1",
                                "jbo.ampool.minavailablesize", "0");
    SessionCookie a = pool.createSessionCookie("app", "a", null);
    a.useApplicationModule();
    a.releaseApplicationModule(1);
    // 20 ms is more than the one-unit maximum inactive age used here.
    Thread.sleep(20);
    ((ResourcePool)pool).wakeup();
    // The sweep that wakeup starts removed the idle module and counted one removal.
    assertEquals(0, ((ResourcePool)pool).getResourceCount());
    assertEquals(1, ((ResourcePool)pool).getResourcePoolStatistics().mNumOfInstanceRemoves);
  }

  @Test
  public void referenceCountedSessionKeepsModuleUntilLastRelease()
  {
    ApplicationPool pool = pool("PoolRefs");
    SessionCookie a = pool.createSessionCookie("app", "a", null);
    // With reference counting on, each use adds a reference and each release drops one.
    a.setReferenceCounting(true);
    a.useApplicationModule();
    a.useApplicationModule(true);
    // Two uses and one release leave one reference, so the module stays reserved.
    a.releaseApplicationModule(3);
    assertTrue(a.isApplicationModuleReserved());
    assertEquals(1, a.getThreadRefCount());
    a.releaseApplicationModule(3);
    assertFalse(a.isApplicationModuleReserved());
  }
}
