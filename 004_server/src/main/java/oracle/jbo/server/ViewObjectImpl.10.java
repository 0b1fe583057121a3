package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import java.util.Enumeration;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewObjectImpl extends ComponentObjectImpl implements RowMatchBindValueSupplier, 
                                         ViewCriteriaManager, ViewObjectDynAttr,
                                         WSRowSetIteratorMarshaller, WSRowSetMarshaller,
                                         TransactionPostListener, TransactionListener, EntityListener, 
                                         ViewObject {
    /*
     * Low level state/configuration/behavior attributes
     */
    // we keep a reference to ViewDef for convenience
    protected ViewDefImpl mViewDef;
    protected String              mOptimizerHint;
    protected String              mUserDefinedQuery;
    protected String              mOrderBy;
    protected String              mWhere;    // where clause on the view object.
    protected ViewRowSetImpl      mViewRowSet;
    protected ViewAttributeDefImpl[] mAttrDefs;
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    /**
     * When set, passivation writes the key attribute positions.
     */
    boolean        mKeyModified;

    private int                   mMaxFetchSize;
    private WeakHashlist mQCs;
    private WeakVector   mRowSets;

    private byte  mFetchMode;
    short         mFetchSize;
    private long  mSignature;
    private boolean mManageRowsByKey;


    /*
     * Activation Helper methods 
     */
    protected void activateState(ViewRowSetImpl iter,
                                 ViewRowImpl firstRow,
                                 Element transientState) {
        // Attribute defs are initialized before the null-state check, so later calls see them even
        // when there is nothing to restore.
        if (mAttrDefs == null) {
            // call directly this method to dynamically reset attrDefs if
            // necessary
            initViewAttributeDefImpls();
        }

        if (transientState == null) {
            return;
        }

        // Quick GO decision could save some work..
        boolean hasCalcAttrs = getCalculatedAttributeCount() > 0;
        // Only calculated attributes or retained view link accessors can carry transient values,
        // so otherwise the attribute scan is skipped.
        if (hasCalcAttrs || isViewLinkAccessorRetained()) {
            ViewAttributeDefImpl[] attrDefs = mAttrDefs;
            int attrCount = attrDefs.length;
            ArrayList transAttrs = new ArrayList(attrCount);
            for (int i=0; i<attrCount; i++) {
                // Only attribute kinds 1, 3 and 4 are candidates; all other kinds are never
                // restored here.
                switch (attrDefs[i].getAttributeKind()) {
                case 1:
                case 3:
                case 4:
                    if (isPassivatableTransientAttribute(attrDefs[i])) {
                        transAttrs.add(attrDefs[i]);
                    }
                    break;
                default:
                    break;
                }
            }

            // Quick NO GO decision is to have no transientAttrDefs
            int cnt = transAttrs.size();
            if (cnt > 0) {

                // A view object without key attributes cannot be activated
                if ((mKeyAttrRefs != null) && (mKeyAttrRefs.length == 0)) {
                    if (Diagnostic.isOn()) {
                        Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute found on activation! ***");
                    }

                    throw new JboException(CSMessageBundle.class,
                                           "25052",
                                           new Object[] { getName() });
                }

                // Minimal set of transients and calculated attributes
                AttributeDefImpl[] attrDefsSubSet =
                    (AttributeDefImpl[])transAttrs.toArray(new ViewAttributeDefImpl[cnt]);
                // The default row set is restored without the iterator; any other row set passes
                // it along.
                if (iter.isDefaultRS()) {
                    activateTransients(attrDefsSubSet, transientState);
                } else {
                    activateTransients(iter, attrDefsSubSet, transientState);
                }
            }
        }
    }

    /**
     * Builds the lookup key from the key attribute elements, preferring "<tag>-Old" over "<tag>".
     * For example, a row holding both Id-Old 5 and Id 7 is looked up by 5. Only the first matching
     * child is read, and a key part with neither element stays null. Finding any old value sets
     * hasOldValues for the update.
     */
    public void readRowXML(Element xmlRow,
                           int newRowContentMode)  {
        // read complex keys...
        boolean hasOldValues = false;
        AttributeDefImpl[] keyDefs =
            (AttributeDefImpl[]) ((ViewObjectImpl) getViewObject()).getKeyAttributeDefs();
        Object[] keys = new Object[keyDefs.length];
        for (int ko = 0; ko < keyDefs.length; ko++) {
            Object k = null;
            NodeList listOldValue =
                ((XMLElement) xmlRow).getChildrenByTagName(keyDefs[ko].getXMLElementTag() +
                                                           "-Old");
            if (listOldValue.getLength() > 0) {
                hasOldValues = true;
                k =
 keyDefs[ko].getXMLContentValue((Element)listOldValue.item(0), false);
            } else {
                NodeList listNewValue =
                    ((XMLElement) xmlRow).getChildrenByTagName(keyDefs[ko].getXMLElementTag());
                if (listNewValue.getLength() > 0) {
                    k =
 keyDefs[ko].getXMLContentValue((Element)listNewValue.item(0), false);
                }
            }
            keys[ko] = k;
        }

        // Only one row is looked up; when none matches, null is passed as the existing row.
        Row[] rows = findByKey(new Key(keys), 1);

        Object currError =
            ViewRowImpl.updateRowFromXML(mViewRowSet,
                                         newRowContentMode,
                                         xmlRow,
                                         (AttributeDefImpl[]) mAttrDefs,
                                         hasOldValues,
                                         rows.length > 0 ?
                                         (ViewRowImpl) rows[0] : null,
                                         false,
                                         null);
        // Errors come back as a return value; only a JboException is rethrown and anything else
        // returned is ignored.
        if (currError instanceof JboException) {
            throw (JboException) currError;
        }
    }

    /**
     * With a stylesheet, the element is detached from its own document and moved into a fresh one,
     * so the XSL sees it alone. The source document no longer contains it afterward. If appending
     * across documents fails, the node is adopted first.
     */
    public void readRowXML(Element xobj,
                           int newRowContentMode,
                           XSLStylesheet xsl) {
        if (xsl != null) {
            XMLDocument tmp = new XMLDocument();
            xobj.getParentNode().removeChild(xobj);
            try {
                tmp.appendChild(xobj);
            }catch (Exception e) {
                Node newNode = tmp.adoptNode(xobj);
                tmp.appendChild(newNode);
            }            
                
            // The root of the transformed document replaces the input element.
            xobj = JboXMLUtil.processXSL(tmp, xsl).getDocumentElement();
        }
        readRowXML(xobj, newRowContentMode);
    }



    /**
     * User defined SQL optimizer hint for the query.
     *
     * @param hint The user defined optimizer hint
     */
    public void setQueryOptimizerHint(String hint) {
        mOptimizerHint = hint;
    }

    public String getQueryOptimizerHint() {
        return mOptimizerHint;
    }
    
    
    /**
     * Assumes mQCs is non-null; doPassivateSettings checks it first.
     */
    public void dumpQCs() {
        System.out.println("!!! ViewObject "+getName());

        Enumeration e = mQCs.elements();
        QueryCollection qc;
        while (e.hasMoreElements()) {
            qc = (QueryCollection)e.nextElement();
            RowFilter rf = qc.getRowFilter();
            System.out.println("%%%%%%% qc.rowFilter "+rf);

        }
    }


    // This method is used find a row using its key. Lookup in the QCs first then
    // delegate the finding to its default ViewRowSet using the Key. This method
    // retrieve the row from the DB only if the row does not already exist in the
    // memory.
    public Row findRowInQCs(Object[] rowFilterValues, Key key, Object rowId) {
        // Looks in the cached query collection first, then its new-row tracker, then the row set.
        RowFilter rowFilter = buildRowFilter(rowFilterValues);
        QueryCollection qc = getCachedQueryCollection(rowFilter);

        ArrayList r = null;
        Row row = null;

        if (qc != null) {
            // With a null key, rowId must be an Integer row storage id. If no storage matches, the
            // lookup falls through to retrieveByKey.
            if (key.isNull()) {
                ViewRowStorage rs = qc.getRowStorageFromId(((Integer) rowId).intValue());
                if (rs != null) {
                   return rs.getRowImpl();
                }
            } else {
                // Try to get them from the current qc
                r = qc.findByKey(key, 1);
                if (((r == null) || (r.size() == 0)) && (qc != null)) {
                    row = NewRowTracker_findRow(qc, key);
                    if (row != null) {
                       // If all not found, we found it in the NewRowTracker
                       return row;
                    }
                }
            }
        }
        
        // Without a cached query collection the default row set is searched; otherwise its own row
        // set is searched. Only the first row is returned.
        if ((r == null) || (r.size() == 0)) {
            // Didn't find any rows in the current query collection
            // so retrieve at the rowset level. We pick the first row.
            Row[] rows =
                retrieveByKey(qc == null?
                              getDefaultRowSet() :
                              qc.getRowSetImpl(),
                              key, 1, true);
            if (rows != null && rows.length > 0) {
                row = rows[0];
            }
        } else {
            row = (Row)r.get(0);
        }

        return row;
    }

    /**
     * A null name array returns every attribute def. Unknown names are skipped silently, the
     * result follows namesArg order, and a repeated name yields a repeated def.
     */
    ViewAttributeDefImpl[] getViewAttrDefsFromNames(String[] namesArg) {
        ViewAttributeDefImpl[] viewObjAttrDefs = getViewAttributeDefImpls();

        if (namesArg == null) {
            return viewObjAttrDefs;
        }

        ArrayList foundAttrDefs = new ArrayList(namesArg.length);
        for (int i = 0; i < namesArg.length; i++) {
            String name = namesArg[i].intern();
            for (int j = 0; j < viewObjAttrDefs.length; j++) {
                if (viewObjAttrDefs[j].getName().equals(name)) {
                    foundAttrDefs.add(viewObjAttrDefs[j]);
                    break;
                }
            }
        }

        ViewAttributeDefImpl[] result = (ViewAttributeDefImpl[])foundAttrDefs.
            toArray(new
                    ViewAttributeDefImpl[foundAttrDefs.size()]);
        return result;
    }

    public void activateIteratorState(Element iterState, boolean createDefaultRS) {
        getDefaultRowSet().activateIteratorState(iterState, createDefaultRS);
    }

    /*
     * Finds the row with the given key in the rowset to restore currency
     */
    protected ViewRowImpl activateCurrentRow(ViewRowSetIteratorImpl iter,
                                      ViewRowSetImpl iterRS,
                                      Key key) {
        ViewRowImpl tmpCurrentRow = null;
        // Rows already in memory are used first; findByKey runs only on a miss. Failures and
        // exceptions return null, so callers must accept losing currency.
        Object r = iterRS.getRow(key);
        if (r != null) {
            tmpCurrentRow = (ViewRowImpl) r;
        } else {
            // Need to refresh to current row, via a findByKey if necessary
            try {
                Row[] rows = iterRS.findByKey(key, 1, true, false);
                if (rows.length == 1) {
                    tmpCurrentRow = (ViewRowImpl) rows[0];
                } else {
                    if (Diagnostic.isOn()) {
                        Diagnostic.
                                println("Activation Warning: Failed to reset currency to row with key:" +
                                        key);
                    }
                }
            } catch (JboException j2) {
                if (Diagnostic.isOn()) {
                    // Currency: Silent failure
                    Diagnostic.
                            println("Activation Warning: Ignoring exception from findByKey during activateCurrentRow");
                }
            }
        }
        return tmpCurrentRow;
    }

    private IteratorStateHolder getIteratorState(ViewRowSetImpl iterRS) {
      IteratorStateHolder ish = null;
      if (iterRS != null) {
        ish = iterRS.getIteratorState();
      }
      return ish;
    }

    //Used to keep track of new rows inserted into QCs.
    class NewRowTracker {

        int mIndex;
        ViewRowImpl mRow;
        
        NewRowTracker(int index, ViewRowImpl row) {
            this.mIndex = index;
            this.mRow = row;
        }
    }

    /**
     * Walks the tracker from the newest entry back. Entries visited before the removed row's own
     * entry have their index decremented when it is at or above indexRemoved, and earlier entries
     * are left alone. For example, with entries (2,A) and (5,B), removing A at 2 turns B into
     * (4,B) and then drops A. If the row is not tracked, every entry at or above indexRemoved
     * shifts. An index never drops below 0, and an emptied list is set to null, so readers must
     * check for null.
     */
    void NewRowTracker_removeAndAdjust(QueryCollection qc, ViewRowImpl rowRemoved, int indexRemoved) {
        ArrayList nrt = qc.mNewRowTracker;
        int len = nrt.size();

        NewRowTracker ntr;
        boolean doAdjustIndex = true;
        for (int i=len - 1; i >= 0; i--) {
            ntr = (NewRowTracker) nrt.get(i);
            if (ntr.mRow == rowRemoved) {
                // Remove the row from the list and reduce the size of the ArrayList
                doAdjustIndex = false;
                nrt.remove(i);
                if (nrt.size() == 0) {
                    // Empty, release the list
                    qc.mNewRowTracker = null;
                }
            } else {
                // Adjust index if necessary
                if (indexRemoved <= ntr.mIndex && doAdjustIndex && ntr.mIndex > 0) {
                    ntr.mIndex--;
                }
            }
        }  
    }

    /**
     * Searches newest entries first and returns the first row whose key equals the given key; a
     * null or empty tracker returns null.
     */
    ViewRowImpl NewRowTracker_findRow(QueryCollection qc, Key key) {
        ArrayList nrt = qc.mNewRowTracker;
        if ((nrt == null) || (nrt.size() == 0)) {
            return null;
        }
        
        NewRowTracker ntr;
        int len = nrt.size();
        boolean doAdjustIndex = true;
        for (int i=len - 1; i >= 0; i--) {
            ntr = (NewRowTracker) nrt.get(i);
            if (ntr.mRow.getKey().equals(key)) {
                return ntr.mRow;
            }
        }
        return null;
    }
    


    /**
     * Creates the Dynamic information element.
     *
     * @param document  The parent xml document for this element.
     * @return an Xml element representation of the dynamic information of this
     *         view object.
     */
    XMLElement passivateDynamicInfo(XMLDocument document) {
        // A full-SQL definition stores only the query in "Se". Otherwise the entity name, select,
        // from, where and order by are each written in fixed order. A null where or order by is
        // written as "%null%" so it stays distinct from an empty string. "EO" stays empty when
        // there is no entity reference.
        XMLElement userDefined = (XMLElement) document.createElement("Dyn");

        if (mViewDef.isFullSql()) {
            Node currNode = document.createElement("Se");
            Node tmpNode = document.createCDATASection("Se");
            // Prefer the user defined query of this view object over the definition's query
            String uqQuery = getUserDefinedQuery(); 
            // The view object's own query takes precedence over the definition's.
            uqQuery = uqQuery != null ? uqQuery : mViewDef.getQuery();
            tmpNode.setNodeValue(uqQuery);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);
        } else {
            ViewDefImpl def = mViewDef;
            Node currNode = document.createElement("EO");
            Node tmpNode = document.createCDATASection("EO");
            EntityReference eRef = def.getEntityReference(0);
            if (eRef != null) {
                tmpNode.setNodeValue(eRef.getEntityDef().getFullName());
            }
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Se");
            tmpNode = document.createCDATASection("Se");
            tmpNode.setNodeValue(def.mSelect);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Fr");
            tmpNode = document.createCDATASection("Fr");
            tmpNode.setNodeValue(def.mFrom);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Wh");
            tmpNode = document.createCDATASection("Wh");
            tmpNode.setNodeValue(def.mWhere != null ? def.mWhere : "%null%");
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Or");
            tmpNode = document.createCDATASection("Or");
            tmpNode.setNodeValue(def.getOrderByClause() != null ? 
                                 def.getOrderByClause() :
                                 "%null%");
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);
        }

        return userDefined;
    }


    protected void prepareForActivation(Element userDefinedState) {
    }

    protected void prepareForPassivation(Document document, 
                                         Element userDefinedState) {
    }

    /**
     * The prepareForPassivation hook runs first, so subclass content precedes the standard
     * settings in parentState.
     */
    void doPassivateSettings(XMLDocument document, XMLElement parentState) {
        prepareForPassivation(document, parentState);

        // Save the modified key indexes if modified.
        if (mKeyModified) {
            // Key positions are written in key order as each attribute's mIndex, and only after
            // the key was modified.
            XMLElement keys = (XMLElement) document.createElement("Attrs");

            ViewAttributeDefImpl[] keyRefs = mKeyAttrRefs;
            int keyCount = keyRefs.length;
            for (int i = 0; i < keyCount; i++) {
                XMLElement e = (XMLElement) document.createElement("a");
                e.appendChild(document.createTextNode(new Integer(keyRefs[i].mIndex).toString()));
                keys.appendChild(e);
            }
            parentState.appendChild(keys);
        }

        // The signature is always written; the settings below are written only when they differ
        // from the definition's values.
        parentState.setAttribute("sig", new Long(mSignature).toString());
        if (mViewDef.isViewLinkAccessorRetained() != isViewLinkAccessorRetained()) {
            parentState.setAttribute("acr", new Boolean(isViewLinkAccessorRetained()).toString());
        }
         
        ViewCriteria viewCriteria = getViewCriteria();
        if (viewCriteria != null && viewCriteria.size() > 0) {
            Node vcArrayNode = null;
            Node vcNode = document.createElement("VC");
            for (int j = 0; j < viewCriteria.size(); j++) {
                vcArrayNode = null;
                ViewCriteriaRow v = (ViewCriteriaRow) viewCriteria.elementAt(j);
                // A "Row" element is created at the first attribute slot, even when all values are
                // null. Null values are skipped, and "i" keeps each value's position. For example,
                // values null, "X" give a single "a" with i="1". "VC" is added only when it holds
                // at least one row.
                for (int k = 0; k < v.getAttributeCount(); k++) {
                    if (vcArrayNode == null) {
                        vcArrayNode = document.createElement("Row");
                        ((XMLElement)vcArrayNode).setAttribute("uc", v.isUpperColumns() ? "1" :
                                                       "0");
                        ((XMLElement)vcArrayNode).setAttribute("cj",
                                                       "" + v.getConjunction());
                    }
                    Object a = v.getAttribute(k);
                    if (a != null) {
                        Node child = document.createElement("a");
                        ((XMLElement)child).setAttribute("i", "" + k);
                        Node grandchild = document.createCDATASection("v");
                        grandchild.setNodeValue(a.toString());
                        child.appendChild(grandchild);
                        vcArrayNode.appendChild(child);
                    }
                }
                if (vcArrayNode != null) {
                    vcNode.appendChild(vcArrayNode);
                }

            }

            if (vcNode.getChildNodes().getLength() > 0) {
                parentState.appendChild(vcNode);
            }
        }

        // Save the where clause if one is set.
        if (mWhere != null && mWhere.length() > 0) {
            Node currNode = document.createElement("Wh");
            Node tmpNode = document.createCDATASection("Wh");
            tmpNode.setNodeValue(mWhere);
            currNode.appendChild(tmpNode);
            parentState.appendChild(currNode);
        }

        // Save the order by clause if one is set.
        if (mOrderBy != null && mOrderBy.length() > 0) {
            Node orderByNode = document.createElement("Or");
            Node tmpNode = document.createCDATASection("Or");
            tmpNode.setNodeValue(mOrderBy);
            orderByNode.appendChild(tmpNode);
            parentState.appendChild(orderByNode);
        }
        
        if (mUserDefinedQuery != null) {
            Node userDefQueryNode = document.createElement("uq");
            Node tmpNode = document.createCDATASection("uq");
            tmpNode.setNodeValue(mUserDefinedQuery);
            userDefQueryNode.appendChild(tmpNode);
            parentState.appendChild(userDefQueryNode);
        }

        // Passivate the default ViewRowSet custom settings
        ViewRowSetImpl invalidRS = mViewRowSet;
        // The default row set is passivated first, and its current row is reused for the "cd" data
        // below.
        ViewRowImpl tmpCurrentRow = doPassivateSettings(null, invalidRS,
                                                        document, parentState,
                                                        true);
        ViewDefImpl def = mViewDef;
        if (mMaxFetchSize != def.getMaxFetchSize()) {
            parentState.setAttribute("ms",
                             new Integer(mMaxFetchSize).toString());
        }
        if (mFetchMode != def.getFetchMode()) {
            parentState.setAttribute("fm", new Byte(mFetchMode).toString());
        }
        if (mFetchSize != def.getFetchSize()) {
             parentState.setAttribute("fs", new Short(mFetchSize).toString());
        }
        if (mManageRowsByKey != def.isManageRowsByKey()) {
             parentState.setAttribute("mk", new Boolean(mManageRowsByKey).toString());
        }
        /* Passivate the settings of all other row sets of this VO */
        
        for (int j = 0; j < mRowSets.size(); j++) {
            ViewRowSetImpl vrsi = (ViewRowSetImpl) mRowSets.elementAt(j);
            if ((vrsi != null) && (vrsi.isPassivationEnabled())) {
                // If this is the default rowset, it has already been taken care of
                if (vrsi.isDefaultRS()) continue;
                XMLElement rowSet = (XMLElement) document.createElement("RS");
                rowSet.setAttribute("Name", vrsi.getName());
                doPassivateSettings(null, vrsi, document, rowSet, false);
                parentState.appendChild(rowSet);
            }
        }


        XMLElement cud = (XMLElement) document.createElement("cud");
        passivateState(document, cud);
        if (cud.getChildNodes().getLength() > 0) {
            parentState.appendChild(cud);
        }

        // "cd" collects current row data plus new-row trackers of query collections keyed by a
        // RowFilterKey; it is kept only if non-empty.
        XMLElement cd = (XMLElement) document.createElement("cd");
        passivateState(tmpCurrentRow, document, cd);
        if (mQCs != null) {
            Enumeration el = mQCs.keys();
            while (el.hasMoreElements()) {
                RowFilter rowFilterQCRowSet = 
                                            (RowFilter) el.nextElement();
                QueryCollection thisQC =
                    (QueryCollection) mQCs.get(rowFilterQCRowSet);
                if (thisQC.mNewRowTracker != null && rowFilterQCRowSet instanceof RowFilterKey) {
                    passivateNewRowTracker(thisQC, (RowFilterKey)rowFilterQCRowSet, document, cd);
                }
            }
        }
        
        if (cd.getChildNodes().getLength() > 0) {
            parentState.appendChild(cd);
        }

        // Passivatable variables are returned as a single String
        // that is saved as is.
        VariableValueManager vvm = getVariableManager();
        String vars = null;
        if (vvm != null)  {
            vars = vvm.getPassivatableVariables();
            if (vars != null && vars.length() > 0) {
                Node passivateValsNode = document.createElement("vars");
                Node tmpNode =  document.createCDATASection("vars");
                tmpNode.setNodeValue(vars);
                passivateValsNode.appendChild(tmpNode);
                parentState.appendChild(passivateValsNode);
            }
        
        }

    }

    
    /**
     * Writes paramArray under tagName with its length in "ct" and returns that element. It writes
     * nothing and returns null for a null or empty array. Each entry becomes an "arg": a null
     * entry or a null pair value is written as "%null%". A two-slot Object[] is a name/value pair
     * whose non-empty name goes in "n". Any other value goes through DomainAttributeDef, with its
     * class name in "t" unless it is a String.
     */
    XMLElement passivateParamArray(XMLDocument document,
                                   XMLElement parentState,
                                   String tagName,
                                   Object[] paramArray) {

        XMLElement uq = null;
        if (paramArray != null && paramArray.length > 0) {

            ApplicationModuleImpl am = 
                (ApplicationModuleImpl) getApplicationModule();
            uq = (XMLElement) document.createElement(tagName);
            uq.setAttribute("ct", "" + paramArray.length);
            parentState.appendChild(uq);

            Object paramName = null;
            Object paramValue = null;
            // The class is compared exactly, so only a plain Object[] is read as a name/value
            // pair; a String[] or other array type is written as a single value.
            Class paramIsNameClass = new Object[2].getClass();
            for (int p = 0; p < paramArray.length; p++) {
                Node nameNode = null;
                XMLElement nameImpl = (XMLElement) document.createElement("arg");

                if (paramArray[p] == null) {
                    nameNode = document.createCDATASection("%null%");
                } else {
                    paramName = null;
                    paramValue = null;
                    if (paramIsNameClass == paramArray[p].getClass()) {
                        Object[] pair = (Object[]) paramArray[p];
                        paramName = pair[0];
                        paramValue = pair[1];
                        
                        if (pair[1] == null) {
                            nameNode = document.createCDATASection("%null%");
                        }
                    } else {
                        paramValue = paramArray[p];
                    }

                    if (paramName != null) {
                        String nameStr = paramName.toString();
                        if (nameStr.length() > 0) {
                            nameImpl.setAttribute("n", nameStr.toString());
                        }
                    }

                
                    if (nameNode == null) {
                        // This is String.class; strings are the only values written without a "t"
                        // type attribute.
                        Class classQC = "QC".getClass();
                        if (classQC != paramValue.getClass()) {
                            // String values are written without their class
                            nameImpl.setAttribute("t",
                                                  paramValue.getClass().getName());
   
                        } 
                        nameNode =
                                DomainAttributeDef.getXMLContentNode(document, paramValue, true, true);
                    }
                }
                nameImpl.appendChild(nameNode);
                uq.appendChild(nameImpl);
            }
        }
        return uq;

        
    }

}
