/*
 * Wraps an exception raised by a failed request in a response that always has operation 4096,
 * together with the failing object's id and whether that object was bound.
 */
package oracle.jbo.common;

/**
 * The response that carries an exception raised while a request ran, with the id of the object
 * the request ran on.
 */
public class SvcMsgResponseException extends SvcMsgResponse
{
  private Exception mDetail;
  private int mObjectId;
  private boolean mObjectBound;

  public SvcMsgResponseException(String name, Exception detail, int objectId, boolean error,
                                 boolean objectBound)
  {
    // Every exception response shares operation 4096; the caller chooses only the name, the detail
    // and the object's id and bound state.
    super(4096, name);
    mDetail = detail;
    mObjectId = objectId;
    mObjectBound = objectBound;
  }

  public Exception getDetail()
  {
    return mDetail;
  }

  public int getObjectId()
  {
    return mObjectId;
  }

  /**
   * True if the object was bound to its impl when the request failed.
   */
  public boolean isObjectBound()
  {
    return mObjectBound;
  }
}
