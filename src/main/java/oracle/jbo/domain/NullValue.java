/*
 * A NULL that still has a type: getData returns null and setContext keeps nothing, while the
 * stored java.sql.Types code tells a binder which kind of null to bind.
 */
package oracle.jbo.domain;

import java.io.Serializable;
import java.sql.Types;

import oracle.jbo.Transaction;

/**
 * A typed null: stands for SQL NULL where a plain null means "no value given", for example in a
 * key ("IS NULL") or a bind parameter, and carries the java.sql.Types type to bind the null with.
 * All NullValues are equal.
 */
public class NullValue implements DomainInterface, Serializable
{
  static final long serialVersionUID = 4286314957251290476L;

  private int mSQLTypeId;

  public NullValue()
  {
    // VARCHAR is used when no type is given.
    this(Types.VARCHAR);
  }

  public NullValue(int sqlTypeId)
  {
    mSQLTypeId = sqlTypeId;
  }

  public int getSQLTypeId()
  {
    return mSQLTypeId;
  }

  public Object getData()
  {
    return null;
  }

  public void setContext(DomainOwnerInterface owner, Transaction transaction, Object context)
  {
  }

  public boolean equals(Object other)
  {
    return other instanceof NullValue;
  }

  public int hashCode()
  {
    // Constant, to match equals, under which every NullValue is equal.
    return 0;
  }

  public String toString()
  {
    // TypeFactory.checkEquals treats any NullValue as plain null.
    return "null";
  }
}
