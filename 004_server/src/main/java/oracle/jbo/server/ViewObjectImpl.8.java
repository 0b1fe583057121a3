package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidParamException;
import oracle.jbo.Key;
import oracle.jbo.ReadXMLException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.NullValue;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class ViewObjectImpl extends ComponentObjectImpl 
  implements RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr, WSRowSetIteratorMarshaller, 
             WSRowSetMarshaller, TransactionPostListener, TransactionListener, EntityListener, ViewObject 
  {

  protected ViewDefImpl              mViewDef;
  protected String                   mUserDefinedQuery;
  protected ViewAttributeDefImpl []  mAttrDefs;
  protected ViewAttributeDefImpl []  mKeyAttrRefs;

  
  boolean bPassivate;

  private int                         mDynAttrCount;
  private int			      mDynAttrOffset;

  //transient used for findByKey operation on VOs  
  //All findByKey operations are performed against this rowset, 
  //and associated view object

  
  private ViewRowSetImpl mByKeyFinderRS;
  private boolean        mAllWhereFragments;

  /*
   * Populates the entity's attributes on the other end of the reference with the key values.
   */
  private void initReferenceEntity(EntityImpl entity, Key key, EntityAssociationReference ref) {
    AttributeDefImpl[] otherAttrs = ref.getAccessor().getOtherAttributeDefImpls();
    Object[] kv = key.getKeyValues();
    // Key values are matched to the other end's attributes by position, so the key needs at least
    // as many values as there are attributes.
    for (int i = otherAttrs.length - 1; i >= 0; i--) {
      entity.populateAttributeAsChanged(otherAttrs[i].getIndex(), kv[i]);
    }
  }

  protected ViewObjectImpl findViewLinkAccessorVO(AssociationDefImpl assocdef, String voName,
                                                  ViewDefImpl viewDef, ViewLinkDefImpl vldef) {
    return (ViewObjectImpl) getRootApplicationModule().findViewObject(voName);
  }

  protected ViewObjectImpl createViewLinkAccessorVO(AssociationDefImpl assocdef, String voName,
                                                    ViewDefImpl viewDef, ViewLinkDefImpl vldef) {
    return (ViewObjectImpl) getRootApplicationModule().createViewObject(voName, viewDef);
  }

  static ViewRowSetImpl doCreateViewLinkAccessorRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                   Row row, Object[] values) {
    ViewRowSetImpl rs = accessorVO.createViewRowSet(null, false);
    // A range size of -1 makes the accessor row set expose all its rows. It is also kept out of
    // passivated state.
    rs.setRangeSize(-1);
    rs.setParamValues(assocdef.getParamValues(accessorVO.getViewDef(), accessorVO.getBindingStyle(), row, values));
    rs.setStateToPassivate(false);
    return rs;
  }

  protected ViewRowSetImpl createViewLinkAccessorRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                    Row row, Object[] values) {
    return doCreateViewLinkAccessorRS(assocdef, accessorVO, row, values);
  }

  protected ViewRowSetImpl createViewLinkScanBaseRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                    Row row) {
    return accessorVO.getDefaultRowSet();
  }

  /**
   * Adds a dynamic view link accessor attribute for the given view link.
   * @param name The name of view link instance
   * @param associationVOName name of association VO instance
   * @param link ViewLink instance
   * @param source source side ViewObject of ViewLink
   * @param destination destination side ViewObject of ViewLink
   */
  void createViewLinkAccessor(
    String name, String associationVOName, ViewLink link, 
    ViewObject source, ViewObject destination)  {

    initViewAttributeDefImpls();
    // With no attribute definitions no accessor is added and the dynamic attribute counters are
    // left unchanged.
    if (mAttrDefs == null) { return; }
        
    ViewLinkImpl     vl     = (ViewLinkImpl) link;
    ViewLinkDefImpl  vldef = vl.getViewLinkDef();
    
    Class vlaClassSave = null;
    Class c = RowIterator.class;
    AssociationDefImpl assocdef = new AssociationDefImpl(
      name, null, c);
    assocdef.setAssociation(vldef);

    assocdef.setEndName(((ViewObjectImpl)source).getViewDef().getName());
    assocdef.setOtherEndName(((ViewObjectImpl)destination).getViewDef().getName());
    assocdef.setAssociationVOName(associationVOName);

    // The new attribute's index is the source view object's attribute count at this moment.
    ViewAttributeDefImpl avw = new ViewAttributeDefImpl(
      name, null, assocdef, source.getAttributeCount(),
      assocdef.getAttributeKind(), false, null, null, null, null, this);
      
    vl.setSourceAccessor(avw);


    addAttrDef(avw);
    
    // Records the index of the first dynamic accessor only once; later accessors only raise
    // mDynAttrCount, so dynamic attributes stay contiguous from that offset.
    if (mDynAttrOffset == -1) {
	    mDynAttrOffset = mAttrDefs.length - 1;
    }
    mDynAttrCount += 1;
  }

  public AttributeDef findViewLinkAccessor(ViewLink link) {
    ViewLinkDefImpl vldef;
    initViewAttributeDefImpls();
    if (mAttrDefs == null) { return null;  }

    ViewLinkImpl vl = (ViewLinkImpl) link;
    vldef = vl.getViewLinkDef();
    if (vldef == null) {Diagnostic.ASSERT(false, "View link definition is null "
      + "for view link: " + vl.getName());}
    for (int i = 0; i < mAttrDefs.length; i++) {
      ViewAttributeDefImpl attr = mAttrDefs[i];
      boolean reversedUsage = vl.isReversedUsage();
      boolean isReverseAccessor = attr.isReverseAccessor();
      if (attr.findViewLinkDefImpl()
            == vldef) {
        // A view link with the same source and destination only ever matches through the source
        // branch.
        if (vl.getSource() == this) {
          // if vl is navigating from source to destination, then
          // and this is a source vo, we match with the accessor that
          // does not start with "reverse Accessor" or if reversed usage
          // we match with the reverse accessor
          if ( ((!reversedUsage) && (!isReverseAccessor)) ||
               (reversedUsage && isReverseAccessor) ) {
            return attr;
          }
        } else if (vl.getDestination() == this) {
          // if vl is navigating from source to destination, then
          // and this is a destination vo, we match with the
          // reverse accessor

          if ( (!reversedUsage && isReverseAccessor) ||
               (reversedUsage && !isReverseAccessor) ) {
            return attr;
          }
        }
      }
    }
    // Null when no attribute of this view object belongs to the link's definition in the matching
    // direction.
    return null;
  }

  boolean hasQuery() {
    return mViewDef.hasQuery() || (mUserDefinedQuery != null);
  }

  public ViewRowSetImpl getByKeyFinderRS() { return mByKeyFinderRS; }
  
  /**
   * mAllWhereFragments holds the inverse of the flag. The query is marked changed only when the
   * stored state actually flips, so repeating a call does not force a re-execute.
   */
  private void setUseOnlyUsageWhere(boolean o) {
    if(o==mAllWhereFragments) {
      mAllWhereFragments = !o;
      setQueryAsChanged(true);
    }
  }
  void removeFinderRowSet() {
	  
    if (mByKeyFinderRS != null) {
      ViewObject vo = mByKeyFinderRS.getViewObject();
      // The finder view object is removed together with its row set, so the next retrieveByKey
      // builds a fresh one.
      if (vo != null) vo.remove();
      mByKeyFinderRS = null;
    }
  }

  protected ViewObjectImpl createFinderVO(String suffix) {
    String name = JboNameUtil.getInstNameFromDefName(getViewDef().getName());
    ViewObjectImpl finderVO = (ViewObjectImpl)((ApplicationModuleImpl)getApplicationModule()).createViewObject(name+suffix, getViewDef());
    // Internal and excluded from passivation; the name is the instance name derived from the
    // definition plus the suffix.
    finderVO.setInternal(true);
    finderVO.bPassivate = false;
    initViewAttributeDefImpls();
    return finderVO;
  }

  /*
   * Finds rows by key through an internal finder view object.
   * @param rowSet - row set whose query and parameters the finder copies.
   * @param key - key values to find.
   * @param maxRows - maximum rows to find
   */
  protected Row[] retrieveByKey(ViewRowSetImpl rowSet, Key key, int maxRows) {
    return retrieveByKey(rowSet, key, maxRows, false);
  }
  
  /**
   * Reuses a single internal finder view object and rebuilds its where clause on every call. Key
   * binds are placed after the row set's own parameters, so the finder sees the same filter and
   * bind positions as the row set it stands in for.
   */
  protected Row[] retrieveByKey(ViewRowSetImpl rowSet, Key key, int maxRows, boolean useOnlyUsageWhere) {
    int pstyle = getBindingStyle();
    ViewObjectImpl finderVO;
    
    // if a finder view object is created already simply reuse it.
    if (mByKeyFinderRS == null) {
      finderVO = createFinderVO("_findByKey_");
      finderVO.getAttributeCount();
      finderVO.mKeyAttrRefs = mKeyAttrRefs;
      // populate VO by named parameters that is already known
      if (pstyle == 2) {
        VariableValueManager vcVvm = this.getVariableManager();
        if (vcVvm != null) {
          Variable[] vcVvv = vcVvm.getVariablesOfKind("where");
          if (vcVvv != null) {
            for (int i=0; i<vcVvv.length; i++) {
              Variable vari = vcVvv[i];
              finderVO.defineNamedWhereClauseParam(vari.getName(), vari.getDefaultValue(), (int[])vari.getExtendedData());
            }
          }
        }
      }
    } else {
      finderVO = (ViewObjectImpl)mByKeyFinderRS.getViewObject();
    }
    // Applied on every call, because a reused finder may still carry the previous call's setting.
    finderVO.setUseOnlyUsageWhere(useOnlyUsageWhere);
    EntityReference[] refs = getViewDef().getEntityReferences();
    
    // generate where clause
    StringBuffer wherebuf = new StringBuffer(100);
    boolean and = false;
    Object [] viewRowParams = null;
    int posOffset = 0;


    
    rowSet.setExecuteMaster(true);
    int nNullKey = 0;
    // When only the usage where is wanted and the query is not full SQL, the row set's where,
    // criteria and association clauses and its parameters are left out, and key binds then start
    // at position 1.
    if (!useOnlyUsageWhere || isFullSql()) {
      viewRowParams = rowSet.getParameters(false);
      String s;
      if ((s = getWhereClause()) != null && s.length() > 0) {
        wherebuf.append(s);
        and = true;
      }
      s = getViewCriteriaClause();
      if (s != null && s.length() > 0) {
        wherebuf.append(and ? " AND " : "").append(s);
        and = true;
      }
      // Association clause binds are numbered after the row set's where clause parameters.
      posOffset = rowSet.getWhereClauseParams().length;
      s = getAssociationClause(posOffset);
      if (s != null && s.length() > 0) {
        wherebuf.append(and ? " AND " : "").append(s);
        and = true;
      }
    }
    
    // Handle key values
    Object[] kv = key.getKeyValues();
    AttributeDefImpl[] attrs = (AttributeDefImpl[])getKeyAttributeDefs();
    ArrayList params = new ArrayList(kv.length);
    if (viewRowParams != null)
    {// key binds are numbered after the row set's own parameters
      posOffset = viewRowParams.length;
    }
    // A null key part adds no condition and is counted in nNullKey. A NullValue part becomes "IS
    // NULL" with no bind. Either way the later findByKey pass is skipped.
    for ( int i = 0; i < kv.length; i++) {
      if (kv[i] != null) {
        // A key with more values than the view object has key attributes is rejected, not
        // truncated.
        if (i >= attrs.length) {
          throw new InvalidParamException(CSMessageBundle.class, "25043", new Object[] {kv[i],new Integer(i), getName()});
        } else {
          String colName = ((ViewAttributeDefImpl)attrs[i]).getColumnNameForQuery();
          // Unqualified column names are quoted, except alias names of full SQL queries.
          if (colName.indexOf('.') <= 0 && (!isFullSql() || !colName.equals(((ViewAttributeDefImpl)attrs[i]).getAliasName()))) {
            wherebuf.append(and ? " AND " : "").append("\"").append(colName).append("\"");
          } else { // colName is already fully qualified by table alias name
            wherebuf.append(and ? " AND " : "").append(colName);
          }
          and = true;
          if (kv[i] instanceof NullValue) {
            nNullKey ++;
            wherebuf.append(" IS NULL");
          } else {
            // Styles 1 and 2 use numbered binds. For example, with two row set parameters and two
            // key values the clause ends "= :3 AND ... = :4". Other styles use positional "?".
            if (pstyle == 2 || pstyle == 1) {
              wherebuf.append(" = :").append(++posOffset);
            } else {
              wherebuf.append(" = ?");
            }
            params.add(kv[i]);
          }
        }
      } else {
        nNullKey ++;
      }
    }

    finderVO.setWhereClause(wherebuf.toString());

    // The first call uses the finder's default row set; later calls replace the field with a new
    // row set on the same finder view object.
    if (mByKeyFinderRS == null) {
      mByKeyFinderRS = (ViewRowSetImpl)finderVO.getDefaultRowSet();
    } else {
      mByKeyFinderRS = (ViewRowSetImpl)finderVO.createViewRowSet(null, false);
    }
    mByKeyFinderRS.setAssociationConsistent(false);
    // Clears parameters left by an earlier call before the new ones are set in order.
    mByKeyFinderRS.setWhereClauseParams(null);
    // setup finder parameters
    if (viewRowParams != null || params.size() > 0) {
      int j = 0;
      // j advances for named and positional parameters alike, so the key values that follow start
      // right after the row set's parameters.
      for (int i = 0; viewRowParams != null && i < viewRowParams.length; i++) {
        if (pstyle != 2) {
          mByKeyFinderRS.setWhereClauseParam(j++, viewRowParams[i]);
        } else {
          // named binding: define the variable before setting its value
          String varName = (String)((Object[])viewRowParams[i])[0];
          Object value = ((Object[])viewRowParams[i])[1];
          VariableValueManager vvm = mByKeyFinderRS.getVariableManager();
          if (vvm == null || vvm.lookupVariable(varName) == null) {
            mByKeyFinderRS.defineNamedWhereClauseParam(varName, null, null);
          }
          mByKeyFinderRS.setNamedWhereClauseParam(
            (String)((Object[])viewRowParams[i])[0], 
            ((Object[])viewRowParams[i])[1]);
          j++;
        }
      }
      for (int i = 0; i < params.size(); i++) {
        mByKeyFinderRS.setWhereClauseParam(j++, params.get(i));
      }
    }

    finderVO.setOrderByClause(getOrderByClause());
    mByKeyFinderRS.setRangeSize(maxRows);
    finderVO.setMaxFetchSize(-1);
    mByKeyFinderRS.executeQuery();

    Row[] rows = mByKeyFinderRS.getAllRowsInRange();
    // Only when every key part has a value and the definition has entity references are the rows
    // in range replaced by a findByKey pass on the finder row set.
    if (0==nNullKey && refs != null)
      rows = mByKeyFinderRS.findByKey(key, maxRows, useOnlyUsageWhere, true);

    return rows;   
  }

  public static ViewRowSetIteratorImpl getImplObject(Object o) {
    ViewRowSetIteratorImpl iter;
    if (o instanceof ViewObjectImpl) {
      iter = ((ViewObjectImpl) o).getDefaultRowSet().getDefaultRowSetIterator();
    } else if (o instanceof ViewRowSetImpl) {
      iter = ((ViewRowSetImpl) o).getDefaultRowSetIterator();
    } else {
      // Any other object is cast as an iterator. Null falls through and is returned as null.
      iter = (ViewRowSetIteratorImpl) o;
    }
    return iter;
  }

  public final String createXMLDefinition(int showDynDef) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);

    String rowDef;
    ViewRowSetImpl rs;
    rs = (ViewRowSetImpl) createViewRowSet(null, false);
    rowDef = printXMLDefinition(rs, new Hashtable(getAttributeDefs().length + 2), printWriter, showDynDef);

    // The "+" declares that the view object element holds one or more row elements.
    printWriter.println("<!ELEMENT " + getXMLElementTag() + " (" +
                               rowDef + "+" + ")>");

    stringWriter.flush();
    String retString = stringWriter.toString();
    return retString;
  }

  /*
   * Creates a forward-only row set holding the rows of the given row set's collection.
   */
  ViewRowSetImpl createSecondaryRowSetForWriteXML(ViewRowSetImpl vrs)
  {
    ViewRowSetImpl rs;
    rs = (ViewRowSetImpl) createViewRowSet(null, false);

    QueryCollection qcOld = vrs.mQC;
    ArrayList chkinRows = new ArrayList(5);
    int checkInSize = 0;
    // first, collect rows to local array list to keep qcOld content
    // before the new rowset is executed
    if ((qcOld != null) && (qcOld.getRowCount() > 0)) {
      checkInSize = qcOld.getRowCount();
      for (int i = 0; i < checkInSize; i++) {
        chkinRows.add(qcOld.get(i));
      }
    }
    // now execute the new rowset to have new qc
    rs.executeQuery();
    
    // When the new row set got its own collection the original rows are inserted as they are; when
    // it shares the old one, copies are inserted instead.
    boolean shareRows = rs.mQC != vrs.mQC;
    for (int i = 0; i < checkInSize; i++) {
      Row r2;
      if (shareRows) {
        r2 = (Row) chkinRows.get(i);
      } else {
        r2 = rs.makeRowCopy((ViewRowImpl) chkinRows.get(i));
      }
      rs.insertRow(r2);
    }
    rs.setForwardOnly(true);
    return rs;
  }  


  public Node writeXML(long options, HashMap attrRules) {
      XMLDocument ownerDoc = new XMLDocument();
      HashMap tmpMap = ViewRowImpl.validateVOAttrXMLRules(getViewDef().getFullName(), attrRules);

      ViewRowSetImpl rs = (ViewRowSetImpl)getDefaultRowSet();
      Element vo = ownerDoc.createElement(getXMLElementTag());
      
      ownerDoc.appendChild(vo);
      appendXMLElementNodes(rs, ownerDoc, vo, -2, 
                            options, tmpMap);
      // The element is detached from its document before returning; its owner document is still
      // the new XMLDocument.
      Node voNode = ownerDoc.getDocumentElement();
      voNode.getParentNode().removeChild(voNode);
      return voNode;
  }

  protected String printXMLDefinition(RowSetImpl rs, Hashtable allDefs, PrintWriter pw, int showDynDef) {
    return rs.printXMLDefinition(allDefs, pw, showDynDef);
  }
  
  /*
   * Appends the row element nodes of the row set to the given node.
   */
  protected void appendXMLElementNodes(RowSetImpl rs, Document ownerDoc, 
                                       Node vo, int XMLAttrs, long options,
                                       HashMap tmpMap) {
    rs.getXMLElementNode(ownerDoc, vo, XMLAttrs, options, tmpMap);
  }


  protected void appendXMLElementNodes(RowSetImpl rs, Document ownerDoc, 
                                       Node vo, int XMLAttrs, long options)
  {
    rs.getXMLElementNode(ownerDoc, vo, XMLAttrs, options, null);
  }

  public final void readXML(Element proxy, int readMode) {
    ViewRowSetImpl rs = (ViewRowSetImpl)getDefaultRowSet();
    // The row set is executed first so incoming rows can be matched against existing rows by key.
    if (!rs.isExecuted()) rs.executeQuery();
    updateRowSetFromXML(proxy, readMode, rs);
  }
  
  public void readFromXml(XmlDocumentReader xmlReader, Element root) {
    ViewRowSetImpl vrs = (ViewRowSetImpl)getDefaultRowSet();
    if (!vrs.isExecuted()) vrs.executeQuery();
    ArrayList exceptions = 
      updateRowSetFromXML(root, -2, vrs, xmlReader, 
                          xmlReader.createRowNodeIterator(this, root));
    NodeIterator i = xmlReader.createDeletedRowNodeIterator(this, root);
    Element element;
    // First pass tags every deleted-row element with bc4j-action="remove". The iterator is then
    // rewound to the start and the same elements are read again as removals.
    while ((element = (Element)i.nextNode())!=null) {
      element.setAttribute("bc4j-action", "remove");
    }
    while (i.previousNode()!=null) {}
    ArrayList list = 
      updateRowSetFromXML(root, -2, vrs, xmlReader, i);
    if (list.size()>0) {
      exceptions.addAll(list);
    }
    // Errors from both passes are gathered and thrown together, so a failure in the first pass
    // does not stop the deletions.
    if (exceptions.size()>0) {
      throw new ReadXMLException(root.getTagName(), exceptions);
    }
  }

  public String getXMLElementTag() {

	    // The XML_ELEMENT property, when set, overrides the tag from the view definition.
	    String xmlElement = (String)getProperty("XML_ELEMENT");
	    return xmlElement!=null?xmlElement:mViewDef.getXMLElementTag();
	  }
	  
  public String getXMLRowElementTag () {
	    return mViewDef.getXMLRowElementTag();
	  }
  

  /*
   * Reads the row elements directly under the given element into the row set.
   */
  protected void updateRowSetFromXML(Element vo, 
                                     int readMode,
                                     RowSetImpl rs) {
    ArrayList exceptions = 
      updateRowSetFromXML(vo, readMode, rs, null, 
                          ((DocumentTraversal)vo.getOwnerDocument()).createNodeIterator(vo, NodeFilter.SHOW_ELEMENT, new RowNodeFilter(vo, getViewDef().getXMLRowElementTag()), false));
    if (exceptions.size()>0) {
      throw new ReadXMLException(vo.getTagName(), exceptions);
    }
  }

  ArrayList updateRowSetFromXML(Element vo, 
                                int xn,
                                RowSetImpl rs, XmlDocumentReader xmlReader,
                                NodeIterator i) {
    AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])getKeyAttributeDefs();
    Object[] keySpace = getDefaultKeyValues(rs);
    Element pnode;
    pnode = (Element)i.nextNode();
    AttributeDefImpl[] keyDefs = new AttributeDefImpl[keyAttrs.length];
    System.arraycopy(keyAttrs, 0, keyDefs, 0, keyDefs.length);
    ViewAttributeDefImpl[] aArray = getViewAttributeDefImpls();
    Object keyList[] = new Object[keySpace.length];
    ArrayList exceptions = new ArrayList(1);
    RowReadXMLException rex = null;
    while (pnode != null) {
      // keyList is reset from the default key values for each element, so key values from the
      // previous row never carry over.
      System.arraycopy(keySpace, 0, keyList, 0, keySpace.length);
      // read row key for finding matching row or to add as a new row
      boolean keyAvail = readKeyAttributes(xmlReader, pnode, keyDefs, keyList);
      Key k = new Key(keyList);
      // Asks for at most 2 rows, which is enough to tell a unique match from a duplicate.
      Row[] matched = rs.findByKey(k, 2);
      // A key matching more than one row is reported as TooManyObjectsException for that row and
      // the row is not updated; reading goes on with the next element.
      if (matched != null && matched.length > 1) {
        ArrayList rexList = new ArrayList(1);
        rexList.add(new TooManyObjectsException(getViewDef().getFullName(), k));
        exceptions.add(new RowReadXMLException(k, pnode.getTagName(), rexList));
      } else {
        rex = (RowReadXMLException) ViewRowImpl.updateRowFromXML(rs, xn, pnode, aArray, keyAvail,
                (ViewRowImpl) (matched != null && matched.length > 0 ? matched[0] : null), true, xmlReader);
        if (rex!=null) {
          // A new Key is made because keyList is reused for the next element.
          rex.setRowKey(new Key(k.getKeyValues()));
          exceptions.add(rex);
        }
      }
      pnode = (Element)i.nextNode();
    }
    // Detaches the iterator, so the deleted-row pass in readFromXml must create its own.
    i.detach();
    return exceptions;
  }


  protected boolean checkPassivateViewAttributes() {
    return getViewDef().isPassivateTransients();
  }
  
  class RowNodeFilter implements NodeFilter {
    private Node mVoNode;
    private String mRowNodeName;
    RowNodeFilter(Node voNode, String rowName) {
      mVoNode = voNode; mRowNodeName = rowName;
    }
    public short acceptNode(Node n) {
      // Returns FILTER_SKIP rather than FILTER_REJECT, which in a NodeIterator still lets
      // descendants be checked. Only direct children of the view object element carrying the row
      // tag are accepted.
      short ret = NodeFilter.FILTER_SKIP;
      String nodeName = n.getNodeName();
      if (n.getNodeType()==Node.ELEMENT_NODE && 
          mVoNode.equals(n.getParentNode()) && nodeName.equals(mRowNodeName)) {
        ret = NodeFilter.FILTER_ACCEPT;
      }
      return ret;
    }
  }

  public final Node writeXML(int xn, long options) {
    XMLDocument ownerDoc = new XMLDocument();
    ViewRowSetImpl rs = (ViewRowSetImpl)getDefaultRowSet();
    Element vo = ownerDoc.createElement(getXMLElementTag());
    
    ownerDoc.appendChild(vo);
    appendXMLElementNodes(rs, ownerDoc, vo, xn, options);
    Node voNode = ownerDoc.getDocumentElement();
    voNode.getParentNode().removeChild(voNode);
    return voNode;
  }
  
    public final void readXML(Element proxy, int readMode, XSLStylesheet stylesheet) {
      JboXMLUtil.processAndReadXML(this, proxy, readMode, stylesheet);
    }

  public Node writeXML(int xn, long options, XSLStylesheet stylesheet) {
    return JboXMLUtil.writeAndProcessXML(this, xn, options, stylesheet);
  }
  
  public Node writeXML(long options, HashMap attrXMLRules, XSLStylesheet stylesheet) {
    return JboXMLUtil.writeAndProcessXML(this, options, attrXMLRules, stylesheet);
  }



}
