/*
 * Holds a view object's criteria: named ones in a map, an ordered list of applied names, and one
 * unnamed criteria. Applied criteria are filtered by mode bits and each is turned into text. In
 * query mode the text comes from an adapter, either the one set here or else the SQL builder's. In
 * cache mode it comes from a nested adapter that writes attribute names. Non-empty texts are
 * joined with AND. Applied names need not exist in the map, and every reader skips the missing
 * ones.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import oracle.jbo.AttributeDef;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.CommonCriteriaAdapter;

/**
 * Keeps the view criteria of a view object: the named ones, the names applied, and one applied
 * criteria without a name. The applied criteria in query mode become the WHERE fragment of the
 * query, those in cache mode the clause rows in memory are matched against.
 */
public class ViewCriteriaManagerImpl implements ViewCriteriaManager
{
  private ViewObjectImpl mVO;
  /**
   * Maps a name to its criteria; putting a criteria under an existing name replaces the earlier
   * one.
   */
  private HashMap mNamedCriterias = new HashMap();
  /**
   * Applied names, in order. They may name criteria that are not stored, which readers skip, and a
   * repeated name gives a repeated entry in getApplyViewCriterias.
   */
  private ArrayList mApplyNames = new ArrayList();
  private ViewCriteria mViewCriteria;
  /**
   * Query adapter set through setCriteriaAdapter; while it is null, getCriteriaAdapter asks the
   * SQL builder of mVO on every call.
   */
  private ViewCriteriaAdapter mCriteriaAdapter;

  ViewCriteriaManagerImpl(ViewObjectImpl vo)
  {
    mVO = vo;
  }

  /**
   * Applies the criteria without a name; null takes it away.
   */
  public void applyViewCriteria(ViewCriteria criteria)
  {
    mViewCriteria = criteria;
  }

  /**
   * The applied criteria without a name, else the first applied named one.
   */
  public ViewCriteria getViewCriteria()
  {
    if (mViewCriteria != null)
      return mViewCriteria;
    // Named criteria are tried in applied order, and a name with nothing stored under it is passed
    // over.
    for (int i = 0; i < mApplyNames.size(); i++)
    {
      ViewCriteria vc = getViewCriteria((String)mApplyNames.get(i));
      if (vc != null)
        return vc;
    }
    return null;
  }

  public ViewCriteria getViewCriteria(String name)
  {
    return (ViewCriteria)mNamedCriterias.get(name);
  }

  public void putViewCriteria(String name, ViewCriteria criteria)
  {
    mNamedCriterias.put(name, criteria);
  }

  public ViewCriteria removeViewCriteria(String name)
  {
    return (ViewCriteria)mNamedCriterias.remove(name);
  }

  public String[] getAllViewCriteriaNames()
  {
    // Array order follows the hash map's iteration order, not the order in which criteria were
    // put.
    return (String[])mNamedCriterias.keySet().toArray(new String[mNamedCriterias.size()]);
  }

  public ViewCriteria[] getAllViewCriterias()
  {
    return (ViewCriteria[])mNamedCriterias.values().toArray(new ViewCriteria[mNamedCriterias.size()]);
  }

  public String[] getApplyViewCriteriaNames()
  {
    return (String[])mApplyNames.toArray(new String[mApplyNames.size()]);
  }

  public void setApplyViewCriteriaNames(String[] names)
  {
    mApplyNames.clear();
    // A null array only clears the list, leaving no named criteria applied.
    for (int i = 0; names != null && i < names.length; i++)
      mApplyNames.add(names[i]);
  }

  public boolean removeApplyViewCriteriaName(String name)
  {
    // Removes the first occurrence of the name; returns false when the name was not applied.
    return mApplyNames.remove(name);
  }

