package oracle.jbo.common;

import java.io.Serializable;

/**
 * Represents an ordered set of row handles from master rows,
 * compared by value.
 */

public class MasterRowHandles implements Serializable
{
  /**
   * The caller's array is stored as given. If its contents change, rehash() must be called before
   * hash lookups agree with equals.
   */
  private int[] mMasterRowHandleValues;
  /**
   * The sum of all handles, which wraps on int overflow. It ignores order, so {1,2} and {2,1}
   * share a hash but are not equal.
   */
  private int mHashCode = 0;
  
  public MasterRowHandles(int[] masterRowHandleValues)
  {
    super();
    if (null == masterRowHandleValues) {
      // Null is treated as no handles, which gives a hash of 0.
      masterRowHandleValues = new int[0];
    } 
    mMasterRowHandleValues = masterRowHandleValues;
    //compute the hash code
    for (int i = 0; i < mMasterRowHandleValues.length; i++) 
      mHashCode += mMasterRowHandleValues[i];
  }

  /**
   * Obtains the values of the row handles for this object
   *
   * @return int[] of row handle values
   */
  public int[] getMasterRowHandleValues()
  {
    return mMasterRowHandleValues;
  }

  /**
   * Resets the hash code for this object to be the sum of the row handles
   *
   * @return int new hash code for this object.
   */
  public int rehash() 
  {
    mHashCode = 0;
    for (int i = 0; i < mMasterRowHandleValues.length; i++) 
      mHashCode += mMasterRowHandleValues[i];
    return mHashCode;
  }
  
  /**
   * Obtains the hash code for this object
   *
   * @return int hash code
   */
  public int hashCode()
  {
    return mHashCode;
  }

  /**
   * Compares this object to another one by comparing the row level handles
   * held in each respective object
   * 
   * @return boolean.  True if all the row handles match and the number of 
   * handles in each are equal
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof MasterRowHandles) {
      int []rowHandleValues = ((MasterRowHandles)obj).getMasterRowHandleValues();
      if (mMasterRowHandleValues.length != rowHandleValues.length)
        return false;
      
      // Comparison is position by position, so order matters.
      for (int i = 0; i < mMasterRowHandleValues.length; i++) 
      {
        if (mMasterRowHandleValues[i] != rowHandleValues[i]) {
          return false;
        }
      }
      return true;
    }
    else
      return false; 
  }  
}
