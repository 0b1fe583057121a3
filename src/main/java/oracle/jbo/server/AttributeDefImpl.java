/*
 * Describes one attribute of a row definition: its name, the column or expression it maps to, its
 * SQL and Java types, its key and refresh flags, load mode, default value and history kind. It
 * converts values from result sets, XML elements and formatted text into its Java type, and
 * converts them back for storage. A definition is built by the long constructor or from a
 * definition element in initFromXML or loadUserDefinedAttr, and both loaders end by reading the
 * object type, precision and properties. Writes go through set, which checks updateability, runs
 * vetoable listeners and then validators, stores the value and finally notifies property change
 * listeners. Type factories, the domain context map, XML factories and format availability are
 * looked up lazily and cached; the XML factories live in a static weak table that every definition
 * shares.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeHints;
import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.PersistenceException;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.Transaction;
import oracle.jbo.common.AttributeDefHelper;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.StringManager;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.domain.XMLDomainFactory;
import oracle.jbo.domain.XMLDomainReaderFactory;
import oracle.jbo.domain.XMLValueFactory;
import oracle.jbo.format.Formatter;
import oracle.jbo.format.FormatterFactory;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.rules.JboPrecisionScaleValidator;
import oracle.jbo.rules.JboValidatorContext;
import oracle.jbo.rules.JboValidatorInterface;
import oracle.jbo.rules.RulesBeanUtils;
import oracle.jbo.server.util.PropertyChangeEvent;
import oracle.jbo.server.util.PropertyChangeListener;
import oracle.jbo.server.util.VetoableChangeListener;
import oracle.sql.CustomDatumFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeDefImpl extends DefObject implements AttributeHints, AttributeDef
{

  /**
   * Values for mAttrLoad; convertAttrLoadStringToEnum maps the texts Each, Bulk and Skip to them
   * and falls back to ATTR_LOAD_EACH for null or any other text.
   */
  public static final byte ATTR_LOAD_EACH = 0;      // Explicitly load each attribute
  public static final byte ATTR_LOAD_BULK = 1;      // Attributes were loaded by a bulk fetch.
  public static final byte ATTR_LOAD_SKIP = 2;      // Don't preload, attribute is lazy loaded.

  /**
   * Interned so that initAttributeDef and setName can detect these attribute names with == rather
   * than equals; a name that was not interned will not match.
   */
  static final String OBJTAB_REF_ATTR_NAME = "REF$".intern();
  static final String OBJTAB_OID_ATTR_NAME = "SYS_NC_OID$".intern();

  /**
   * Column name, or for an attribute with an Expression the expression text itself;
   * initAttributeDef interns it so that it can be compared with == against
   * EntityImpl.ORACLE_ROWID_COLUMN.
   */
  protected String       mColumnName;
  private   boolean      mSelected;                // Defines whether this attribute is to be retrieved on select
  protected boolean      mQueriable;               // Defines whether this attribute is queriable (in view def's)
  protected boolean      mUnique;
  protected boolean      mPrimaryKey;              // Defines whether the attribute is a primary key
  protected boolean      mDiscrColumn;
  protected boolean      mMandatory;               // Indicates whether the attribute is mandatory
  protected boolean      mRetrievedOnInsert;
  protected boolean      mRetrievedOnUpdate;
  protected RowDef       mDef;
  protected boolean      mObjectTableRef;
  protected boolean      mObjectTableOID;
  protected String []    mOIDAttrNames;
  protected String       mObjectType;              // object type for REF attribute

  /**
   * Backs isMandatory and setMandatory, and is read from the IsNotNull setting.
   */
  protected boolean      mNotNull;
  protected int          mPrecision;
  /**
   * Starts at -127 in initFields and is replaced only by setPrecisionScale, or by
   * loadPrecisionValidator when the precision is positive, a column type is present and the SQL
   * type is numeric.
   */
  protected int          mScale;
  /**
   * Produced by convertUpdateableStringToFlag. The value 0 is forced for
   * EntityImpl.ORACLE_ROWID_COLUMN and for object table OID attributes copied into a view
   * definition, and convertHistoryColumnStringToFlag reads 0 as no history and 1 as the create
   * variant.
   */
  protected byte         mUpdateable;              // Indicates whether attribute can be updated
  /**
   * Kind code tested by the is... predicates: 0 persistent, 2 row, 3 transient, 4 dynamic, 5
   * entity derived and 6 row iterator, while 1 is set whenever an Expression is present.
   */
  protected byte         mKind;                    // persistent, caluclated, etc.
  private   boolean      mIsSessionScope;
  protected byte         mAttrLoad;                // lazyLoad, bulkload, etc.

  protected int          mType;                    // jdbc/sql type id, one of java.sql.Type
  /**
   * Position of the value in the owning row's storage, used by get, set, setValueInSparseArray and
   * the bean copy methods, and placed in the domain context map under key 0.
   */
  protected int          mIndex;                   // index into owning bean's data structure
  /**
   * When set through initAttributeDef or loadAttributeCustomizations it has already been converted
   * to mJavaType by convertToJava; setDefaultValue stores whatever it is given.
   */
  protected Object       mDefaultValue;            // initial values for display.
  protected String       mDomainName;              // Optional domain name
  protected Class        mJavaType;                // Java type used to store the data
  protected Class        mElemType;                // Java type of array element.
  
  /**
   * Vetoable change listeners that validate runs before a value is stored; created in initFields,
   * so isConstrained and set can size it without a null check.
   */
  private   ArrayList    mBeforeVec;
  private   ArrayList    mValidators;              // List of JboValidator objects
  /**
   * Property change listeners notified after a value is stored; created on the first
   * addPropertyChangeListener call, so readers check it for null.
   */
  private   ArrayList    mAfterVec;

  /**
   * Typed getter and setter that initAccessors finds on the row's class; when either is null,
   * resolveGet and resolveSet fall back to get and set.
   */
  protected Method       mReadMethod;
  protected Method       mWriteMethod;

  /**
   * Factory returned by the Java type's static getCustomDatumFactory, cleared again when the SQL
   * builder reports it invalid for this column; mTypeFactoryInitialized ensures the lookup runs at
   * most once even when it yields null.
   */
  protected Object       mTypeFactory;
  protected Object       mElemFactory;
  protected boolean      mTypeFactoryInitialized;
 
  protected SQLBuilder   mSQLBuilder;
  
  /**
   * Set once initAccessors has run, so later resolveGet and resolveSet calls reuse the result even
   * when no methods were found.
   */
  protected boolean      mResolveAccessors;
  private   boolean      mCascadeUpdateParticipant;

  /**
   * Context handed to every domain value of this attribute by processDomainValue; built once by
   * initDomainContextMap.
   */
  private   HashMap      mContextMap;
  /**
   * Three states for mHasFormatInfo; hasFormatInformation moves it off the uninitialized state on
   * its first call, so the formatter class name is checked only once.
   */
  private byte FORMAT_INFO_UNINITIALIZED = -1;
  private byte FORMAT_INFO_NOT_AVAILABLE = 0;
  private byte FORMAT_INFO_AVAILABLE = 1;
  private byte mHasFormatInfo = FORMAT_INFO_UNINITIALIZED;
  /**
   * Interned name, compared with == against OBJTAB_REF_ATTR_NAME and OBJTAB_OID_ATTR_NAME.
   */
  String mName;


  /**
   * Sets the starting values for most fields; both constructors call it first. With only these
   * values the attribute is a selected, non-key VARCHAR attribute until initAttributeDef,
   * initFromXML or loadUserDefinedAttr fills it in.
   */
  private void initFields()
  {
   mSelected=true;
   mQueriable=false;
   mUnique=false;
   mPrimaryKey=false;
   mDiscrColumn=false;
   mMandatory=false;
   mRetrievedOnInsert=false;
   mRetrievedOnUpdate=false;
   mObjectTableRef=false;
   mObjectTableOID=false;
   mOIDAttrNames=null;
   mObjectType=null;
   mNotNull=false;
   mPrecision=0;
   mScale=-127;
   mUpdateable = 0;
   mType=Types.VARCHAR;
   mDomainName=null;
   mJavaType=null;
   mElemType=null;
   // Both lists are created here rather than lazily, so isConstrained, set, validate and
   // addValidator read them without null checks.
   mBeforeVec=new ArrayList (2);
   mValidators = new ArrayList(3);
   mReadMethod=null;
   mWriteMethod=null;
   mTypeFactory=null;
   mElemFactory=null;
   mTypeFactoryInitialized=false;
   mSQLBuilder=null;
   mResolveAccessors=false;
   mCascadeUpdateParticipant=false;
   mContextMap=null;
   FORMAT_INFO_UNINITIALIZED = -1;
   FORMAT_INFO_NOT_AVAILABLE = 0;
   FORMAT_INFO_AVAILABLE = 1;
   mHasFormatInfo = FORMAT_INFO_UNINITIALIZED;
   mName = null;
   // XML_FAC_UNINIT makes getXMLContentValue look up the XML factory on its first call.
   mHistoryKind = HISTORY_NOT_DEFINED;
   mXMLFactoryInit = XML_FAC_UNINIT;
  }

  /**
   * Used by loadFromXML and by subclasses; the instance holds only the initFields values until one
   * of the loaders runs.
   */
  protected AttributeDefImpl()
  {
   initFields();
  }

  /**
   * Builds a complete definition in one step: initFields first, then initAttributeDef.
   */
  AttributeDefImpl(String name, String columnName, RowDef def, Object defaultValue,
                   byte updateable, boolean primaryKey, boolean discrColumn,
                   boolean  retrievedOnInsert, boolean retrievedOnUpdate,
                   boolean notNull, byte attrLoad,
                   int index, int sqltype, byte kind, Class javatype, Class elemType)
  {
    initFields();
    initAttributeDef(name, columnName, def, defaultValue, updateable,  primaryKey,
                     discrColumn, retrievedOnInsert, retrievedOnUpdate, notNull,
                     attrLoad, index, sqltype, kind, javatype, elemType);
  }

  /**
   * Stores the core properties and derives the special cases from them. The name and column name
   * are interned so that the == checks at the end work. The parameter attrKind goes to mAttrLoad
   * and kind goes to mKind. mJavaType is assigned before the default value is converted, because
   * convertToJava depends on it.
   */
  void initAttributeDef(String name, String columnName, RowDef def, Object defaultValue,
                        byte updateable, boolean primaryKey, boolean discrColumn,
                        boolean  retrievedOnInsert, boolean retrievedOnUpdate,
                        boolean notNull, byte attrKind,
                        int index, int sqltype, byte kind, Class javatype, Class elemType)
  {
    setName(name.intern());
    mColumnName = columnName != null ? columnName.intern() : null;
    mDef = def;
    mUpdateable = updateable;
    mPrimaryKey = primaryKey;
    mDiscrColumn = discrColumn;
    mRetrievedOnInsert = retrievedOnInsert;
    mRetrievedOnUpdate = retrievedOnUpdate;
    mNotNull = notNull;
    mIndex = index;
    // For example, an sqltype of Types.CHAR is stored as Types.VARCHAR; every other id is kept
    // unchanged.
    mType = sqltype != Types.CHAR ? sqltype : Types.VARCHAR;
    mKind = kind;
    mAttrLoad = attrKind;
    mJavaType = javatype;
    mElemType = elemType;
    // Converted only when a Java type was given; a DataCreationException from the conversion
    // propagates out of the initializer.
    mDefaultValue = convertToJava(defaultValue);

    // At most one branch applies: the REF name, the OID name, or a key whose column is
    // EntityImpl.ORACLE_ROWID_COLUMN. Such a key is always refreshed after insert, and
    // checkForBatchUpdate then turns batching off, which assumes mDef is an EntityDefImpl.
    if (mName == OBJTAB_REF_ATTR_NAME) 
      mObjectTableRef = true;
    else if (mName == OBJTAB_OID_ATTR_NAME) 
      mObjectTableOID = true;
    else if ((mColumnName == EntityImpl.ORACLE_ROWID_COLUMN) && mPrimaryKey) {
      mRetrievedOnInsert = true;
      checkForBatchUpdate() ;
    }
  }

  // copy everything that can be copied from the source attr to this attr.
  void copyAttribute(AttributeDefImpl source)
  {
    // Copies the flags, types, precision, scale, kind and default value. The name, index, owner,
    // load mode, domain name, listeners, validators and factories keep this attribute's own
    // values. The properties map is cloned so that later puts on either map do not reach the
    // other.
    mColumnName  = source.mColumnName;
    mSelected = source.mSelected;
    mQueriable = source.mQueriable;
    mUnique = source.mUnique;
    mUpdateable = source.mUpdateable;
    mPrimaryKey = source.mPrimaryKey;
    mNotNull = source.mNotNull;
    mRetrievedOnInsert = source.mRetrievedOnInsert;
    mRetrievedOnUpdate = source.mRetrievedOnUpdate;
    mPrecision = source.mPrecision;
    mScale = source.mScale;
    mKind = source.mKind;
  
    mType =  source.mType;
    mDefaultValue = source.mDefaultValue; 
    mJavaType = source.mJavaType;
    mElemType = source.mElemType;
    mObjectTableRef = source.mObjectTableRef;
    mObjectTableOID = source.mObjectTableOID;
    if( source.mProperties != null ) {
      mProperties = (HashMap)source.mProperties.clone();
    }
    // An object table OID attribute copied into a view definition gets updateable flag 0, whatever
    // the source had.
    if (source.mObjectTableOID 
        && mDef instanceof ViewDefImpl) 
      mUpdateable = 0;  
  }

  /**
   * Also raises the REF or OID flag when the interned name matches; callers pass interned names,
   * and a flag once raised is not cleared by a later rename.
   */
  protected void setName(String name)
  {
    mName = name;
    
    if (mName == OBJTAB_REF_ATTR_NAME) 
      mObjectTableRef = true;
    else if (mName == OBJTAB_OID_ATTR_NAME) 
      mObjectTableOID = true;
       
    super.setName(name);
  }

  /**
   * Looks up get<Name>() and set<Name>(javaType) on the given class through
   * JboNameUtil.findMethod, passing EntityImpl as the last argument. An attribute named Sal yields
   * getSal and setSal. The flag is set first, so a lookup that finds nothing is not retried.
   */
  void initAccessors(Class componentClass)
  {
    mResolveAccessors = true;
    String methodName = new StringBuffer().append("get").
                                append(mName).toString();
    Class[] args = new Class[0];
    // Class constants are obtained through loadClass and cached in static fields on first use; a
    // missing class surfaces as NoClassDefFoundError.
    mReadMethod = JboNameUtil.findMethod(componentClass, methodName, args, entityImplClass != null ? entityImplClass : (entityImplClass = loadClass("oracle.jbo.server.EntityImpl") ));

    methodName = new StringBuffer().append("set").append(mName).toString();
    args = new Class[1];
    args[0] = mJavaType;
    mWriteMethod = JboNameUtil.findMethod(componentClass, methodName, args, entityImplClass != null ? entityImplClass : (entityImplClass = loadClass("oracle.jbo.server.EntityImpl") ));
  }

  Class getComponentClass()
  {
    return viewAttributeDefImplClass != null ? viewAttributeDefImplClass : (viewAttributeDefImplClass = loadClass("oracle.jbo.server.ViewAttributeDefImpl") );
  }

  boolean isTransient()
  {
    return (mKind == 3);
  }

  boolean isDynamic()
  {
    return (mKind == 4);
  }

  boolean isPersistent()
  {
    return (mKind == 0);
  }

   boolean isEntityDerived()
  {
    return (mKind == 5);
  }

    boolean isRow()
  {
    return (mKind == 2);
  }

  boolean isRowIterator()
  {
    return (mKind == 6);
  }

  /**
   * True when set would run any check before storing, that is, when a vetoable listener or a
   * validator is registered.
   */
  boolean isConstrained()
  {
    return ((mBeforeVec.size() != 0) || (mValidators.size() != 0));
  }

  /**
   * True when set will notify any property change listener after storing.
   */
  boolean isBound()
  {
      return ( (mAfterVec != null) && (mAfterVec.size() > 0) );
  }

  public boolean isSelected()
  {
    return mSelected;
  }

  public void setSelected(boolean selected)
  {
    mSelected = selected;
  }

  public boolean isQueriable()
  {
    return mQueriable;
  }

  public void setQueriable(boolean queriable)
  {
    mQueriable = queriable;
  }

  public byte getUpdateableFlag()
  {
    return mUpdateable;
  }

  public void setUpdateableFlag(byte flag)
  {
    mUpdateable = flag;
  }

  public boolean isSessionScope() {
    return mIsSessionScope;
  }
  void setSessionScope(boolean sessionScope) {
    mIsSessionScope = sessionScope;    
  }

  public boolean isDiscrColumn()
  {
    return mDiscrColumn;
  }

  public void setDiscrColumn(boolean isDiscrColumn)
  {
    mDiscrColumn = isDiscrColumn;
  }

  public boolean isPrimaryKey()
  {
    return mPrimaryKey;
  }

  public void setPrimaryKey(boolean primaryKey)
  {
    mPrimaryKey = primaryKey;
  }
  
  public boolean isRetrievedOnInsert()
  {
    return mRetrievedOnInsert;
  }

  public void setRetrievedOnInsert(boolean retrieveAfterInsert)
  {
    mRetrievedOnInsert = retrieveAfterInsert;
  }
  
  public boolean isRetrievedOnUpdate()
  {
    return mRetrievedOnUpdate;
  }

  public void setRetrievedOnUpdate(boolean retrieveAfterUpdate)
  {
    mRetrievedOnUpdate = retrieveAfterUpdate;
  }

  /**
   * Mandatory is the same value as the IsNotNull setting, so setMandatory also changes the
   * not-null flag.
   */
  public boolean isMandatory()
  {
    return mNotNull;
  }

  public void setMandatory(boolean mandatory)
  {
    mNotNull = mandatory;
  }

  public boolean isObjectTableRef()
  {
    return mObjectTableRef;
  }

  public boolean isObjectTableOID()
  {
    return mObjectTableOID;
  }

  public String [] getOIDAttrNames()
  {
    return mOIDAttrNames;
  }
  
  /**
   * Ignored unless this is the REF attribute, so the name must be set before this is called.
   */
  void setOIDAttrNames (String [] IDattrNames)
  {
    if (isObjectTableRef())
      mOIDAttrNames = IDattrNames; 
  }

  public String getObjectType()
  {
    return mObjectType;
  }

  public int getPrecision()
  {
    return mPrecision;
  }

  public int getScale()
  {
    return mScale;
  }

  /**
   * Each call with a positive precision adds a further JboPrecisionScaleValidator to mValidators.
   * A precision of 0 or less only stores the two numbers, and nothing checks them.
   */
  public void setPrecisionScale(int precision, int scale)
  {
    mPrecision = precision;
    mScale = scale;
    if (mPrecision > 0)
    {
      JboValidatorInterface val = new JboPrecisionScaleValidator();
      ((JboPrecisionScaleValidator) val).setPrecision(mPrecision);
      ((JboPrecisionScaleValidator) val).setScale(mScale);

      if (val != null) {
        addValidator(val);
      }
    }
  }

  /**
   * Null when the owner is a view or any other kind of row definition.
   */
  public EntityDefImpl getEntityDef()
  {
    return (mDef instanceof EntityDefImpl) ?  (EntityDefImpl ) mDef : null;
  }

  public RowDef getDef()
  {
    return mDef;
  }

  void setDef(RowDef def)
  {
    mDef = def;
  }

  public int getIndex()
  {
    return mIndex;
  }

  void setIndex(int index)
  {
    mIndex = index;
  }
  
  public int getSQLType()
  {
    return mType;
  }

  public void setSQLType(int type)
  {
    mType = type;
  }

  public void setDomainName(String dname)
  {
    mDomainName = dname;
  }

  public String getDomainName()
  {
    return mDomainName;
  }

  public void setObjectType(String objectType)
  {
    mObjectType = objectType;
  }

  public byte getAttributeKind()
  {
    return mKind;
  }

  void setAttributeKind(byte kind)
  {
    mKind = kind;
  }

  public byte getAttrLoad()
  {
    return mAttrLoad;
  }

  public void setAttrLoad(byte attrLoad)
  {
    mAttrLoad = attrLoad;
  }

  public Class getJavaType()
  {
    return mJavaType;
  }

  void setJavaType(Class javaclass)
  {
    mJavaType = javaclass;
  }

  public Class getElemType()
  {
    return mElemType;
  }

  /**
   * Maps the element Java type name through JboTypeMap. When that gives 0 and the element type is
   * assignable to oracle.jbo.AttributeList, the STRUCT column type id is used instead. Returns 0
   * when there is no element type.
   */
  public int getElemSQLType()
  {
    int type = 0;
    if (mElemType != null)
    { 
      type = JboTypeMap.javaTypeToSQLTypeId(mElemType.getName());
      if (type == 0 && 
          (attributeListClass != null ? attributeListClass : (attributeListClass = loadClass("oracle.jbo.AttributeList") )).isAssignableFrom(mElemType) ) {          type = JboTypeMap.columnTypeToSQLTypeId("STRUCT",
                                                  0); 
      }
    }

    return type;
  }

  public void setElemType(Class elemType)
  {
    mElemType = elemType;
  }

  /**
   * For key attributes, each call passes the stored default through TypeFactory.getInstance with
   * mJavaType and a true flag and returns that result; other attributes return the stored default
   * as it is.
   */
  public Object getDefaultValue()
  {
    return mPrimaryKey ? 
      TypeFactory.getInstance(this.mJavaType, this.mDefaultValue, true) :
      this.mDefaultValue; 
  }

  public void setDefaultValue(Object defaultValue)
  {
    mDefaultValue = defaultValue;
  }

  void setColumnName(String colName)
  {
    mColumnName = colName;
  }

  public String getColumnName()
  {
    return mColumnName;
  }

  /**
   * Yields REF(alias) for the REF attribute and alias.column for all others; with alias E and
   * column SAL the result is E.SAL. The owning def must supply the alias name.
   */
  public String getColumnNameForQuery()
  {
    String aliasref = getDef().getAliasName();
    
    return isObjectTableRef() ? new StringBuffer().append("REF(").
                                append(aliasref).
                                append(")").toString()
                              : new StringBuffer().append(aliasref).
                                append(".").append(getColumnName()).toString();
  }

  /**
   * Without a Java type the value passes through unchanged; otherwise TypeFactory builds a value
   * of mJavaType, so the text default read from XML becomes, for instance, a number object for a
   * numeric type.
   */
  public Object convertToJava(Object value) throws DataCreationException
  {
    if (mJavaType != null)
    {
      return TypeFactory.getInstance(mJavaType, value);
    }
    else
    {
      return value;
    }
  }

  /**
   * Runs at most once per definition, because the flag is set before the reflective calls. Both
   * the attribute type and, if present, the element type are asked for a static
   * getCustomDatumFactory. A missing method or any exception leaves that factory null, as does the
   * SQL builder rejecting the factory for this column type, SQL type and Java type.
   */
  void initTypeFactory()
  {
    if (!mTypeFactoryInitialized && mTypeFactory == null)
    {
      mTypeFactoryInitialized = true;

      SQLBuilder  sb = getSQLBuilder();
      Method m;

      try
      {
        // A null parameter list means a no-argument method, and invoke with a null target calls it
        // statically.
        m = mJavaType.getDeclaredMethod("getCustomDatumFactory", null);
        mTypeFactory = (CustomDatumFactory ) m.invoke(null, null);
        if (mTypeFactory != null &&
            sb.invalidDatumFactoryUsage(getColumnType(), getSQLType(), getJavaType()))
          mTypeFactory = null;
      }
      catch (Exception e)
      {
        // ignore any exception from the getCustomDatumFactory.....
      }

      if (mElemType != null)
      {
        try
        {
          m = mElemType.getDeclaredMethod("getCustomDatumFactory", null);
          mElemFactory = (CustomDatumFactory ) m.invoke(null, null);
        }
        catch (Exception e)
        {
          // ignore any exception from the getCustomDatumFactory.....

        }
      }
    }

  }

  /**
   * Initializes on first use; a null result means values are loaded and stored without a custom
   * factory.
   */
  public Object getTypeFactory()
  {

    if (!mTypeFactoryInitialized)
    {
      initTypeFactory();

    }
    return mTypeFactory;
  }

  public Object getElemFactory()
  {

    if (!mTypeFactoryInitialized)
    {
      initTypeFactory();
    }
    return mElemFactory;
  }

  /**
   * Builds the map handed to every domain value. The index goes in under key 0 every time; the
   * element factory, column type and element type go in only when there is an element type. The
   * element factory must already be looked up, which processDomainValue ensures by calling
   * initTypeFactory first.
   */
  private void initDomainContextMap()
  {
    if (mContextMap == null)
    {
      mContextMap = new HashMap(4);

      if (mElemType != null)
      {
          mContextMap.put("1", mElemFactory);
          mContextMap.put("4", getColumnType());
          mContextMap.put("5", getElemType());
      }
      mContextMap.put("0",new Integer(mIndex));
    }
  }

  // Sets Owner, SQLDataFactory, etc. 
  void processDomainValue(DomainInterface dval, DomainOwnerInterface owner, 
            DBTransaction transaction)  {
    // Gives a domain value its owner, the transaction and the shared context map. The owner is
    // null when called from loadFromResultSet, and the transaction is cast to Transaction, so
    // callers must pass an object that implements both.
    if (!mTypeFactoryInitialized)
      initTypeFactory();

    if (mContextMap == null)
      initDomainContextMap();

    dval.setContext(owner, (Transaction)transaction, mContextMap);
  }

  /**
   * The value passed to this is used to set the value directly in the
   * sparse array. by-passing the 
   * EntityImpl.setAttribute(int, value) interface call 
   */
  final void setValueInSparseArray(Object val,
                                   SparseArrayInterface data,
                                   EntityImpl ei,
                                   DBTransaction tr) {
    // A domain value is given this entity as owner, plus the context, before it is placed in the
    // array.
    if (val instanceof DomainInterface) {
      processDomainValue((DomainInterface)val, ei, tr);
    }
       
    data.set(mIndex, val);
  }

  /**
   * Reads column col through the SQL builder, using the type factories, the Java type and the load
   * mode; a domain result gets its context with no owner.
   */
  public Object loadFromResultSet(ResultSet rs, int col, DBTransactionImpl t) throws DataCreationException {
    if (!mTypeFactoryInitialized)
      initTypeFactory();

    Object v= getSQLBuilder().doLoadFromResultSet(mTypeFactory, mElemFactory, getJavaType(),
              getAttrLoad(), rs, col, t);
    if (v instanceof DomainInterface)
      processDomainValue((DomainInterface)v, null /* No Row Yet */, t);
    return v;
  }

  /**
   * Reads column col from a prepared statement in the same way, but does not attach domain context
   * to the result.
   */
  public Object loadFromStatement(PreparedStatement st, int col, Transaction t) throws DataCreationException {
    if (!mTypeFactoryInitialized) {
      initTypeFactory();
    }

    return getSQLBuilder().doLoadFromStatement(mTypeFactory, mElemFactory, getJavaType(), st, col, t);
  }

  public Object convertToStorage(Object v, DBTransactionImpl t)
  {
    // Domains without a type factory are stored as their raw data; values with one as the SQL
    // builder stores them.
    if ((mTypeFactory == null) && (v instanceof DomainInterface) )
      v = ((DomainInterface)v).getData();
    else if (mTypeFactory != null)
      v = getSQLBuilder().convertValueToStorageType(v);

    // Any value that is neither a domain nor handled by a type factory is returned unchanged.
    return v;
  }

  void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // The list is created on first add, which is why isBound and set test it for null.
    if (mAfterVec == null)
      mAfterVec = new ArrayList(2);

    mAfterVec.add(listener);
  }

  void removePropertyChangeListener(PropertyChangeListener bean)
  {
    if (mAfterVec != null)
    {
      mAfterVec.remove(bean);
    }
   }

  void addVetoableChangeListener(VetoableChangeListener listener)
  {
    mBeforeVec.add(listener);
  }

   /**
    * Returns the live list, not a copy; loadAttributeCustomizations appends the base attribute's
    * listeners through it.
    */
   ArrayList getVetoableChangeListener()
  { 
    return mBeforeVec;
  }

  void removeVetoableChangeListener(VetoableChangeListener listener)
  {
    mBeforeVec.remove(listener);
  }

  public void addValidator(JboValidatorInterface val)
  {
    mValidators.add(val);
  }

  /**
   * Returns a shallow copy, so changing the returned list does not change this attribute's
   * validators; use addValidator and removeValidator for that.
   */
  public ArrayList getValidators()
  {
    return (ArrayList)mValidators.clone();
  }
  
  public void removeValidator(JboValidatorInterface val)
  {
    mValidators.remove(val);
  }

  /**
   * Reads the stored value by index and bypasses any typed getter; a null row yields null.
   */
  Object get(Row row)
  {
    return row == null ? null : ((RowImpl ) row).getAttributeInternal(mIndex);
  }

  /**
   * The view definition argument is not used at this level; the plain get runs.
   */
  Object get(Row row, ViewDefImpl viewRowDef)
  {
    return get(row);
  }

  /**
   * Writes a value with its checks in a fixed order: updateability, vetoable listeners,
   * validators, store, then listener notification. A failed check throws before anything is
   * stored. The row must be an EntityImpl, and a null row is silently ignored.
   */
  void set(Row row, Object value)
  {
    if (row == null)
      return;

    EntityImpl ent = (EntityImpl)row;

    // A non-updateable attribute throws ReadOnlyAttrException naming the definition's full name
    // and the attribute.
    if (!ent.isAttributeUpdateable(mIndex))
    {
      throw new ReadOnlyAttrException(121,
                                      csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = loadClass("oracle.jbo.CSMessageBundle") ),
                                      "27004",
                                      getDef().getFullName(),getName());
    }

    PropertyChangeEvent ev=null;
    if (mBeforeVec.size()>0)
    {
      // Run any VetoableChangeListeners
      ev = new PropertyChangeEvent(row, mName, ent.getAttributeValue(this),value);
      // Outside bundled exception mode, validate throws the first listener failure itself. In
      // bundled mode it gathers every failure into one exception, which is thrown here.
      AttrValException ex = validate(ent, ev,!ent.getDBTransactionImpl().isBundledExceptionMode());
      if (ex != null)
        throw ex;
    }

    if (mValidators.size()>0)
    {
       // Validators see the old value and the proposed value, with the same first-failure or
       // bundled choice as the listeners.
       JboValidatorContext context = 
          new JboValidatorContext(121, row, ent.getEntityDef().getFullName(), 
                                                   this, ent.getAttributeValue(this), value);
       AttrValException ex = 
          RulesBeanUtils.validate(JboEnvUtil.javaIterator(mValidators.iterator()),
                                  ent, context,
                                  !ent.getDBTransactionImpl().isBundledExceptionMode());
       if (ex != null)
          throw ex;       
    }

    // Built only when listeners exist and no event was made above; the old value must be read
    // before setAttributeValue replaces it.
    if (ev== null && (mAfterVec != null) && (mAfterVec.size() > 0))
      ev = new PropertyChangeEvent(row,mName,
                                   ent.getAttributeValue(this),value);

    ent.setAttributeValue(mIndex, value);
      
    if ((mAfterVec != null) && (mAfterVec.size() > 0))
    {
      for (int i = 0, n = mAfterVec.size(); i < n; i++)
        ((PropertyChangeListener)mAfterVec.get(i)).propertyChange(ev);
    }
  }

  /**
   * With firstFailure true, the first JboException from a listener propagates at once, and null is
   * returned if every listener passes. Otherwise every listener runs, each JboException is
   * collected, and an AttrValException holding all of them and the row key is returned for the
   * caller to throw. In both modes, exceptions other than JboException are not caught.
   */
  AttrValException validate(EntityImpl row, PropertyChangeEvent event, boolean firstFailure) {
    ArrayList exceptions=null;
    int size = mBeforeVec.size();
    if (firstFailure) {
      for (int i =0; i<size; i++)
      {
        VetoableChangeListener v=(VetoableChangeListener)mBeforeVec.get(i);
        v.vetoableChange(event);
      }                                      
    } else {
      for (int i =0; i<size; i++)
      {
        VetoableChangeListener v=(VetoableChangeListener)mBeforeVec.get(i);
        try {
          v.vetoableChange(event);
        }
        catch (oracle.jbo.JboException e)
        {
          if (exceptions==null)
            exceptions=new ArrayList(5);
          exceptions.add(e);
        }
      }
      if (exceptions != null)
      {
        AttrValException ve = new AttrValException(csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = loadClass("oracle.jbo.CSMessageBundle") ),
                                     "27025",
                                     getDef().getFullName(),
                                     getName(),
                                     event.getNewValue(),
                                     exceptions,
                                     true);        
        ve.setRowKey(121, row.getKey());
        return ve;
      }
    }
    return null;
  }

  /**
   * Uses the typed getter found on the class of the first row passed in, or the plain get when
   * there is none; reflective exceptions propagate.
   */
  Object resolveGet(Row row) throws Exception
  {
    if (!mResolveAccessors)
    {
      initAccessors(row.getClass());
    }
    return mReadMethod != null ? mReadMethod.invoke(row, null) :
                               get(row);
  }

  /**
   * Without a matching setter, the checked set path runs, including its listeners and validators.
   */
  void resolveSet(EntityImpl row, Object value) throws Exception
  {
    if (!mResolveAccessors)
    {
      initAccessors(row.getClass());
    }
    if (mWriteMethod != null)
      mWriteMethod.invoke(row, new Object[]{value});
    else
      set(row, value);
  }

  /**
   * Reads Precision, and reads Scale only for a positive precision on a numeric SQL type that has
   * a column type. That is why readObjectType must run first. A validator is added only when
   * PrecisionRule is true: Precision 10 and Scale 2 with PrecisionRule true add a 10,2 validator;
   * with it false the numbers are kept but nothing checks them.
   */
  private void loadPrecisionValidator(DefElement element)
  {
    mPrecision = element.readInt("Precision");
    if (mPrecision > 0)
    {
      if (getColumnType()!=null && JboTypeMap.isNumericType(mType))
        mScale = element.readInt("Scale");
      if ( element.readBoolean("PrecisionRule") )
        setPrecisionScale(mPrecision, mScale);
    }
  }

  static byte convertUpdateableStringToFlag(String flag)
  {
    return AttributeDefHelper.convertUpdateableStringToFlag(flag);
  }

  static byte convertAttrLoadStringToEnum(String type)
  {
    if (type != null)
    {
      if (type.equals("Each"))
      {
        return ATTR_LOAD_EACH;
      }
      else if (type.equals("Bulk"))
      {
        return ATTR_LOAD_BULK;
      }
      else if (type.equals("Skip"))
      {
        return ATTR_LOAD_SKIP;
      }
    }
    return ATTR_LOAD_EACH;
  }

  /**
   * Matching is case-sensitive: Calculated gives 1, Transient gives 3, and null or any other text
   * gives 0.
   */
  static byte convertKindStringToFlag(String flag)
  {
    if (flag != null)
    {
      if (flag.equals("Calculated"))
        return 1;
      else if (flag.equals("Transient"))
        return 3;
    }
    return 0;
  }

  static AttributeDefImpl loadFromXML(DefElement element, RowDef def,
                                             int index)
  {
    AttributeDefImpl attr = new AttributeDefImpl();
    attr.initFromXML(element, def, index);
    return attr;
  }

  /**
   * Reads a definition element and applies the core settings through initAttributeDef, then reads
   * the settings that method does not cover. The order matters: OID names need the REF flag raised
   * by the name, and loadPrecisionValidator needs the object type. ColumnName must be present,
   * because it is used before its $none$ check.
   */
  protected void initFromXML(DefElement element, RowDef def, int index)
  {
    String name = element.readString("Name").intern();
    String columnName = element.readString("ColumnName");
    String defaultValue = element.readString("DefaultValue");
    // An empty default counts as no default, so convertToJava is not asked to build a value from
    // empty text.
    if (defaultValue != null)
    {
      if (defaultValue.length() == 0)
        defaultValue = null;
    }

    // EntityImpl.ORACLE_ROWID_COLUMN gets updateable flag 0 whatever IsUpdateable says; this
    // comparison ignores case.
    byte updateable = columnName.equalsIgnoreCase(EntityImpl.ORACLE_ROWID_COLUMN) ?
 			                 (byte) 0 : 
 			                 convertUpdateableStringToFlag(element.readString("IsUpdateable"));
 	
    boolean isSessionScope = element.readBoolean("IsSessionScope");
    boolean primaryKey = element.readBoolean("PrimaryKey");
    boolean discrColumn = element.readBoolean("DiscrColumn");
    boolean retrieveAfterInsert = element.readBoolean("RetrievedOnInsert");
    boolean retrieveAfterUpdate = element.readBoolean("RetrievedOnUpdate");
    boolean notNull = element.readBoolean("IsNotNull");
    byte attrLoad = convertAttrLoadStringToEnum(element.readString("AttrLoad"));
    boolean isChangeIndicator = element.readBoolean("ChangeIndicator");
    byte historyKind = convertHistoryColumnStringToFlag(element.readString("HistoryColumn"), updateable);
    // IsPersistent false gives kind 3; an Expression read later overrides the kind with 1.
    int kind = (element.readBoolean("IsPersistent") ? 0 : 3);
    String type = element.readString("Type");
    String elemType = element.readString("ElemType");
    String sqlType = element.readString("SQLType");
    // $none$ marks an absent column or SQL type; both become null, and a null SQL type maps to id
    // 0.
    if (columnName.equals("$none$"))
    {
      columnName = null;
    }
    if (sqlType != null && sqlType.equals("$none$"))
    {
      sqlType = null;
    }
    int typeid = getSQLTypeStringToId(sqlType);
    Class javaclass = JBOClass.findDataClass(type);
    Class eclass = null;
    if (elemType != null)
      eclass = JBOClass.findDataClass(elemType);
    initAttributeDef(name, columnName, def, defaultValue, updateable,
                                  primaryKey, discrColumn, retrieveAfterInsert, retrieveAfterUpdate,
                                  notNull, attrLoad, index, typeid, (byte)kind, javaclass, eclass);

    mDomainName = element.readString("Domain");
    mSelected = element.readBoolean("IsSelected");
    mQueriable = element.readBoolean("IsQueriable");
    mUnique = element.readBoolean("IsUnique");
    // OIDAttrNames is a list in which each name ends with a semicolon: A;B; gives [A, B], while
    // text after the last semicolon is dropped, so A;B gives only [A]. With no names found,
    // mOIDAttrNames stays as it was.
    if (isObjectTableRef()) {
      String nms = element.readString("OIDAttrNames");
      ArrayList lst = new ArrayList();
      int idx;
      while (nms != null && nms.length() > 0) {
        idx = nms.indexOf(';');
        if (idx < 0) break;
        lst.add(nms.substring(0, idx));
        nms = nms.substring(idx + 1);
      }
      int size = lst.size();
      if (size > 0) {
        this.setOIDAttrNames((String [])lst.toArray(new String[size]));
      }
    }
    readObjectType(element);  // column_type
    loadPrecisionValidator(element);
    loadProperties(element);

    // The attribute registers itself as the entity's change indicator; this cast requires the def
    // to be an EntityDefImpl.
    if (isChangeIndicator) {
      ((EntityDefImpl)def).setChangeIndicatorColumn(this);
    }
    this.setHistoryKind(historyKind);
    String expr = element.readString("Expression");
    // An Expression makes the attribute kind 1 and stores the expression text in the column name,
    // replacing the column read above.
    if (expr != null) {
      setAttributeKind((byte) 1);
      setColumnName(expr);
    }
    setSessionScope(isSessionScope);
    Method m = null;
    // Runs the batch check for keys refreshed after insert, since initAttributeDef runs it only
    // for the EntityImpl.ORACLE_ROWID_COLUMN key.
    if (primaryKey && retrieveAfterInsert) {
      checkForBatchUpdate() ;
    }
  }
  
  /**
   * A key refreshed after insert or update forces the entity's batch threshold to 0, logging a
   * warning when diagnostics are on; a threshold of 0 or below is left alone. mDef must be an
   * EntityDefImpl.
   */
  final void checkForBatchUpdate() {
    if (mPrimaryKey && (mRetrievedOnInsert || mRetrievedOnUpdate)
        && ((EntityDefImpl) mDef).mBatchThreshold > 0) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("*** WARNING : BatchThreshold Reset to 0 as key attribute:"+getName()
            +" with Refresh-On-Insert or Update property.");
        Diagnostic.println("*** Entity definition name :"+mDef.getName());
      }
      ((EntityDefImpl) mDef).mBatchThreshold = 0;
      
    }

  }

  /**
   * Builds the attribute through the individual setters instead of initAttributeDef, so the column
   * name is not interned, no history kind is read and the EntityImpl.ORACLE_ROWID_COLUMN rule does
   * not apply. Def and parent are set first because loadProperties finds the base definition
   * through getDef. With an Expression the attribute becomes kind 1; without one it becomes kind 3
   * whatever IsPersistent said.
   */
  void loadUserDefinedAttr(DefElement element, RowDef def, int index)
  {
    String name = element.readString("Name");
    setName(name.intern());
    setDef(def); // The DefOwner is requried for definition search.
    setParent(def); // The DefOwner is requried for definition search.
    setUpdateableFlag(convertUpdateableStringToFlag(element.readString("IsUpdateable")));
    setSessionScope(element.readBoolean("IsSessionScope"));
    setPrimaryKey(element.readBoolean("PrimaryKey"));
    setDiscrColumn(element.readBoolean("DiscrColumn"));
    setRetrievedOnInsert(element.readBoolean("RetrievedOnInsert"));
    setRetrievedOnUpdate(element.readBoolean("RetrievedOnUpdate"));
    setMandatory(element.readBoolean("IsNotNull"));
    setIndex(index);
    String type = element.readString("Type");
    setJavaType((type != null ?
                    JBOClass.findDataClass(type) : null));
    String elemType = element.readString("ElemType");
    setElemType((elemType != null ?
                     JBOClass.findDataClass(elemType) : null));
    setAttrLoad(convertAttrLoadStringToEnum(element.readString("AttrLoad")));
    // The Java type is set above, so the text default is converted to it here.
    setDefaultValue(convertToJava(element.readString("DefaultValue")));
    setAttributeKind (element.readBoolean("IsPersistent")? (byte) 0 : (byte) 3);
    String sqltype = element.readString("SQLType");
    String expr = element.readString("Expression");

    if (expr != null)
    {
        // An expression without a SQLType fails with PersistenceException naming the attribute.
        if (sqltype == null)
           throw new PersistenceException("26011", new String[]{mName});

        setAttributeKind ((byte) 1);
        setColumnName(expr);
    }
    else
        setAttributeKind ((byte) 3);

    setSQLType(getSQLTypeStringToId(sqltype));
    // A missing SQL type (id 0) and CHAR both become VARCHAR, matching the CHAR rule in
    // initAttributeDef.
    switch(getSQLType())
    {
       case 0:
       case Types.CHAR:
           mType = Types.VARCHAR;  // unknown and CHAR types are mapped to VARCHAR
    }
    setSelected(element.readBoolean("IsSelected"));
    setQueriable(element.readBoolean("IsQueriable"));

    readObjectType(element);   // column_type
    loadPrecisionValidator(element);
    loadProperties(element);
 }

  /**
   * With no base definition, the element's own properties are used. When the base has an attribute
   * of the same name, that attribute's merged map is cloned and the element's entries override it
   * key by key: base {LABEL=Pay, WIDTH=10} and element {LABEL=Salary} give {LABEL=Salary,
   * WIDTH=10}. When the base lacks the attribute, only the element's properties are kept.
   */
  protected void loadProperties(DefElement element)
  {
    DefinitionObject defObj;
    RowDef base = (RowDef)getDef().getBaseDefObject();

    if (base == null)
    {
      mProperties = element.loadPropertiesMap();
    }
    else
    {
      defObj = (AttributeDefImpl)base.lookupAttributeDef(getName());
      if (defObj != null)
      {
        mProperties = (HashMap) defObj.getPropertiesMap().clone();
        HashMap dmap = element.loadPropertiesMap();
        if (dmap != null)
          mProperties.putAll(dmap);
      }
      else
      {
        mProperties = element.loadPropertiesMap();
      }
    }
  }

  /**
   * Applies overrides from a customization element. A DefaultValue that converts replaces the
   * default; a failed conversion keeps the old one. For entity attributes, validators are loaded
   * from the element, and the base attribute's vetoable listeners are appended after any already
   * present.
   */
  void loadAttributeCustomizations(DefElement element, AttributeDefImpl baseAttr)
  {
    String defaultValue = element.readString("DefaultValue");
    if (defaultValue != null)
    {
      try
      {
        mDefaultValue = convertToJava(defaultValue);
      }
      catch (DataCreationException exc)
      {

      }
    }
    if (mDef instanceof EntityDefImpl)
    {
      ( (EntityDefImpl )mDef).loadValidators(element, this, true);
      if (baseAttr != null)
      {
        ArrayList vc = baseAttr.getVetoableChangeListener();
        if (vc != null && vc.size() > 0)
        {
          for (int i=0; i<vc.size(); i++)
            getVetoableChangeListener().add(vc.get(i));
        }
      }
    }
  }

  /**
   * A null text gives 0, which loadUserDefinedAttr maps to VARCHAR.
   */
  public static int getSQLTypeStringToId(String string)
  {
    int id = 0;
    if (string != null)
    {
      id = JboTypeMap.sqlTypeToSQLTypeId(string);
    }
    return id;
  }

  /**
   * An unmapped id gives a readable placeholder; for example, 9999 becomes UNKNOWN_SQLTYPE_9999.
   */
  public static String getSQLTypeIdToString(int sqltype)
  {
    String string = JboTypeMap.sqlTypeIdToSQLType(sqltype);
    if (string == null)
    {
      string = new StringBuffer().append("UNKNOWN_SQLTYPE_").append(sqltype).toString();
    }
    return string;
  }

  /**
   * Returns a new map holding the Domain properties, overridden by the
   * baseDef properties, overridden in turn by the local properties.
   */
  public HashMap getPropertiesMap()
  {
    // A new map is built on each call, so callers may change it freely; each later putAll
    // overrides keys from the earlier ones.
    HashMap result = new HashMap(20);
    HashMap domMap;
    DefinitionObject domainDef;
    
    if( mDomainName != null ){
      domainDef = DomainDefImpl.findDefObject(mDomainName);
      domMap = domainDef.getPropertiesMap();
      if( domMap != null){
        result.putAll(domMap);
      }
    }
 
    //next give precedence to base properties
    if (getBaseDefObject() != null){
      domMap = getBaseDefObject().getPropertiesMap();
      if( domMap != null){
        result.putAll(domMap);
      }
    }

    // next give precedence to local properties
    domMap = super.getPropertiesMap();
    if( domMap != null ){
      result.putAll(domMap);
    }

    return result;
  }

  // Hook for subclasses; does nothing by default.
  void setDefForComponent(ComponentObjectImpl mCompRowDef)
  {

  }


  // Undoes setDefForComponent; does nothing by default.
  void unsetDefForComponent(ComponentObjectImpl mCompRowDef)
  {

  }

   protected SQLBuilder getSQLBuilder()
   {

   if( mSQLBuilder == null ) {
       // Created on first use and kept for the life of this definition.
       mSQLBuilder = SQLBuilderFactory.create();
       }
       return mSQLBuilder;
   }

   /**
    * Copies the row value at this index into the bean's public field of the same name, converted
    * to the field's type; an attribute Sal needs a public field Sal. A missing or inaccessible
    * field becomes JboException.
    */
   public void storeToBean(Object bean, Row row)
  {
       Class cl;
       String nm;
       Object ob;
       Object val;
       Field f;

       cl=bean.getClass();

       try
       {

           nm=getName();
           f=cl.getField(nm);

           ob=row.getAttribute(getIndex());
           val=TypeFactory.getInstance(f.getType(),ob);
           f.set(bean,val);

       }
       catch (IllegalAccessException e)
       {
           throw new oracle.jbo.JboException(e);
       }
       catch (NoSuchFieldException e)
       {
           throw new oracle.jbo.JboException(e);
       }

   }

    /**
     * Reads the bean's public field and passes it to row.setAttribute without conversion.
     */
    public void beanToStore(Object bean, Row row)
    {

        Class cl;
        String nm;
        Object val;

        cl=bean.getClass();

       try
       {

           Field f=cl.getField(getName());

               val=f.get(bean);
               row.setAttribute(getIndex(), val);

       }
               catch (IllegalAccessException e)
               {
                   throw new oracle.jbo.JboException(e);
               }
      catch (NoSuchFieldException e)
      {
          throw new oracle.jbo.JboException(e);
      }

       }

    /**
     * The XML_ELEMENT property replaces the attribute name as the tag; printXMLDefinition treats
     * the tag #hide as hidden.
     */
    public String getXMLElementTag()
    {
        String tmp = (String)getProperty("XML_ELEMENT");
        return (tmp != null ? tmp : getName());
    }

  /**
   * Converts an XML element into a value, working out on the first call what kind of factory the
   * type has. INIT means none, DOMAINFAC builds from an element, SERIALIZER reads serialized form,
   * BOTH does both. An element marked null yields null. With a factory, serialized input uses the
   * reader only when the code is above SERIALIZER; otherwise the element factory builds the value.
   * Without a factory, the first text or CDATA child is converted, or empty text when there is
   * neither.
   */
  Object getXMLContentValue(Element elem, boolean serialized)
  {
      Object result = null;

    if( elem != null )
    {
        if (mXMLFactoryInit == XML_FAC_UNINIT )
        {
            byte [] facType = new byte[]{ XML_FAC_INIT };

            // Attributes without an element type use the shared static cache. Others ask the
            // attribute's own type for a factory for the element type, and only this definition
            // keeps that result.
            if ( mElemType == null )
            {
              mXMLDomainFactory = getXMLValueFactory(mJavaType, facType);
              mXMLFactoryInit = facType[0];
            }
            else
            {
              try
                  {
                   Method m;
                   Class elemClass = mElemType != null ? mElemType : mJavaType;
                   Object [] args = new Object[1];
                   args[0] = elemClass;

                   m = mJavaType.getMethod("getXMLDomainFactory",
                                           new Class[]{ classClass != null ? classClass : (classClass = loadClass("java.lang.Class") )});
                   mXMLDomainFactory = (XMLValueFactory )m.invoke(null, args);
                  }
              catch (Exception e)
               {
                  // Ignore any exception while getting XMLDomainFactory
               }
  
              // The code comes from which factory interfaces the result implements; a null result
              // passes neither instanceof test and gives XML_FAC_INIT.
              mXMLFactoryInit = (mXMLDomainFactory instanceof XMLDomainReaderFactory) ?
                   ((mXMLDomainFactory instanceof XMLDomainFactory) ? 
                              XML_FAC_BOTH : XML_FAC_SERIALIZER) :
                   ((mXMLDomainFactory instanceof XMLDomainFactory) ? 
                              XML_FAC_DOMAINFAC : XML_FAC_INIT);

            }
        } 

        // The null marker is compared ignoring case, so TRUE also means null.
        if ( "true".equalsIgnoreCase(elem.getAttribute(XML_NULL_ATTR_TAG)) )
        {
          // A null value
        }
        else if( mXMLDomainFactory != null && 
                 mXMLFactoryInit != XML_FAC_INIT )  
        {
          if ( serialized && mXMLFactoryInit > XML_FAC_SERIALIZER )
          {
              result = ((XMLDomainReaderFactory)mXMLDomainFactory).createDomainFromSerializedXML(elem);
          }
          else if (mXMLFactoryInit == XML_FAC_DOMAINFAC || 
                   mXMLFactoryInit == XML_FAC_BOTH)
          {
             result = ((XMLDomainFactory )mXMLDomainFactory).createDomainFromXMLElement(elem);
          }
        }
        else
        {
          // A scalar value ...
          Node node = JboXMLUtil.getFirstChildByType(elem, Node.TEXT_NODE);

          if( node == null )
            node = JboXMLUtil.getFirstChildByType(elem, Node.CDATA_SECTION_NODE);

          if (node != null)
          {
            String tmpResult = node.getNodeValue();
            if( tmpResult != null ) {
              result = convertToJava(tmpResult);
            }
          }
          else
          {
            result = convertToJava("");
            }

        }
    }
    return result;
  }

   // Used by other components to get the value of a parameter
   static Object getXMLContentValue(String style, Element elem, boolean serialized)
    {
        // Builds a value of the class named by style from a parameter element, following the same
        // factory rules as the instance method. Without a factory, the first child's text goes to
        // TypeFactory, so the element must have a child. An unknown class name returns that raw
        // text instead, with a warning when diagnostics are on.
        try
        {
        // no format info available, so have to keep it as string
        // and use what ever is available
        Class dataCls = JBOClass.forName(style);

        Object result = null;
        byte [] facType = new byte[]{ XML_FAC_INIT };

        XMLValueFactory  fact = getXMLValueFactory(dataCls, facType);
        if (facType[0] == XML_FAC_INIT)
        {
          result = TypeFactory.getInstance(dataCls, elem.getFirstChild().getNodeValue());
        }
        else if ( serialized && facType[0] > XML_FAC_SERIALIZER )
        {
            result = ((XMLDomainReaderFactory)fact).createDomainFromSerializedXML(elem);
        }
        else if (facType[0] == XML_FAC_DOMAINFAC || facType[0] == XML_FAC_BOTH)
        {
            result = ((XMLDomainFactory)fact).createDomainFromXMLElement(elem);
        }
        else
        {
          result = TypeFactory.getInstance(dataCls, elem.getFirstChild().getNodeValue());
        }

        return result;
        }
        catch (ClassNotFoundException e)
        {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("Warning! Ignoring following exception during parameter activation.");
                Diagnostic.println(e.getMessage());
            }
            return elem.getFirstChild().getNodeValue();
        }
    }



    /**
     * Cache entry that pairs a factory with its capability code.
     */
    static class FacObj {
        byte facType;
        XMLValueFactory xmlFac;

        FacObj(XMLValueFactory xmlFac, byte facType) {
            this.xmlFac = xmlFac;
            this.facType = facType;
        }
    }

    /**
     * For callers that need the factory but not its capability code.
     */
    static XMLValueFactory getXMLValueFactory(Class dataClass) {
        return getXMLValueFactory(dataClass, null);
    }

  /**
   * Looks the class up in the shared weak table, where XML_NULL_ATTR_TAG marks classes known to
   * have no factory. On a miss, a class outside java.* is asked for a static
   * getXMLDomainFactory(Class), and the outcome is cached whether or not one was found. Classes in
   * java.* are neither searched nor cached and return null. facType, when given, is a one-element
   * array that receives the capability code.
   */
  static XMLValueFactory getXMLValueFactory(Class dataClass, byte[] facType)
  {
    // Created lazily under a lock on the interned null tag, and seeded with the domain types that
    // JboTypeMap lists as having no XML factory.
    if (xmlFactoryMap == null) {
      synchronized (XML_NULL_ATTR_TAG) {
        xmlFactoryMap = new WeakHashtable();
        ArrayList al = JboTypeMap.getDomainsWithNoXMLFactory();
        if (al != null) {
          for (int ii = 0; ii < al.size(); ii++) {
            xmlFactoryMap.put(al.get(ii), XML_NULL_ATTR_TAG);
          }
        }
      }
    }

    Object cached = xmlFactoryMap.get(dataClass);

    XMLValueFactory xmlFac = null;

    if (cached != null)
    {
        if (cached == XML_NULL_ATTR_TAG) {
            xmlFac = null;
        }
        else {

            if(facType != null) facType[0] = ((FacObj)cached).facType;
            xmlFac = ((FacObj)cached).xmlFac;
        }
    }
    else
    {
        byte facTyp = XML_FAC_INIT;
        // java.* classes are not searched for an XML domain factory
        if (!dataClass.getName().startsWith("java."))
        {
            Object[] args = new Object[1];
            args[0] = dataClass;
            try
            {
                Method m =
                    dataClass.getMethod("getXMLDomainFactory",
                                        new Class[]{ classClass != null ? classClass : (classClass = loadClass("java.lang.Class") )});
                xmlFac = (XMLValueFactory )m.invoke(null, args);

                // A factory that implements neither interface counts as none and is cached as the
                // null marker.
                facTyp = (xmlFac instanceof XMLDomainReaderFactory) ?
                            ((xmlFac instanceof XMLDomainFactory) ? 
                              XML_FAC_BOTH : XML_FAC_SERIALIZER) :
                            ((xmlFac instanceof XMLDomainFactory) ? 
                              XML_FAC_DOMAINFAC : XML_FAC_INIT);
            }
            catch (Exception ljbe)
            {
                // Ignore any exception while getting XMLDomainFactory
                if (Diagnostic.isOn())
                {
                    Diagnostic.println("Warning! Ignoring following exception getXMLDomainFactory.");
                    Diagnostic.println(ljbe.getMessage());
                }
            }

            synchronized (XML_NULL_ATTR_TAG) {
                if (facTyp != XML_FAC_INIT)
                    xmlFactoryMap.put(dataClass, new FacObj(xmlFac, facTyp));
                else
                    xmlFactoryMap.put(dataClass, XML_NULL_ATTR_TAG);
            }

            if(facType != null) facType[0] = facTyp;
        }
    }

    return xmlFac;
  }

   /**
    * Writes DTD element declarations for nested row or row-set attributes and returns this
    * attribute's content particle. The result is null for the hidden tag and for nesting when
    * level is 0 or less. A tag already in tableElements is returned without writing again. A row
    * attribute tagged Dept at level 1 writes <!ELEMENT Dept (inner+)>, using the nested
    * definition's result, and returns Dept?.
    */
   protected String printXMLDefinition(Row row, Hashtable tableElements,
                                      PrintWriter writer, int level)
    {
        String value = getXMLElementTag();
        if (value.equals("#hide"))
        {
          return null;
        }
        Object prevVal = tableElements.get(value);
        if (prevVal == null)
        {
           switch(mKind)
           {

              case 2:
              {
              if (level<=0)
              value=null;
              else {
              String rffn = ((RowImpl)row.getAttribute(mIndex)).printXMLDefinition(tableElements,writer,level);
              writer.println("<!ELEMENT "+value+" ("+rffn+"+)>");
              tableElements.put(value,value);
              value=value+"?";
              }
              break;
            }
            case 6:
              {
              if (level<=0)
                value = null;
              else
              {
                String rfn;
                if (mKind == 6)
                  rfn = ((RowSetImpl)row.getAttribute(mIndex)).printXMLDefinition(tableElements,writer,level);
                else
                  rfn = ((ViewRowImpl)row.getAttribute(mIndex)).printXMLDefinition(tableElements,writer,level);
                writer.println("<!ELEMENT "+value+" ("+rfn+"+)>");
                tableElements.put(value,value);
                value=value+"?";
              }
              break;
            }
            default :
            {
                // Every other kind is declared through DomainAttributeDef, which is told whether
                // nesting may continue.
                value = DomainAttributeDef.printAttrXMLDefinition(row, value, this, tableElements, writer,level <= 0 ? false : true );
            }
           } // end of switch
        }
        return value;
    }

  /**
   * Strips a leading REF and space, so a column type REF EMP_T is stored as EMP_T.
   */
  private void readObjectType(DefElement def)
  {
    this.mObjectType = def.readString("ColumnType");
    if ((this.mObjectType != null) && (this.mObjectType.startsWith("REF ")))
      this.mObjectType = this.mObjectType.substring(4);
    
  }

  /**
   * The column type checked by initTypeFactory, initDomainContextMap and loadPrecisionValidator is
   * the object type read from ColumnType.
   */
  private String getColumnType()
  {
    return getObjectType();
  }

  public AttributeHints getUIHelper()
  {
    return this;
  }

  public String getLocaleName(LocaleContext localeContext, String name)
  {
    return JboNameUtil.getLocaleName(localeContext, name);
  }

  /**
   * Tries the locale-specific key first, then the plain key, then the message bundle. The answer
   * is stored under the locale key with setProperty, so later calls find it at the first step. A
   * locale key that is present but mapped to null also counts as resolved. Every call still builds
   * a merged map through getPropertiesMap.
   */
  final String resolveResourceProperty(String name, LocaleContext localeContext)
  {
    String value = null;
    String tmp = null;
    HashMap pm = getPropertiesMap();
    String localeName = getLocaleName( localeContext, name );
    value = (String)pm.get(localeName);
    
    if( value == null && !pm.containsKey(localeName)){
      value = (String)pm.get(name);
      if( value == null)
        value  = getStringFromMessageBundle(name, localeContext);

      setProperty(localeName,value);
    }
    return value;
  }

    /**
     * Falls back to the attribute name when no LABEL resolves.
     */
    public final String getLabel(LocaleContext localeContext)
  {
        String value = resolveResourceProperty("LABEL", localeContext);
    if (value == null) 
      value = getName();
    return value;
  }

  public final String getTooltip(LocaleContext localeContext)
  {
    return resolveResourceProperty("TOOLTIP", localeContext);
  }

  public final String getDisplayHint(LocaleContext localeContext)
  {
    // DISPLAYHINT defaults to Display.
    String value = resolveResourceProperty("DISPLAYHINT", localeContext);
    if (value == null) 
      value = "Display";
    return value;
  }

  /**
   * CONTROLTYPE defaults to 100; a value that is not a number throws NumberFormatException.
   */
  public final int getControlType(LocaleContext localeContext)
  {
    int val = 100;
    String ct = resolveResourceProperty("CONTROLTYPE", localeContext);
    if( ct != null) {
        val = Integer.parseInt(ct);
    }
    return val;
  }

  /**
   * Falls back to the precision, so an attribute of precision 10 with no DISPLAYWIDTH is 10 wide,
   * and one with precision 0 is 0 wide.
   */
  public final int getDisplayWidth(LocaleContext localeContext)
  {
    String value = resolveResourceProperty("DISPLAYWIDTH", localeContext);
    if (value != null) {
      return Integer.parseInt(value);
    }
    return getPrecision();
  }

  /**
   * Defaults to a height of 1; a value that is not a number throws NumberFormatException.
   */
  public final int getDisplayHeight(LocaleContext localeContext)
  {
    String value = resolveResourceProperty("DISPLAYHEIGHT", localeContext);
    if (value != null)
      return Integer.parseInt(value);
    return 1;
  }

  /**
   * Known hint names go through their typed getters so their defaults apply, and numbers are
   * returned as text; an unset DISPLAYHEIGHT gives 1. Any other name is resolved with no default.
   */
  public String getHint(LocaleContext localeContext, String hintName)
  {
    if (hintName.equals("LABEL"))
      return getLabel(localeContext);
    else if (hintName.equals("TOOLTIP"))
      return getTooltip(localeContext);
    else if (hintName.equals("DISPLAYWIDTH"))
      return Integer.toString(getDisplayWidth(localeContext));
    else if (hintName.equals("DISPLAYHEIGHT"))
      return Integer.toString(getDisplayHeight(localeContext));
    else if (hintName.equals("CONTROLTYPE"))
      return Integer.toString(getControlType(localeContext));
    else if (hintName.equals("DISPLAYHINT"))
      return getDisplayHint(localeContext);
    else 
      return resolveResourceProperty(hintName, localeContext);
  }

  /**
   * Unlike getHint, no defaults apply, so an unset LABEL gives null rather than the name.
   */
  public String getHintValue(LocaleContext localeContext, String hintName)
  {
    return resolveResourceProperty(hintName, localeContext);
  }

  /**
   * Uses FMT_FORMAT, falling back to the formatter's default format string; returns null when no
   * formatter class is configured.
   */
  public final String getFormat(LocaleContext localeContext)
  {
    if (hasFormatInformation(localeContext) == false)
      return null;

    String val = resolveResourceProperty("FMT_FORMAT",localeContext);
    if (val == null)
      val = getFormatter(localeContext).getDefaultFormatString();
    return val;
  }

  public final Formatter getFormatter(LocaleContext localeContext)
  {
    if (hasFormatInformation(localeContext) == false)
      return null;

    String clsName = getFormatterClassName(localeContext);
    return FormatterFactory.getFormatter(clsName,localeContext);
  }

  /**
   * Computed on the first call and cached for this definition whatever locale later calls pass; a
   * null or empty FMT_FORMATTER means no format information.
   */
  public final boolean hasFormatInformation(LocaleContext localeContext)
  {
    if (mHasFormatInfo == FORMAT_INFO_UNINITIALIZED)
    {
      String clsName = getFormatterClassName(localeContext);
      mHasFormatInfo = ((clsName == null) || (clsName .equals(""))) 
                                   ? FORMAT_INFO_NOT_AVAILABLE 
                                   : FORMAT_INFO_AVAILABLE;
    }
    return (mHasFormatInfo == FORMAT_INFO_AVAILABLE);  
  }     
    
  /**
   * Null stays null and empty text stays empty. Without format information toString is used;
   * otherwise the value is formatted with the resolved format, and any failure is wrapped in
   * JboException.
   */
  public final String getFormattedAttribute(AttributeList rows,
                                            LocaleContext localeContext)
  {
    Object obj = rows.getAttribute(getIndex());
    if (obj == null) 
    {
      return null;
    }
    
    if ("".equals(obj))
    {
      return"";
    }

    if (hasFormatInformation(localeContext) == false)
      return obj.toString();

    try
    {
      String format = getFormat(localeContext);
      Formatter f = getFormatter(localeContext);
      String str = f.format(format, obj);

      return str;
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }

  /**
   * Inverse of getFormattedAttribute. A ParseException, like a null parse result, returns the
   * input text unchanged. A parsed value is converted to the Java type with convertToJava, and any
   * other failure is wrapped in JboException.
   */
  public final Object parseFormattedAttribute(String str,
                                              LocaleContext localeContext)
  {
    if (str == null)
    {
      return null;
    }
    
    if (str.equals(""))
    {
      return"";
    }

    if (hasFormatInformation(localeContext) == false)
      return str;

    try
    {
      Formatter f = getFormatter(localeContext);
      String format = getFormat(localeContext);
      f.setLocale(localeContext);
      Object retval = f.parse(format,str);
      if (retval != null)
        return convertToJava(retval);
      else
        return str;
    }
    catch (ParseException e)
    {
      return str;
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }

  public final boolean displayInShortForm(LocaleContext localeContext)
  {
    String type = resolveResourceProperty("FORMTYPE",localeContext);
    // True only when FORMTYPE is exactly Summary.
    return ("Summary".equals(type));
  }

  public final String getFormatterClassName(LocaleContext localeContext)
  {
    return resolveResourceProperty("FMT_FORMATTER", localeContext);
  }

  /**
   * Looks up <attribute>_<name>, such as Sal_LABEL, in the def's message bundle for the context's
   * locale, and asks the base attribute's definition when that fails. Without a def or a bundle
   * class it returns null and does not consult the base.
   */
  String getStringFromMessageBundle(String name, LocaleContext localeContext)
  {
    String value = null;
    Class mc = null;
    if (getDef() != null)
      mc = getDef().getMessageBundleClass();

    if (mc != null)
    {
        StringBuffer tmpbuf=
           new StringBuffer (getName()).append("_").append(name);
      value =  StringManager.getLocalizedString(mc.getName(), tmpbuf.toString(), null, 
                                                (localeContext != null? localeContext.getLocale(): null), false);
      if (value == null)
      {
        AttributeDefImpl baseDef =  (AttributeDefImpl)getBaseDefObject();
        if (baseDef != null) 
          value = baseDef.getStringFromMessageBundle(name, localeContext);
      }
    }
    return value;
  }

  /**
   * Only entity attributes whose definition has a message bundle get resources; every other
   * attribute gets null.
   */
  public HashMap getHintsFromResource(LocaleContext localeCtx) 
  {
    String bundleName;
    EntityDefImpl entityDef = getEntityDef();
    if (entityDef != null)
    {
        Class bundle = entityDef.getMessageBundleClass();

        if (bundle!= null)
        {
            bundleName = bundle.getName();
            return loadAllResForAttr(bundleName, localeCtx);
        }
    }
    return null;
  }

  
    /**
     * Collects every bundle entry whose key starts with the attribute name; for Sal that includes
     * Sal_LABEL and also SalGrade_LABEL. Returns null when nothing matches and on any exception,
     * including a null locale context.
     */
    HashMap loadAllResForAttr(String bundleName, LocaleContext localeCtx) {
        ResourceBundle rb = null;
        try {
            rb =
 JBOClass.loadResourceBundle(bundleName, localeCtx.getLocale());

         Enumeration keyEnum = rb.getKeys();
         Object keys;
        if (keyEnum != null ) {
          String attrName = getName(); 
          HashMap pm = new HashMap(8);
          String propName;
          while (keyEnum.hasMoreElements()) {            
            keys = keyEnum.nextElement();
            if( keys != null ){
              propName = keys.toString();
              if (propName.indexOf(attrName) == 0) {
                pm.put(propName, rb.getString(propName));
              }
            }
          }
          if( pm.size() > 0) return pm;
        }
        }
        catch (Exception e) {
        }
        return null;
      }   

  /**
   * History column kinds.
   */
  public static final byte HISTORY_NOT_DEFINED  =  0; 
  public static final byte HISTORY_CREATE_DATE  =  1; 
  public static final byte HISTORY_MODIFY_DATE  =  2; 
  public static final byte HISTORY_CREATE_USER  =  3; 
  public static final byte HISTORY_MODIFY_USER  =  4; 
  public static final byte HISTORY_MODIFY_VERSION  =  5; 
  /**
   * One of the HISTORY_ codes, set by initFromXML from the HistoryColumn setting.
   */
  protected byte mHistoryKind;

  public byte getHistoryKind ()
  { 
    return mHistoryKind;
  }

  /**
   * Gives the value a history attribute receives: the next version number, the entity cache's
   * current database time, or the session's user principal name, each converted to the Java type;
   * other attributes get null. The transaction must be a DBTransactionImpl whose session is a
   * SessionImpl.
   */
  Object getHistoryContext(EntityImpl ei, DBTransaction transaction)
  {
    Object obj = null;
    
    switch (mHistoryKind) {
      case HISTORY_MODIFY_VERSION:
        obj = 
          getNextValueForHistoryVerison(ei.getAttributeInternal(mIndex));
        break;
      case HISTORY_CREATE_DATE:
      case HISTORY_MODIFY_DATE:
        obj = 
          this.convertToJava(ei.getEntityCache().getCurrentDbTime());
        break;
        
      case HISTORY_CREATE_USER:
      case HISTORY_MODIFY_USER:
        obj = 
          this.convertToJava(((SessionImpl)((DBTransactionImpl)transaction).getSession()).getUserPrincipalName());
        break;
        
      default:
        break;
    }
    return obj;
  }
  
  void setHistoryKind(byte flag)
  { 
    mHistoryKind = flag;
  }

  boolean isHistoryColumn()
  { 
    return mHistoryKind != HISTORY_NOT_DEFINED; 
  }

  /**
   * Flag 0 always means no history. Flag 1 picks the create variant and any other nonzero flag the
   * modify variant: DateHistory with 1 gives HISTORY_CREATE_DATE, with 2 HISTORY_MODIFY_DATE.
   * VersionHistory gives HISTORY_MODIFY_VERSION for any nonzero flag, and null or unknown text
   * gives none.
   */
  static byte convertHistoryColumnStringToFlag(String historyColumnKind, byte updateable)
  {
    if (updateable == 0) 
      return HISTORY_NOT_DEFINED;
    
    byte flag = HISTORY_NOT_DEFINED;   
    if (historyColumnKind != null)
    {
      if (historyColumnKind.equals("DateHistory"))
      {
        flag = (updateable == 1) ? 
                 HISTORY_CREATE_DATE :  HISTORY_MODIFY_DATE;
      }
      else if (historyColumnKind.equals("UserHistory"))
      {
        flag = (updateable == 1) ? 
                 HISTORY_CREATE_USER  :  HISTORY_MODIFY_USER;
      }
      else if (historyColumnKind.equals("VersionHistory"))
      {
        flag = HISTORY_MODIFY_VERSION;
      }
    }
    return flag;
  }


  /**
   * A null current value starts the version at 1. Otherwise the value is converted to Long and
   * incremented, so 41 becomes 42, and the result is converted back to the Java type.
   */
  Object getNextValueForHistoryVerison(Object curval)
  {
    Long newval, tmp;
    if (curval == null)
    {
      newval = new Long(1);
    }
    else 
    {
      tmp = 
        (Long)TypeFactory.getInstance(longClass != null ? longClass : (longClass = loadClass("java.lang.Long") ), curval);
      newval = new Long(tmp.longValue()+1);
    }
    return convertToJava(newval);
  }

  void setCascadeUpdateParticipant(boolean participant)
  {
    mCascadeUpdateParticipant = participant;
  }

  protected final boolean isCascadeUpdateParticipant()
  {
    return mCascadeUpdateParticipant;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so the cached class lookups above need no
   * checked handling.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName( className );
    } catch ( ClassNotFoundException ex ) {
      throw new NoClassDefFoundError( ex.getMessage() );
    }
  }

  private static Class longClass;

  private static Class classClass;

  private static Class csMessageBundleClass;

  private static Class attributeListClass;

  private static Class viewAttributeDefImplClass;

  private static Class entityImplClass;

  /**
   * Interned so it can serve three purposes: the no-factory marker in xmlFactoryMap compared with
   * ==, the lock for creating and updating that map, and the element attribute that
   * getXMLContentValue reads as the null marker.
   */
  static final String XML_NULL_ATTR_TAG = "null".intern();
  static final String XML_NULL_ATTR_VAL = "true";

  /**
   * Shared by all definitions; its keys are data classes, and its values are FacObj entries or the
   * null marker.
   */
  static WeakHashtable xmlFactoryMap = null;

  /**
   * Capability codes: UNINIT means not yet looked up, and INIT means looked up with no usable
   * factory. getXMLContentValue compares these codes with >, so their values must keep this
   * ascending order.
   */
  static final byte XML_FAC_UNINIT = 0;
  static final byte XML_FAC_INIT = 1;
  static final byte XML_FAC_DOMAINFAC = 2;
  static final byte XML_FAC_SERIALIZER = 3;
  static final byte XML_FAC_BOTH = 4;
  byte mXMLFactoryInit;
  XMLValueFactory mXMLDomainFactory;
}
