package oracle.jbo.common;

/**
 * Type codes for meta object definitions and runtime objects
 */

public interface MetaObjectBase 
{
  /**
   * Definition codes are below 100, and runtime codes are above 100. The tens digit groups the
   * kinds.
   */
  public static final int TYP_DEF_ANY                 = 0;   // unspecified or miscellaneous
  public static final int TYP_DEF_APP_MODULE          = 1;   // application module

  public static final int TYP_DEF_VIEW_OBJECT         = 11;  // view object
  public static final int TYP_DEF_VIEW_LINK           = 12;  // view link

  public static final int TYP_DEF_ENTITY_OBJECT       = 21;  // entity object
  public static final int TYP_DEF_ENTITY_ASSOC        = 22;  // entity association

  public static final int TYP_DEF_ATTRIBUTE           = 31;  // view/entity attribute

  public static final int TYP_DEF_DOMAIN              = 41;  // domain

  public static final int TYP_DEF_PACKAGE             = 51;  // package

  public static final int TYP_DEF_COMPONENT_OBJECT    = 61;  // component

  /**
   * Most runtime codes are the definition code plus 100, for example application module 1 and 101,
   * and entity object 21 and 121. Component is the exception: its definition code is 61 but its
   * runtime code is 171, because 161 is the validator type.
   */
  public static final int TYP_APP_MODULE              = 101; // application module
  public static final int TYP_VIEW_OBJECT             = 111; // view object
  public static final int TYP_VIEW_ROW_SET            = 112; // view row set
  public static final int TYP_VIEW_ROW_SET_ITERATOR   = 113; // view row set iterator
  public static final int TYP_VIEW_ROW                = 114; // view row
  public static final int TYP_VIEW_LINK               = 115; // view link
  public static final int TYP_ENTITY_OBJECT           = 121; // entity object
  public static final int TYP_ENTITY_ROW_SET          = 122; // entity row set
  public static final int TYP_ENTITY_ROW_SET_ITERATOR = 123; // entity row set iterator
  public static final int TYP_ENTITY_ROW              = 124; // entity row
  public static final int TYP_ENTITY_ASSOC            = 125; // entity association
  public static final int TYP_ENTITY_USAGE            = 126; // entity usage
  public static final int TYP_ATTRIBUTE               = 131; // attribute
  public static final int TYP_VARIABLE                = 132; // variable
  public static final int TYP_VARIABLE_WHERE_CLAUSE   = 133; // where-clause variable
  public static final int TYP_DOMAIN                  = 141; // domain
  public static final int TYP_PACKAGE                 = 151; // package
  public static final int TYP_VALIDATOR_TYPE          = 161; // validator type
  public static final int TYP_COMPONENT_OBJECT        = 171; // component object
  public static final int TYP_TRANSACTION             = 172; // transaction
  public static final int TYP_VIEW_CRITERIA           = 173; // view-criteria
  
  public static final int TYP_ATTRIBUTE_LIST_WITH_DEF = 181; // list of attr w/definitions
}
