/*
 * Identity equality and an identity hash code replace the value-based ones, so two of these
 * filters with equal values are still different keys.
 */
package oracle.jbo.server;

/**
 * The filter of a forward-only collection. It keeps only the parameter values and equals no other
 * filter, so a forward-only collection is never shared or replaced in the view object's cache.
 */
class RowFilterKeyForwardOnly extends RowFilterKey
{
  RowFilterKeyForwardOnly(ViewObjectImpl vo, Object[] values)
  {
    super(vo, values);
  }

  public boolean equals(Object obj)
  {
    return obj == this;
  }

  public int hashCode()
  {
    return System.identityHashCode(this);
  }
}
