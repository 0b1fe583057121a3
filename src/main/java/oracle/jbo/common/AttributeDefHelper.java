/*
 * Base for attribute definitions; it stores an attribute's name, columns, index, Java and SQL
 * type, kind, flags for selection, query, key, mandatory and updateability, precision, scale and
 * element class. Subclasses fill it through one of two constructors or through init, and
 * package-level setters change single fields later. The Java class is resolved lazily from its
 * type name on the first getJavaType call, while the element class is looked up on every
 * getElemType call. convertUpdateableStringToFlag turns textual updateable settings into the byte
 * flag kept here.
 */
package oracle.jbo.common;

import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;

public abstract class AttributeDefHelper extends PropertiesHelper implements AttributeDef {

    private String name;
    private String columnName;
    private String columnNameForQuery;
    private int index;
    private Class type = null;
    private int sqlType;
    private byte kind;
    private boolean isSelected = false;
    private boolean isQueriable = false;
    private boolean isFromReference = false;
    private byte updateable;
    private boolean primarykey;
    private boolean mandatory;
    private int precision;
    private int scale;
    private String elemClassName;
    private String javaTypeName;
    private boolean isDynViewLinkAcc = false ;
    
    /**
     * String forms of the flag values 2, 0 and 1 that convertUpdateableStringToFlag compares
     * against.
     */
    static final String ATTR_UPDATEABLE_VALUE_STR = new Integer(2).toString();
    static final String ATTR_READONLY_VALUE_STR = new Integer(0).toString();
    static final String ATTR_UPDATEABLEWHILENEW_VALUE_STR = new Integer(1).toString();

    /**
     * This form sets the Java class to Object directly, so getJavaType never looks at the unset
     * type name; the updateable default of 2 is the same flag that "true" converts to.
     */
    protected AttributeDefHelper() {
         super();
         type = objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"));
         kind = 4;
         updateable = 2;
         primarykey = false;
         sqlType = 12;
     }

