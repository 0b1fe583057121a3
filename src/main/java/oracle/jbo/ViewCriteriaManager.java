/*
 * Contract for a store of view criteria by name together with a list of names to apply.
 * getApplyViewCriterias takes a criteria mode, so the applied criteria can be picked by the
 * CRITERIA_MODE bits of ViewCriteria.
 */
package oracle.jbo;

/**
 * Holds named view criteria and applies them to a view object's query.
 */
public interface ViewCriteriaManager
{
  void applyViewCriteria(ViewCriteria criteria);

  ViewCriteria getViewCriteria();

  ViewCriteria getViewCriteria(String name);

  void putViewCriteria(String name, ViewCriteria criteria);

  ViewCriteria removeViewCriteria(String name);

  String[] getAllViewCriteriaNames();

  ViewCriteria[] getAllViewCriterias();

  String[] getApplyViewCriteriaNames();

  void setApplyViewCriteriaNames(String[] names);

  boolean removeApplyViewCriteriaName(String name);

  ViewCriteria[] getApplyViewCriterias(int criteriaMode);

  void clearViewCriterias();
}
