/*
 * Declares the single call that renders one view criteria as WHERE text for a view object.
 */
package oracle.jbo.server;

import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;

/**
 * Turns a view criteria of a view object into the WHERE fragment of its query.
 */
public interface ViewCriteriaAdapter
{
  String getViewCriteriaClause(ViewObject vo, ViewCriteria vc);
}
