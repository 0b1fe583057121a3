package oracle.jbo.server;
import com.sun.java.util.collections.HashMap;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.StructureDef;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ViewObjectSubclassDef;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The implementation object behind the <code>ViewObject</code> interface.
 * This part holds the passivation and activation of view object and
 * row set settings, key helpers and row filtering.
 */
public class ViewObjectImpl extends ComponentObjectImpl
    implements RowMatchBindValueSupplier, ViewCriteriaManager,
               ViewObjectDynAttr, WSRowSetIteratorMarshaller, WSRowSetMarshaller,
               TransactionPostListener, TransactionListener,
               EntityListener,ViewObject
 {

  protected ViewDefImpl mViewDef;
  boolean bPassivate;

  /**
   * Writes the parameters, iterator state, current row key and execution
   * flags of a row set (or of a previously captured state holder) into
   * the given XML element.
   * Returns the current row of the row set, if it was read from the row set.
   */
  ViewRowImpl doPassivateSettings(RowSetStateHolder itrState,
                                         ViewRowSetImpl vrs,
                                         XMLDocument doc,
                                         XMLElement current,
                                         boolean isStartElement) {
    IteratorStateHolder itrs = null;
    ViewRowImpl crImpl = null;

    // With neither a row set nor a state holder, nothing is written and null is returned.
    if (vrs == null && itrState == null)
      return crImpl;
    /** instantiate the iterstate holder */
    itrs = (itrState != null)? itrState: getIteratorState(vrs);
    if (vrs != null) {
      // Child elements are written in the fixed order exFK, exArgs, fk, args, then Key, because
      // activation reads iterNodes by position and consumes each name only when it comes next;
      // changing this order makes later nodes be skipped on activation.
      passivateParamArray(doc, current, "exFK",
                          vrs.mExecuteParamValues);
      passivateParamArray(doc, current, "exArgs",
                          (vrs.mExecuteUserParams != null) ? vrs.mExecuteUserParams.toArray(): null);
      if (vrs.hasParamsChanged())  {
        passivateParamArray(doc, current, "fk", vrs.mParamValues);
        /** save the where clause params */
        passivateParamArray(doc, current, "args", vrs.getWhereClauseParams());
      } else {
        // "da" is written only when the parameters are unchanged; activation treats its absence,
        // together with non-empty execute key params, as a sign that the parameters differ.
        current.setAttribute("da","1");
      }
    } else {
      passivateParamArray(doc, current, "exFK",
                          itrState.mExecuteKeyParams);
      passivateParamArray(doc, current, "exArgs",
                          itrState.mExecuteWhereParams);

      passivateParamArray(doc, current, "fk",
                          itrState.mKeyParams);
      passivateParamArray(doc, current, "args",
                          itrState.mWhereParams);
    }
    /* -------------------------------------------------
       check if iterstate was passivated previously
       ------------------------------------------------- */
    String keyValue = null;
    if (itrs != null) {
      /** save the iterstate info */
      current.setAttribute("It","1");

      /** save the row key if there is one */
      if (itrs.mCurrentRowKeyStr != null)
        keyValue  = itrs.mCurrentRowKeyStr;

      // In the holder, -1 marks an unset range size or start, so those values are not written.
      if (itrs.mRangeSize  > -1)
        current.setAttribute("Sz",
                             Integer.toString(itrs.mRangeSize));
      if (itrs.mRangeStart  > -1)
        current.setAttribute("St",
                             Integer.toString(itrs.mRangeStart));
      /*----------------------------------
        Passivate the current iter mode
        -----------------------------------*/
      if (itrs.mIterMode != 0) {
        current.setAttribute("im",
                             Integer.toString(itrs.mIterMode));
      }
    } else {
      /** check if the rowset has a default view */
      if (vrs != null && vrs.mDefaultView != null) {
        current.setAttribute("It","1");
        crImpl = (ViewRowImpl)vrs.getCurrentRow();
        if (crImpl != null) {
          Key k = crImpl.getKey();
          if (k != null ) {
            keyValue = k.toStringFormat(k.isNull());
          }
        }
        /*---------------------------------------------
         * save the range size and start of the rowset
         *---------------------------------------------*/
        int rSz = vrs.getRangeSize();
        // A range size of 1 is not written, so activation leaves the holder's own range size in
        // place.
        if (rSz != 1) {
          current.setAttribute("Sz",
                               Integer.toString(rSz));
        }
        int rStart = vrs.getRangeStart();

        if (rStart > -1)
          current.setAttribute("St",
                               Integer.toString(rStart));

        /*----------------------------------
          Passivate the current iter mode
          -----------------------------------*/
        int iterMode = vrs.getIterMode();
        // The iteration mode is written only when it differs from the view definition's mode.
        if (iterMode != mViewDef.getIterMode()) {
          current.setAttribute("im",
                               Integer.toString(iterMode));
        }
      }
    }
    if (keyValue != null) {
      // The key string becomes the CDATA text of a "Key" element; activation reads it back through
      // getFirstChild().getNodeValue().
      Node keyElem = doc.createElement("Key");
      Node child;
      child = doc.createCDATASection("Key");
      child.setNodeValue(keyValue);
      keyElem.appendChild(child);
      current.appendChild(keyElem);
    }

    /**  save the exec flag and fwd only property */
    if (itrState != null) {
      if (itrState.mForwardOnly)
        current.setAttribute("fo","1");
      // Only a view link mode other than 2 is written; on activation a missing "ac" leaves the
      // holder's mode unchanged.
      if (itrState.mViewLinkMode != 2)
        current.setAttribute("ac",
                             (new Byte(itrState.mViewLinkMode)).toString());
      if (itrState.mExecuted)
        current.setAttribute("Ex","1");
    } else {
      // This branch runs only when itrState is null, so the early return above guarantees vrs is
      // not null here.
      if (vrs.isForwardOnly())
        current.setAttribute("fo","1");
      if (vrs.getViewLinkMode() != 2)
        current.setAttribute("ac",
                             (new Byte(vrs.getViewLinkMode())).toString());
      RowSetStateHolder rsh =
        (itrs instanceof RowSetStateHolder)?(RowSetStateHolder)itrs:null;

      QueryCollection qc = vrs.getQueryCollection();

      // Without a stored iterator state, the row set counts as executed only when both the row set
      // and its query collection report executed.
      boolean execFlag = (itrs == null && vrs.isExecuted() &&
                          qc != null && qc.isExecuted());
      if ((rsh != null && rsh.mExecuted) || execFlag) {
          current.setAttribute("Ex","1");
      }
    }
    // A current row is returned only from the default-view branch; in every other case the result
    // is null.
    return crImpl;
   }



  /**
   * Restores the view object settings from the passivated XML nodes,
   * starting at the given node index, then activates the default row set,
   * any nested row sets and the internal state.
   */
  void doActivateSettings(XMLElement current,
                               NodeList iterNodes,
                               int ctr,
                               String midViewName) {

    // The cache is cleared and activation is prepared before any passivated setting is applied.
    clearCache();
    prepareForActivation(current);

    // The optional nodes Attrs, VC, Wh, Or, uq and vars are consumed in this fixed order; each one
    // advances ctr only when present.
    Node child = iterNodes.item(ctr);
    /*****************************
     * Set the optional key attributedefs
     ****************************/
    if (child != null && child.getNodeName() == "Attrs") {
      ctr++;
      NodeList nodes = child.getChildNodes();
      int size = nodes.getLength();
      int[] keys = new int[size];

      try {
        // The array is filled from the last node to the first; a non-numeric entry is rethrown as
        // JboException.
        while (size > 0) {
          size--;
          Node n = nodes.item(size);
          keys[size] = Integer.valueOf(n.getFirstChild().getNodeValue());
        }
        innerSetKeyAttributeDefs(keys);
      } catch (NumberFormatException nfe) {
        throw new JboException(nfe);
      }
      child = iterNodes.item(ctr);
    }

    /** check if we need to instantiate a view criteria now */
    if (child != null && child.getNodeName() == "VC") {
      ctr++;
      ViewCriteria vCrit = createViewCriteria();
      for (Node n = child.getFirstChild();
           n != null;
           n = n.getNextSibling()) {
        /** create the vc row */
        ViewCriteriaRow vcRow = vCrit.createViewCriteriaRow();
        // Only a "uc" value of 1 turns on upper-cased columns.
        vcRow.setUpperColumns(Integer.valueOf(((XMLElement)n).getAttribute("uc")).intValue() == 1);
        vcRow.setConjunction(Integer.valueOf(((XMLElement)n).getAttribute("cj")));

        for (Node attrs = n.getFirstChild();
             attrs  != null;
             attrs= attrs.getNextSibling()) {
          // "i" holds the attribute index within the criteria row, and the element text holds its
          // value.
          vcRow.setAttribute(Integer.valueOf(((XMLElement)attrs).getAttribute("i")).intValue(),
                             attrs.getFirstChild().getNodeValue());
        }
        vCrit.addElement(vcRow);
      }
      applyViewCriteria(vCrit);
      child = iterNodes.item(ctr);
    }

    /*------------------------------------
     * process the wc clause
     * -----------------------------------*/
    if (child != null && child.getNodeName() == "Wh") {
          ctr++;
          setWhereClause(child.getFirstChild().getNodeValue());
          child = iterNodes.item(ctr);
    }
    /*-------------------------------
     * set the order by criteria if one exists
     * -------------------------------*/
    if (child != null && child.getNodeName() == "Or") {
      ctr++;
      setOrderByClause(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }
    /*-------------------------------
     * activate the complete query if one exists
     * -------------------------------*/
    if (child != null && child.getNodeName() == "uq") {
      ctr++;
      setQuery(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }

    /*-------------------------------
     * activate any saved variables
     * -------------------------------*/
    if (child != null && child.getNodeName() == "vars") {
      ctr++;
      ensureVariableManager().activatePassivatedVariables(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }


    /*--------------------------------
     * max fetch size
     * --------------------------------*/
    String attr = current.getAttribute("ms");
    if (attr != null && attr.length() > 0)
      setMaxFetchSize(Integer.valueOf(attr));

    /* --------------------------------
     * set the fwdOnly only property
     * --------------------------------*/
    attr = current.getAttribute("fo");
    if (attr.length() > 0) {
      this.setForwardOnly("1".equals(attr));
    }

    // A malformed number in sig, fm or fs surfaces as JboException; Boolean.valueOf never throws
    // and maps anything other than "true" to false.
    try {
          /*------------------------------------------------
         * Signature
         * ------------------------------------------------*/
      attr = current.getAttribute("sig");
      if (attr.length() > 0)
        this.mSignature = Long.valueOf(attr).longValue();
      /*--------------------------------------------
       * view link accessor retained property
       * -------------------------------------------*/
      attr = current.getAttribute("acr");
      if (attr.length() > 0) {
        setViewLinkAccessorRetained(Boolean.valueOf(attr).
                                   booleanValue());
      }
      /*--------------------------------------------
       * fetchMode
       * -------------------------------------------*/
      attr = current.getAttribute("fm");
      if (attr.length() > 0) {
        this.mFetchMode = Byte.valueOf(attr).byteValue();
      }

      /*--------------------------------------------
       * fetchSize
       * -------------------------------------------*/
      attr = current.getAttribute("fs");
      if (attr.length() > 0) {
        this.mFetchSize = Short.valueOf(attr).shortValue();
      }

      /*--------------------------------------------
       * ManageRowsByKey
       * -------------------------------------------*/
      attr = current.getAttribute("mk");
      if (attr.length() > 0) {
        this.mManageRowsByKey = Boolean.valueOf(attr).booleanValue();
      }
    } catch (NumberFormatException nfe) {
      throw new JboException(nfe);
    }

    /** read the standard properties into default row set */
    RowSetStateHolder itrState = new RowSetStateHolder(getDefaultRowSet());

    /* get the variable manager */
    VariableValueManager vmgr = ensureVariableManager();

    /** now call the doActivateSettings method to read in the details */
    ctr = ViewObjectImpl.doActivateSettings(itrState,
                                            current,
                                            iterNodes,
                                            child,
                                            ctr,
                                            midViewName,
                                            vmgr);
    // The static overload returns the index of the next unread node, and child is re-read at that
    // index.
    if (ctr > 0) {
      child = iterNodes.item(ctr);
    }
    /*---------------------------------------
     * Now check if we got any other nodes here
     * and process any nested rowsets here.
     * ---------------------------------------*/
    while (child != null && child.getNodeName() == "RS") {
      // Each RS node is one entry in iterNodes. An existing row set of that name is reused,
      // otherwise one is created.
      String rsName = ((XMLElement)child).getAttribute("Name");
      /** check if we already have this rowset created */

      ViewRowSetImpl vrowSet = (ViewRowSetImpl)findRowSet(rsName);
      /** if not found create a new rowset */
      if (vrowSet == null) {
        vrowSet = (ViewRowSetImpl)createRowSet(rsName);
      }
      /** now get all the nodes under the rowset and activate the rowset
          properties here */
      NodeList rChLs = child.getChildNodes();
      Node anode = rChLs.item(0);
      RowSetStateHolder itm = new RowSetStateHolder(vrowSet);
      // A nested row set's settings come from its own child nodes starting at index 0, with no
      // master view name.
      ViewObjectImpl.doActivateSettings(itm,
                                        current,
                                        rChLs,
                                        anode,
                                        0,null,vmgr);
      /* find the next rowset item */
      ctr++;
      child = iterNodes.item(ctr);
    }
    /*----------------------------------------
     * Activate any internal entity states
     * ---------------------------------------*/
    if (child != null && child.getNodeName() == "cud") {
      // activateState is always called, with null when there is no "cud" node.
      activateState((Element)child);
    } else
      activateState(null);

  }


  /**
   * A common utility function to read and construct an array of params.
   * Named params are added to the variable manager when it does not
   * know them yet.
   */

  static Object[] activateParams(XMLElement exCount, VariableValueManager mgr) {
    // "ct" gives the number of parameters, and children are read by position from 0 to ct-1. For
    // example, ct="2" with the first child n="p1" yields ret[0] = {"p1", value}.
    int count = (new Integer(exCount.getAttribute("ct"))).intValue();
    Object[] ret = new Object[count];

    NodeList exChildren = exCount.getChildNodes();
    String argTypeS    = "";

    for (int i = 0; i < count; i++) {
      XMLElement exFK = (XMLElement)exChildren.item(i);
      Node child    = exFK.getFirstChild();
      String argName = exFK.getAttribute("n");
      argTypeS = exFK.getAttribute("t");

      // A parameter with no "t" attribute is read as a String.
      if (argTypeS.length() == 0) {
        argTypeS = "java.lang.String";
      }

      if (argName != null && argName.length() > 0) {
        Object[] namedVObj = new Object[2];
        namedVObj[0]  = argName;
        if (child != null) {
          namedVObj[1]  = AttributeDefImpl.getXMLContentValue(argTypeS, exFK,true);
        }
        // The marker "%null%" restores a null value for a named parameter.
        if ("%null%".equals(namedVObj[1]))
          namedVObj[1] = null;
        ret[i]  = namedVObj; // named values are stored in Object[] pairs
        /* ------------------------------------
         * Add the named param to the variable
         * manager if it is not known yet.
         * --------------------------------------*/
        if (mgr != null) {
          Variable svar = mgr.lookupVariable((String)(((Object[])ret[i])[0]));
          // An unknown named parameter becomes a "where" variable whose default is the passivated
          // value. A variable that is already known keeps its own settings.
          if (svar == null) {
            svar = mgr.addVariable((String)(((Object[])ret[i])[0]));
            svar.setVariableKind("where");
            svar.setExtendedData(null);
            svar.setDefaultValue(((Object[])ret[i])[1]);
          }
        }
      } else {
        if (child != null) {
          ret[i] = AttributeDefImpl.getXMLContentValue(argTypeS,exFK, true);
        } else {
          // An unnamed parameter with no content becomes an empty string.
          ret[i] = "";
          if ("%null%".equals(ret[i]))
            ret[i] = null;
        }
      }
    }
    return ret;
  }

  /**
   * Reads the passivated row set settings into the state holder and
   * returns the index of the next unread node.
   */

  static int doActivateSettings(RowSetStateHolder itrState,
                           XMLElement current,
                           NodeList iterNodes,
                           Node child,
                           int ctr,
                           String midViewName,
                           VariableValueManager uiVarMgr) {

     /*--------------------------------------------
       * set the fwdOnly only property
       * -------------------------------------------*/
    String attr = current.getAttribute("fo");
    // The "fo", "ac" and "Ex" attributes are read from the element itself, not from child nodes.
    if (attr.length() > 0) {
      itrState.mForwardOnly = "1".equals(attr);
    }
    /*--------------------------------------------
     * Reset VL mode
     * -------------------------------------------*/

    attr = current.getAttribute("ac");
    if (attr.length() > 0) {
      itrState.mViewLinkMode = Byte.valueOf(attr).byteValue();
    }
    /*--------------------------------------------
     * Finally if you find an execute flag set it up
     * -------------------------------------------*/
    attr = current.getAttribute("Ex");
    if (attr.length() > 0) {
      itrState.mExecuted = true;
    }

    /** check if we found the exFK node */
    if (child != null && child.getNodeName() == "exFK") {
      ctr++;
      itrState.mExecuteKeyParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
    }
    /*------------------------------------------------
     * Check if we found the exArgs node
     *------------------------------------------------*/
    if (child != null && child.getNodeName() == "exArgs") {
      ctr++;
      itrState.mExecuteWhereParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
    }
    /** check if we have a fk node */
    if (child != null && child.getNodeName() == "fk") {
      ctr++;
      itrState.mKeyParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      itrState.mDiffParams = true;
      child = iterNodes.item(ctr);
    } else if (current.getAttribute("da").length() == 0  &&
               itrState.mExecuteKeyParams != null &&
               itrState.mExecuteKeyParams.length > 0 ) {
      // Without an "fk" node, parameters still count as changed when "da" is absent and execute
      // key params exist, mirroring the passivation side.
      itrState.mDiffParams = true;
    }

    if (child != null && child.getNodeName() == "args") {
      ctr++;
      itrState.mWhereParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
      itrState.mDiffParams = true;
    }  else if (current.getAttribute("da").length() == 0 &&
                itrState.mExecuteKeyParams != null &&
                (itrState.mExecuteKeyParams.length > 0)
               ) {
      itrState.mDiffParams = true;
    }
    /** check if the iterator state was passivated */
    if (current.getAttribute("It").length() > 0) {
      String kVal = null;
      Object key  = null;
      Object keyFormatter = null;

      /*---------------------------------
        Activate the current row key
        ---------------------------------*/
      if (child != null && child.getNodeName() == "Key") {
        ctr++; kVal = child.getFirstChild().getNodeValue();
        itrState.mCurrentRowKeyStr = kVal;
        child = iterNodes.item(ctr);
      }

      /*----------------------------
        Activate the rangeSize if it exists
        ---------------------------*/
      attr = current.getAttribute("Sz");
      if (attr.length() > 0) {
        itrState.mRangeSize = new Integer(attr);
      }

      /*----------------------------
        Activate the range start
        ---------------------------*/
      attr = current.getAttribute("St");
      if (attr.length() > 0) {
        itrState.mRangeStart = new Integer(attr);
      }

      /*----------------------------------
        Activate the current iter mode
        -----------------------------------*/
      attr = current.getAttribute("im");
      if (attr.length() > 0) {
        itrState.mIterMode = Integer.valueOf(attr);
      }
      /*--------------------------------------
        set the associated master view name
        -------------------------------------*/

      itrState.mMasterViewName = midViewName;
    }

    // The row set receives the collected state only after every field has been read.
    if (itrState.mRowSet != null)
      itrState.activateRowSet(itrState.mRowSet);
    // Returns the index of the first node this method did not consume.
    return ctr;
  }


  protected void resetSession() {
  }

  /*-------------------------------------------------------------------
   * the passivationEnabled prop is used to enable/disable passivation of
   * a view object on a case by case basis.
   * ------------------------------------------------------------------*/
  public void setPassivationEnabled(boolean isStorage) {
    bPassivate = isStorage;
  }

  public boolean isPassivationEnabled() {
    return bPassivate;
  }



  private byte mFetchMode;
  short mFetchSize;
  private long mSignature;
  private boolean mManageRowsByKey;

  Key getKeyFromEntityKey(String keyName, Key eKey) {

    if (eKey == null)
      return null;
    // Each view key attribute takes the entity key value whose primary key attribute it
    // references, matched by identity. Key attributes that reference no primary key attribute stay
    // null. For example, if view key A references the second primary key attribute, slot 0 gets
    // eKey.getAttribute(1).
    AttributeDef[] attrs = getKeyAttributeDefs();
    int keySize = attrs.length;
    Object[] safeArgs      = new Object[keySize];
    /*-----------------------------------------
     * Each key attribute takes the value of the entity primary key
     * attribute that it references.
     *----------------------------------------*/
    AttributeDefImpl[] primaryKeys =
      EntityDefImpl.findDefObject(keyName).getPrimaryKeys();
    int pKeyCnt = primaryKeys.length;

    for (int i=0; i<keySize; i++){
      safeArgs[i] = null;
      ViewAttributeDefImpl viewAttributeDef =
        (ViewAttributeDefImpl)attrs[i];

      for (int j=0; j<pKeyCnt; j++){
        if (viewAttributeDef.getReferenceAttribute() ==
            primaryKeys[j]){
          safeArgs[i] = eKey.getAttribute(j);
        }
      }
    }
    return new Key(safeArgs);
  }

  boolean hasSingleUpdateParticipant() {
    // The result is true for null, empty or single references. The loop stops once two insert
    // participants are counted.
    boolean ret = true;
    EntityReference[] refs = mViewDef.getEntityReferences();

    if (refs != null && refs.length > 1) {
      int cnt = 0;
      for (int i=0; i < refs.length && cnt < 2; i++) {
        if (refs[i].isInsertParticipant()) cnt++;
      }
      ret = cnt < 2;
    }
    return ret;
  }


  /*--------------------------------
   * Filter the default rowset with a row qualifier
   * ---------------------------------*/
  public Row[] getFilteredRows(RowQualifier filterQualifier) {
    return getDefaultRowSet().getFilteredRows(filterQualifier);
  }
  public Row[] getFilteredRowsInRange(RowQualifier filterQualifier) {
    return getDefaultRowSet().getFilteredRowsInRange(filterQualifier);
  }

  /*--------------------------------
   * Use a dynamic filter expressed as an attribute-value pair
   * ---------------------------------*/
  public Row[] getFilteredRows(String attrName, Object value) {
    return getDefaultRowSet().getFilteredRows(attrName,value);
  }
  public Row[] getFilteredRowsInRange(String attrName, Object value) {
    return getDefaultRowSet().getFilteredRowsInRange(attrName,value);
  }


  private Object[] getDefaultKeyValues(RowSetImpl rSet) {
    AttributeDefImpl[] keys = (AttributeDefImpl[])getKeyAttributeDefs();
    Object[] defKeys = null;

    // A temporary row is created only to read the key values a new row gets, and is removed again
    // at once.
    try {
      Row row = rSet.createRow();
      defKeys = row.getKey().getKeyValues();
      row.remove();
    } catch (TooManyObjectsException tmoe) {
      Diagnostic.println("ViewObject.updateRowSetFromXML - temp. row create failed!");
    }
    // If row creation failed, an array of nulls sized to the key attributes is used instead.
    if (defKeys == null) {
      defKeys = new Object[keys.length];
    }
    return defKeys;

  }

  private boolean readKeyAttributes(XmlDocumentReader xdr,
                                    Element rowXML,
                                    AttributeDefImpl[] keys,
                                    Object[] newKey) {

    boolean isNewKey = false;

    for (int idx = 0; idx < keys.length; idx++) {

      Object key = null;
      Object newOldVal = null;

      // With a reader, the first occurrence of a key element is the old value and a second
      // occurrence the new one. The key counts as new only when both are non-null and differ, and
      // then the second value is used.
      if (xdr != null) {
        Element current = xdr.getChildElement(rowXML,
                                              keys[idx].getXMLElementTag(), 0);

        if (current != null) {
          newOldVal = keys[idx].getXMLContentValue(current, false);
        }

        // now check if we have a second value for the key as well
        current = xdr.getChildElement(rowXML, keys[idx].getXMLElementTag(), 1);

        if (current != null) {

          Object nval = keys[idx].getXMLContentValue(current, false);

          if ((nval != null) &&
              (newOldVal != null) &&
              !newOldVal.equals(nval)) {
            isNewKey = true;

            // we use the second value
            newOldVal = nval;
          }
        }

        // In this branch a missing element stores null in the slot.
        newKey[idx] = newOldVal;
      } else {
        // Without a reader, any "-Old" element marks the key as new, and its old value is stored.
        // When neither element exists, the slot is left as it was.
        NodeList nl = ((XMLElement)rowXML)
          .getChildrenByTagName(keys[idx].getXMLElementTag() + "-Old");

        if (nl.getLength() == 0) {
          nl = ((XMLElement)rowXML)
            .getChildrenByTagName(keys[idx]
                                  .getXMLElementTag());

          if (nl.getLength() > 0) {
            key = keys[idx].getXMLContentValue((Element)nl.item(0), false);
            newKey[idx] = key;
          }
        } else {
          key = keys[idx].getXMLContentValue((Element)nl.item(0), false);

          isNewKey = true;
          newKey[idx] = key;
        }
      }
    }

    return isNewKey;
  }

  class RowNodeFilter implements NodeFilter {

    RowNodeFilter(Node voNode, String nodeName) {
      mVoNode = voNode;
      mRowNodeName = nodeName;
    }

    /**
     * Only element children directly under the view object node with the exact row name are
     * accepted. Under DOM traversal, FILTER_SKIP still lets the walker visit the children of
     * skipped nodes.
     */
    public short acceptNode(Node node) {
      short ret = NodeFilter.FILTER_SKIP;
      String name = node.getNodeName();
      if (node.getNodeType() == Node.ELEMENT_NODE &&
          mVoNode.equals(node.getParentNode()) &&
          name.equals(mRowNodeName)) {
        ret = NodeFilter.FILTER_ACCEPT;
      }
      return ret;
    }

    private Node mVoNode;
    private String mRowNodeName;
  }

  class NewRowTracker {
    NewRowTracker(int rowIndex, ViewRowImpl r) {
      mIndex = rowIndex;
      mRow = r;
    }

    int  mIndex;
    ViewRowImpl mRow;
  }

  class CacheStatement {
    CacheStatement(PreparedStatement stmnt, boolean needsRegister) {
      this.mStmt = stmnt;
      this.mNeedsDefines = needsRegister;
    }
    PreparedStatement mStmt;
    boolean  mNeedsDefines;
  }

  StructureDef getSubclassDef(ViewDefImpl defToUse) {
    // A null definition means this view object itself. Otherwise one subclass definition is
    // created per definition and cached in a lazily created map.
    if (defToUse == null)
      return this;

    if (mSubclassDefs == null) {
      mSubclassDefs = new HashMap(4);
    }

    StructureDef next = (StructureDef)mSubclassDefs.get(defToUse);

    if (next == null) {
      next = new ViewObjectSubclassDef(this,defToUse);
      mSubclassDefs.put(defToUse,next);
    }

    return next;
  }

  private HashMap mSubclassDefs;


  protected void bindParametersForCollection(QueryCollection qc,
                                             Object params[],
                                             PreparedStatement st) throws
    SQLException {

    if (Diagnostic.isOn() && (qc != null) && (qc.getViewObjectImpl() != null)) {
      Diagnostic.println("Bind params for ViewObject: " +
                         qc.getViewObjectImpl().getName());

      if (!qc.getRowSetImpl().isDefaultRS()) {
        Diagnostic.println("For RowSet : " + qc.getRowSetImpl().getName());
      }
    }

    getSQLBuilder().bindParametersForStmt(getBindingStyle(), params, st);

    // Range paging parameters are bound after the regular ones at 1-based JDBC positions. With 3
    // params paging starts at index 4, and with none it starts at 1.
    if (qc != null && qc.isRangePaging()) {
      int paramStart = (params != null) ? params.length + 1 : 1;
      qc.getViewObjectImpl().bindRangePagingParams(st,
        paramStart,
        qc.mPageStart,
        qc.mPageSize);
    }
  }

  static Class class$(String className){
    try{
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      // A missing class is rethrown as an unchecked NoClassDefFoundError.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Get the row match bind values. Positional binds (names starting with a digit)
  // are read from the row filter's param values; named binds from the variable manager.
  public Object getRowMatchBindValue(Row r,String attrName) {
    char firstLetter = attrName.charAt(0);
    ViewRowImpl vr = (ViewRowImpl)r;
    QueryCollection qc = vr.getQueryCollection();

    if (firstLetter >= '0' && firstLetter <='9') {
      // For example, "2" reads element 1 of the row filter's parameter values.
      int ordinal = (new Integer(attrName)).intValue() - 1; // positional parameter binds start with index 1
      return qc.getRowFilter().getParamValues()[ordinal];
    } else {
      return qc.getRowSetImpl().ensureVariableManager().getVariableValue(attrName);
    }
  }
}