  /**
   * The applied criteria (named ones in order, then the one without a name) whose mode has one
   * of the given mode bits.
   */
  public ViewCriteria[] getApplyViewCriterias(int criteriaMode)
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < mApplyNames.size(); i++)
    {
      ViewCriteria vc = getViewCriteria((String)mApplyNames.get(i));
      // The mode is tested bitwise, so a criteria whose mode holds both query and cache bits
      // passes for either request.
      if (vc != null && (vc.getCriteriaMode() & criteriaMode) != 0)
        list.add(vc);
    }
    // The unnamed criteria comes last, and it is skipped when the list already contains it as an
    // applied named one.
    if (mViewCriteria != null && (mViewCriteria.getCriteriaMode() & criteriaMode) != 0
        && !list.contains(mViewCriteria))
      list.add(mViewCriteria);
    return (ViewCriteria[])list.toArray(new ViewCriteria[list.size()]);
  }

  public void clearViewCriterias()
  {
    // Named criteria stay stored; only what is applied is cleared.
    mViewCriteria = null;
    mApplyNames.clear();
  }

  void setCriteriaAdapter(ViewCriteriaAdapter adapter)
  {
    mCriteriaAdapter = adapter;
  }

  private ViewCriteriaAdapter getCriteriaAdapter()
  {
    return (mCriteriaAdapter != null) ? mCriteriaAdapter
                                      : mVO.getSQLBuilder().getViewCriteriaAdapter();
  }

  /**
   * The clauses of the applied criteria joined with AND: for the query (SQL over the columns) or
   * for the rows in memory (over the attribute names). Null when no criteria gives a clause.
   */
  String getViewCriteriaClause(boolean forQuery)
  {
    ViewCriteria[] vcs = getApplyViewCriterias(forQuery ? ViewCriteria.CRITERIA_MODE_QUERY
                                                        : ViewCriteria.CRITERIA_MODE_CACHE);
    StringBuffer clause = null;
    for (int i = 0; i < vcs.length; i++)
    {
      String vcClause = forQuery ? getCriteriaAdapter().getViewCriteriaClause(mVO, vcs[i])
                                 : getClauseForCache(vcs[i]);
      // A criteria that gives no text adds nothing, so no stray AND appears; for example the texts
      // "A", "" and "B" join to "A AND B".
      if (vcClause == null || vcClause.length() == 0)
        continue;
      if (clause == null)
        clause = new StringBuffer(vcClause);
      else
        clause.append(" AND ").append(vcClause);
    }
    // The result is null, not an empty string, when no text was produced, including when nothing
    // is applied.
    return (clause != null) ? clause.toString() : null;
  }

  private String getClauseForCache(ViewCriteria vc)
  {
    // Uses the attribute definitions of mVO, so the clause compares view attributes rather than
    // table columns.
    return new CacheClauseAdapter().getClause(mVO.getAttributeDefs(), vc);
  }

  /**
   * The clauses of one criteria; its clause for the rows in memory only if it is in cache mode.
   */
  CriteriaClauses buildViewCriteriaClauses(final ViewCriteria vc)
  {
    return new CriteriaClauses()
    {
      public String getClauseForCache()
      {
        // A criteria without the cache bit gives null here, whatever its other clauses.
        if ((vc.getCriteriaMode() & ViewCriteria.CRITERIA_MODE_CACHE) == 0)
          return null;
        // The qualified this reaches the outer manager's private method from inside the anonymous
        // class.
        return ViewCriteriaManagerImpl.this.getClauseForCache(vc);
      }
    };
  }

  /**
   * Builds the criteria clause over the attribute names, the form a RowMatch reads.
   */
  private static class CacheClauseAdapter extends CommonCriteriaAdapter
  {
    String getClause(AttributeDef[] attrDefs, ViewCriteria vc)
    {
      return getCriteriaClause(attrDefs, vc);
    }

    protected String getFormattedLHSCompareFragment(ViewObject vo, ViewCriteria vc,
                                                    AttributeDef ad, int varType, String colName,
                                                    Object valToPass)
    {
      // The left side of every comparison is the attribute name, ignoring colName, so the text
      // refers to row attributes in memory.
      return ad.getName();
    }
  }
}
