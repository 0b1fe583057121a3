/*
 * String constants giving the XML element and attribute names used by definition files.
 * PropertyNameValueDef reports NAMED_DATA as its element tag. Each value is the literal text to
 * match, and it can differ from the constant's name, as CONTAINER does.
 */
package oracle.jbo.mom;

public class Tags 
{
  public final static String CONTAINEE         = "Containee";
  public final static String CONTAINER         = "JboPackage";
  public final static String CONNECTION        = "DBConnection";
  public final static String PROJECT           = "JboProject";

  public final static String NAMED_DATA        = "NamedData";
  public final static String SUBSTITUTES       = "Substitutes";
  public final static String SUBSTITUTE        = "Substitute";
  public final static String OLD_NAME          = "OldName";
  public final static String NEW_NAME          = "NewName";
  /**
   * NAME and _NAME differ only in the case of the first letter, so they are two distinct tags
   * under case-sensitive string comparison.
   */
  public final static String NAME              = "Name";
  public final static String _NAME             = "name";
  public final static String VALUE             = "value";
  public final static String OBJECT_TYPE       = "ObjectType";
  public final static String ID                = "id";
  public final static String EXPRESSION        = "expression";
  public final static String TYPE              = "Type";
  public final static String KIND              = "Kind";
  public final static String IS_QUERYABLE      = "IsQueriable";
  public final static String IS_NOTNULL        = "IsNotNull";
  public final static String IS_UPDATEABLE     = "IsUpdateable";
  public final static String PRECISION         = "Precision";
  public final static String SCALE             = "Scale";
  public final static String DEFAULT_VALUE     = "DefaultValue";

}
