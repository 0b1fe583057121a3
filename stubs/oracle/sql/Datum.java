// Stand-in for the oracle.sql Datum: the common base of the SQL value classes (BLOB, BFILE, STRUCT,
// REF).
package oracle.sql;

public abstract class Datum
{
}
