/*
 * Response for an iterator event: the operation code picks the kind of event, and the target id,
 * sequence id and values identify the iterator and the detail set it applies to.
 */
package oracle.jbo.common;

/**
 * An iterator event sent back with a response: reset (4100), closed (4101) or maximum fetch size
 * exceeded (4176). The object values are the row filter values of the detail set it belongs to.
 */
public class SvcMsgResponseEvent extends SvcMsgResponse
{
  private int mTargetId;
  private int mSeqId;
  private Object[] mObjectValues;

  public SvcMsgResponseEvent(int operation, int targetId, int seqId, Object[] objectValues)
  {
    // Events carry no name, so the base name is always null.
    super(operation, null);
    mTargetId = targetId;
    mSeqId = seqId;
    mObjectValues = objectValues;
  }

  /**
   * The id of the iterator the event belongs to.
   */
  public int getTargetId()
  {
    return mTargetId;
  }

  public int getSeqId()
  {
    return mSeqId;
  }

  public Object[] getObjectValues()
  {
    return mObjectValues;
  }
}