    /**
     * The type arrives as a name and the class field stays null, so getJavaType resolves it on
     * first use. init sets the shared fields first, then the fields only this form takes are
     * assigned.
     */
    protected AttributeDefHelper(String name,
                                 String columnName,
                                 String columnNameForQuery,
                                 int index,
                                 String type,
                                 int sqlType,
                                 byte kind,
                                 boolean isSelected,
                                 boolean isQueriable,
                                 boolean isFromReference,
                                 byte updateable,
                                 boolean primarykey,
                                 boolean mandatory,
                                 int precision,
                                 int scale,
                                 String elemClassName) {
        init(name,
             columnName,
             index,
             type,
             kind,
             isSelected,
             isQueriable,
             updateable,
             primarykey,
             mandatory,
             elemClassName);
        this.columnNameForQuery = columnNameForQuery;
        this.sqlType = sqlType;
        this.isFromReference = isFromReference;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * init leaves columnNameForQuery, sqlType, isFromReference, precision, scale and the resolved
     * class at their current values.
     */
    protected void init(String name,
                        String columnName,
                        int index,
                        String type,
                        byte kind,
                        boolean isSelected,
                        boolean isQueriable,
                        byte updateable,
                        boolean primarykey,
                        boolean mandatory,
                        String elemClassName) {
        this.name = name;
        this.columnName = columnName;
        this.index = index;
        this.javaTypeName = type;
        this.kind = kind;
        this.isSelected = isSelected;
        this.isQueriable = isQueriable;
        this.updateable = updateable;
        this.primarykey = primarykey;
        this.mandatory = mandatory;
        this.elemClassName = elemClassName;
    }

    public String getName(){
        return name;
    }

    public String getColumnName(){
        return columnName;
    }

    public String getColumnNameForQuery(){
        return columnNameForQuery;
    }

    public int getIndex(){
        return index;
    }

    /**
     * Resolves and caches the class on first call; after setObjectClass(null), the next call
     * resolves it again from javaTypeName.
     */
    public Class getJavaType(){
        if( type == null ) {
            type = JBOClass.findDataClass(javaTypeName);
        }
        return type;
    }

    public String getJavaTypeName() {
        return javaTypeName;
    }
    public int getSQLType(){
        return sqlType;
    }

    public byte getAttributeKind(){
        return kind;
    }

    public boolean isSelected(){
        return isSelected;
    }

    public boolean isQueriable(){
        return isQueriable;
    }

    public boolean isFromReference(){
        return isFromReference;
    }

    public byte getUpdateableFlag(){
        return updateable;
    }

    public boolean isPrimaryKey(){
        return primarykey;
    }

    public boolean isMandatory(){
        return mandatory;
    }
    
    public int getPrecision(){
        return precision;
    }
    
    public int getScale(){
        return scale;
    }
    
    /**
     * Nothing is cached here, so each call looks the class up again. A null or empty name gives
     * null, and a lookup failure is rethrown as an unchecked JboException.
     */
    public Class getElemType() {
        if (elemClassName != null && elemClassName.length() > 0) {
            try {
                return JBOClass.forName(elemClassName);
            } catch (ClassNotFoundException e) {
                throw new JboException(e);
            }
        }
        return null;
    }
    
    /**
     * The SQL type comes from the element class, so this shares getElemType's lookup and failure
     * behaviour.
     */
    public int getElemSQLType() {
        return AttributeDefValue.getSQLTypeFromClass(getElemType());
    }

    void setName(String name) {
        this.name = name;
    }

    void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    void setColumnNameForQuery(String columnNameForQuery) {
        this.columnNameForQuery = columnNameForQuery;
    }

    void setIndex(int index) {
        this.index = index;
    }

    /**
     * Replaces the cached class without changing javaTypeName, so getJavaType and getJavaTypeName
     * can then report different types.
     */
    void setObjectClass(Class objectClass) {
        this.type = objectClass;
    }

    void setType(int sqlType) {
        this.sqlType = sqlType;
    }

    void setAttributeKind(byte kind) {
        this.kind = kind;
    }

    void setUpdateable(byte updateable) {
        this.updateable = updateable;
    }

    void setPrimaryKey(boolean primarykey) {
        this.primarykey = primarykey;
    }

    void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    void setPrecision(int precision){
        this.precision = precision;
    }

    void setScale(int scale){
        this.scale = scale;
    }

    boolean isDynViewLinkAcc() {
        return isDynViewLinkAcc;
    }

    void setDynViewLinkAcc(boolean dynViewLinkAcc) {
        this.isDynViewLinkAcc = dynViewLinkAcc;
    }

    /**
     * Maps text to a flag: "true" or "2" gives 2, "false" or "0" gives 0, and null or anything
     * else gives 1. Surrounding spaces are trimmed first, so " false " gives 0, but matching is
     * case-sensitive, so "TRUE" gives 1.
     */
    public static byte convertUpdateableStringToFlag(String updateableStr) {
        byte updateableFlag = 1;
        if (updateableStr != null) {
            updateableStr = updateableStr.trim();
            if (updateableStr.equals("true")) {
                updateableFlag = 2;
            }
            else if (updateableStr.equals("false")) {
                updateableFlag = 0;
            } else if (ATTR_UPDATEABLE_VALUE_STR.equals(updateableStr)) {
                updateableFlag = 2;
            } else if (ATTR_READONLY_VALUE_STR.equals(updateableStr)) {
                updateableFlag = 0;
            } else { // anything else means updateable while new
                updateableFlag = 1;
            }
        }
        return updateableFlag;
    }
    /**
     * Object class cached by the no-argument constructor on first use.
     */
    private static Class objectClass;

    /**
     * A missing class becomes NoClassDefFoundError, so callers need not catch a checked exception.
     */
    static Class loadClass(String cs) {
        try {
            return Class.forName(cs);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
