/*
 * Read-only view of a view link: its name and its two ends.
 */
package oracle.jbo;

/**
 * A master-detail link from a source view object to a destination view object.
 */
public interface ViewLink
{
  String getName();

  ViewObject getSource();

  ViewObject getDestination();
}
