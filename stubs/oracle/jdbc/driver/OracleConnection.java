// Stand-in for the oracle.jdbc.driver OracleConnection: a java.sql.Connection of the vendor driver.
package oracle.jdbc.driver;

public interface OracleConnection extends java.sql.Connection
{
}
