/*
 * Makes an association accessor's view row set look like a set of entities. Every navigation and
 * lookup method defers to ViewRowSetImpl, then maps each view row to its entity of usage 0. Other
 * rows and nulls pass through unchanged.
 */
package oracle.jbo.server;

import oracle.jbo.Key;
import oracle.jbo.Row;

/**
 * The row set an entity association accessor returns: a row set of the accessor's query bound to
 * the master entity's join values, whose rows are handed out as the entities behind them.
 */
public class EntityRowSetImpl extends ViewRowSetImpl
{
  public EntityRowSetImpl(ViewObjectImpl vo, AssociationDefImpl accessorDef, Object[] paramValues)
  {
    super(vo, null, null);
    // all rows of the accessor are in range; its state is not passivated
    setRangeSize(-1);
    setParamValues(paramValues);
    setStateToPassivate(false);
  }

  private static Row toEntity(Row row)
  {
    // A null row, or one that is not a ViewRowImpl, is returned as it is.
    return (row instanceof ViewRowImpl) ? ((ViewRowImpl)row).getEntity(0) : row;
  }

  private static Row[] toEntities(Row[] rows)
  {
    // Keeps a null array null; otherwise it fills a new array of the same length, converting each
    // element in turn.
    if (rows == null)
      return null;
    Row[] entities = new Row[rows.length];
    for (int i = 0; i < rows.length; i++)
      entities[i] = toEntity(rows[i]);
    return entities;
  }

  public Row first()
  {
    return toEntity(super.first());
  }

  public Row last()
  {
    return toEntity(super.last());
  }

  public Row next()
  {
    return toEntity(super.next());
  }

  public Row previous()
  {
    return toEntity(super.previous());
  }

  public Row getCurrentRow()
  {
    return toEntity(super.getCurrentRow());
  }

  public Row getRowAtRangeIndex(int index)
  {
    return toEntity(super.getRowAtRangeIndex(index));
  }

  public Row getRow(Key key)
  {
    return toEntity(super.getRow(key));
  }

  public Row[] getAllRowsInRange()
  {
    return toEntities(super.getAllRowsInRange());
  }

  public Row[] findByKey(Key key, int maxRows)
  {
    return toEntities(super.findByKey(key, maxRows));
  }
}
