/*
 * Wraps a database sequence as a domain value: the first getData call selects the sequence's next
 * value through a prepared statement on the held DBTransaction and caches it in mVal. Later calls,
 * including those from toString, equals and hashCode, reuse the cached value. SQL failures are
 * rethrown as SQLStmtException, built from a message bundle class that is loaded lazily.
 */
package oracle.jbo.server;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.SQLStmtException;
import oracle.jbo.Transaction;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;

public class SequenceImpl implements Serializable, DomainInterface  {
    private void initFields() {
        mSeqName = null;
        mTrans = null;
        mVal = null;
    }
    static final long serialVersionUID = 1018145360143358684L;
    private static Class messageBundleClass;

    private String mSeqName;
    private DBTransaction mTrans;
    /**
     * Null until a fetch succeeds; after a failed fetch the next getData call queries again.
     */
    private Long mVal;
    /** Creates a sequence using the application module's transaction and returns its next value. */
    public static Object createInstanceWithAM(String seq_name,ApplicationModule am)
    {
        // Each call builds a new instance, so each call draws a fresh sequence value.
        return new SequenceImpl(seq_name,am).getData();
    }
    public SequenceImpl()
    {
      initFields();
    	mSeqName = null;
    }

    public SequenceImpl(String sequence, ApplicationModule am)
    {
      initFields();
    	mSeqName = sequence;
    	mTrans = (DBTransaction)am.getTransaction();
    }
    public SequenceImpl(String sequence, DBTransaction trans)
    {
      initFields();
      mSeqName = sequence;
      mTrans = trans;
    }

    public Object getData()
    {
        if (mVal == null)
        {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            String query = "select " + mSeqName  + ".nextval from dual";

            try
            {
                // set the binding style
                stmt = mTrans.createPreparedStatement(query, 1);
                mTrans.getSQLBuilder().doStatementSetBindingStyleDefault(stmt);

                rs = stmt.executeQuery();

                rs.next();
                mVal = new Long(rs.getLong(1));
            }
            catch (SQLException e)
            {
                throw new SQLStmtException(messageBundleClass == null ?
                                           messageBundleClass = SequenceImpl.loadClass("oracle.jbo.CSMessageBundle"): messageBundleClass, "27120", query, e);
            }
            finally
            {
                // Closing runs whether the query succeeded or not; a close failure is reported
                // with the same message key and query.
                try
                {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                }
                catch (SQLException e)
                {
                    throw new SQLStmtException(messageBundleClass == null ?
                                               messageBundleClass = SequenceImpl.loadClass("oracle.jbo.CSMessageBundle"): messageBundleClass, "27120", query, e);
                }
            }
         }
         // When is323Compatible is set, the cached long is narrowed to an Integer; otherwise the
         // Long itself is returned.
         if (MetaObjectManager.getSingleton().is323Compatible())
            return new Integer(mVal.intValue());
         else return mVal;
     }

    public oracle.jbo.domain.Number getSequenceNumber()
    {
        try
        {
            // JboException passes through unchanged; any other exception from the fetch or the
            // Number conversion is wrapped in a JboException.
            return new oracle.jbo.domain.Number(getData());
        }
        catch (JboException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new JboException(e);
        }
    }

    public String toString()
    {
        return this.getData().toString();
    }

    public boolean equals(Object obj) {
      // Delegates to the fetched value's equals, triggering the fetch if needed; hashCode
      // delegates the same way, keeping the two consistent.
      return getData().equals(obj);
    }

    public int hashCode() {
      return getData().hashCode();
    }
    static Class loadClass(String name)
    {
      try
      {
        return Class.forName(name);
      }
      catch (ClassNotFoundException x)
      {
        // A missing class surfaces as an Error instead of a checked exception.
        throw new java.lang.NoClassDefFoundError(x.getMessage());
      }
    }
    public void setContext (DomainOwnerInterface in, Transaction t, Object o) {}

}
