/*
 * Holds one level of an accessor traversal: the qualifiers tried at this level, an optional
 * definition that applies at all levels, and a traversal limit. The constructor marks the
 * all-levels definition with setAllLevels(true) and makes itself the parent of every qualifier.
 * findMatch then tries the local qualifiers first and falls back to the all-levels definition.
 */
package oracle.jbo.common;

import oracle.jbo.Row;

/**
 * AccTravDefImpl
 * Holds a accessor traversal definition, providing informations such as
 * qualified accessor traversal paths, all/one level traversal flag &
 * accessor traversal limit.
 * @see oracle.jbo.common.AccTravQualifier
 */
public class AccTravDefImpl implements AccTravDef {
    private AccTravDef mAllLevelsAccTravDef = null;
    private boolean mAllLevels = false;
    private AccTravQualifier[] mAccTravQualifiers = null;
    /**
     * Integer.MIN_VALUE is the limit the two-argument constructor passes when none is given.
     */
    private int mAccTravLimit = Integer.MIN_VALUE;

    public AccTravDefImpl(AccTravDef allLevelsAccTravDef,
                          AccTravQualifier[] accTravQualifiers) {
        this(allLevelsAccTravDef, accTravQualifiers, Integer.MIN_VALUE);

    }

    public AccTravDefImpl(AccTravDef allLevelsAccTravDef,
                          AccTravQualifier[] accTravQualifiers,
                          int accTravLimit) {
        this.mAllLevelsAccTravDef = allLevelsAccTravDef;
        this.mAccTravQualifiers = accTravQualifiers;
        this.mAccTravLimit = accTravLimit;
        if (this.mAllLevelsAccTravDef != null) {
            this.mAllLevelsAccTravDef.setAllLevels(true);
        }
        if (this.mAccTravQualifiers != null) {
            // The array is not copied, so these qualifiers stay shared with the caller while
            // pointing back at this definition.
            for (int i = 0; i < this.mAccTravQualifiers.length; i++) {
                this.mAccTravQualifiers[i].setParent(this);
            }
        }
        
    }

    public AccTravDef getAllLevelsAccTravDef() {
        return mAllLevelsAccTravDef;
    }

    public void setAllLevelsAccTravDef(AccTravDef allLevelsAccTravDef) {
        this.mAllLevelsAccTravDef = allLevelsAccTravDef;
    }

    public boolean isAllLevels() {
        return mAllLevels;
    }

    public void setAllLevels(boolean allLevels) {
        this.mAllLevels = allLevels;
    }

    public AccTravQualifier[] getAccTravQualifiers() {
        return mAccTravQualifiers;
    }

    
    /**
     * Returns the first qualifier, in array order, whose isMatch accepts the row; if qualifiers 0
     * and 2 both match, qualifier 0 wins. Otherwise the all-levels definition is asked, unless it
     * is this object, which keeps it from calling itself; null means nothing matched.
     */
    public AccTravQualifier findMatch(Row nextAcc){
      AccTravQualifier retVal =null;
      if (mAccTravQualifiers != null) {
          for (int i = 0; i < mAccTravQualifiers.length; i++) {
              AccTravQualifier q = mAccTravQualifiers[i];
              if (q.isMatch(nextAcc)) {
                  retVal = q;
                  break;
              }
          }
      }
      if ((retVal == null) && mAllLevelsAccTravDef != null && this != mAllLevelsAccTravDef)
      {
        retVal = mAllLevelsAccTravDef.findMatch(nextAcc);
      }
      return retVal;
    }

    public int getAccTravLimit() {
        return mAccTravLimit;
    }

    public void setAccTravLimit(int accTravLimit) {
        this.mAccTravLimit = accTravLimit;
    }
}
