// Stand-in for the oracle.sql CustomDatum: a Java object that stands for a SQL value and is built
// by a CustomDatumFactory.
package oracle.sql;

public interface CustomDatum
{
}
