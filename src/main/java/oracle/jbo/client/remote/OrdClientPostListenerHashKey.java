/*
 * Identifies a domain in the listener map by its object id and runtime class name, so a key built
 * later from the same domain finds the stored listener.
 */
package oracle.jbo.client.remote;

import oracle.ord.im.OrdDomainIOInterface;

/*
 * Key in the hash map to lookup the OrdClientPostListener for a domain.
 */

class OrdClientPostListenerHashKey {
    int mObjId;
    String mClassName;

  private void initFields(){
      mObjId  =-1;
      mClassName =null;
  }

    OrdClientPostListenerHashKey(OrdDomainIOInterface o) {
        initFields();
        mObjId = o.getObjectId();
        mClassName = o.getClass().getName();
    }

    public int hashCode() {
        // The sum may overflow and wrap; that only shifts the bucket, since equals still compares
        // both fields.
        return mObjId + mClassName.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof OrdClientPostListenerHashKey) {
            OrdClientPostListenerHashKey rowKey = (OrdClientPostListenerHashKey) o;
            return (mObjId == rowKey.mObjId &&
                    mClassName.equals(rowKey.mClassName));
        }
        return false;
    }
}
