/*
 * Lazily builds one SQL92SQLBuilderImpl and returns that instance on every call.
 */
package oracle.jbo.server;

/**
 * Gives the SQL builder of this installation: the SQL92SQLBuilderImpl. The builder keeps no
 * state of its own, so one instance serves every caller.
 */
public class SQLBuilderFactory
{
  private static SQLBuilder sBuilder;

  public static synchronized SQLBuilder create()
  {
    // create is synchronized, so two first callers cannot each build an instance.
    if (sBuilder == null)
      sBuilder = new SQL92SQLBuilderImpl();
    return sBuilder;
  }
}
