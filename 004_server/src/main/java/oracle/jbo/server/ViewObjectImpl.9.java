package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ViewObjectImpl extends ComponentObjectImpl implements RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr, WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener, TransactionListener, EntityListener, ViewObject {
    
    // data members
    protected ViewRowSetImpl mViewRowSet;
    protected ViewAttributeDefImpl[] mAttrDefs;
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    private WeakHashlist mQCs;
    ArrayList mTransActivatedNewRows;

    /**
     * Pairs a new row with its position in a query collection; passivation writes the position as
     * the "Idx" attribute, and activation reads it back to put the row in the same place.
     */
    class NewRowTracker {
        int mIndex;
        ViewRowImpl mRow;

        NewRowTracker(int index, ViewRowImpl row) {
            mIndex = index;
            mRow = row;
        }
    }
    
    /**
     * The attribute definition decides, based on this view object, whether its transient value is
     * passivated.
     */
    protected final boolean isPassivatableTransientAttribute(ViewAttributeDefImpl attrDefImpl)
    {
        return attrDefImpl.isPassivatableTransientAttribute(this);
    }


    protected final void setPassivatableTransientAttribute(ViewAttributeDefImpl attrDefImpl, boolean state)
    {
        // only attributes that belong to this view object are changed
        if (null != attrDefImpl && findAttributeDef(attrDefImpl.getName()) == attrDefImpl)
            attrDefImpl.mPassivate = state ;
    }

    /**
   * Used to give subclasses an opportunity to passivate non-managed
   * state. Subclasses may override this method to append information
   * to the given element.
   *
   * @param doc Document containing the XMLElements into which all
   *          transient state will be stored.
   * @param elem The passivated state will get appended to this element.
   */
  protected void passivateState(Document doc, Element elem) {
    // no state by default
  }

    /**
   * Passivate all transient state including transient Attributes
   * for the fetched ViewRow's of the default row set to an XML encoding.
   * <p>
   * Override to customize what is passivated by subclassing.
   *
   * @param row ViewRowImpl to passivate, or null to passivate all
   *            fetched rows.
   * @param doc Document used to create the XML nodes.
   * @param elem The passivated state will get appended to this element.
   * @see #activateState
   */
  protected void passivateState(ViewRowImpl row, Document doc, Element elem) {
    // With no view row set there is nothing to passivate, so the call does nothing.
    if (mViewRowSet != null) {
      passivateState(getDefaultRowSet(), row, doc, elem);
    }
  }

    /**
   * Passivate all transient state including transient Attributes
   * for the fetched ViewRow's of a row set to an XML encoding.
   * <p>
   * Override to customize what is passivated by subclassing.
   *
   * @param rowSet Store the state of this RowSet
   * @param row ViewRowImpl to passivate, or null to passivate all
   *            fetched rows.
   * @param doc Document used to create the XML nodes.
   * @param elem The passivated state will get appended to this element.
   * @see #passivateState(ViewRowImpl, Document, Element)
   */
  protected void passivateState(ViewRowSetImpl rowSet, ViewRowImpl row,
                                Document doc, Element elem) {
    // Rows are only written when calculated attributes exist or view link accessors are retained;
    // otherwise nothing is appended to the element.
    if (getCalculatedAttributeCount() > 0 || isViewLinkAccessorRetained()) {
      ViewAttributeDefImpl[] attrDefs = mAttrDefs;
      if (null != attrDefs) {

        int count = attrDefs.length;
        // collect the passivatable attributes managed by the view object
        AttributeDefImpl attrArray[] ;
        ArrayList transAttrList = new ArrayList(count);
        // Only attributes of kinds 1, 3 and 4 that are also flagged as passivatable are collected,
        // so the list can be shorter than the attribute array.
        for (int i=0; i < count; i++) {
          switch (attrDefs[i].getAttributeKind()) {
            case 1:
            case 3:
            case 4:
              if (isPassivatableTransientAttribute(attrDefs[i]))
                transAttrList.add(attrDefs[i]);
            break;
          }
        }

        count = transAttrList.size();
        if (count > 0) {
          // Activation looks rows up by key, so warn when no key attribute is defined.
          if (mKeyAttrRefs != null && mKeyAttrRefs.length == 0 && Diagnostic.isOn())
              Diagnostic.println("*** ViewObject:"+ this.getName()+" with no Key Attribute will fail on activation! ***");

          attrArray = (AttributeDefImpl[]) transAttrList.toArray(new ViewAttributeDefImpl[count]);
          // The default row set goes through the overload that looks up the default row set again;
          // any other row set is passed explicitly.
          if (rowSet.isDefaultRS()) {
            passivateTransients((ViewRowImpl)null, attrArray, doc, elem);
          } else {
            passivateTransients(rowSet, null, attrArray, doc, elem);
          }
        }
      }
    }
  }  
 
    /**
   * Returns the attributes managed by the view object itself
   * (attribute kinds 1, 3 and 4).
   */
  AttributeDefImpl[] getVOManagedAttributes() {
        // Unlike passivateState, this takes every attribute of kinds 1, 3 and 4, whether or not it
        // is flagged as passivatable.
        ViewAttributeDefImpl[] attrsImpls = getViewAttributeDefImpls();
        ArrayList transAttrList = new ArrayList();
        for (int i = 0; i < attrsImpls.length; i++) {
              switch (attrsImpls[i].getAttributeKind()) {
            case 1:
            case 3:
            case 4:
                  transAttrList.add(attrsImpls[i]);
                  break;
             }
        }
        return (AttributeDefImpl[])transAttrList.toArray(new AttributeDefImpl[transAttrList.size()]);
    }
   

    /**
     * Writes one "QC" element holding the collection key and one "NR" child per tracked new row.
     * Trackers whose row no longer needs tracking are removed from qc.mNewRowTracker itself, not
     * just skipped.
     */
    protected void passivateNewRowTracker(QueryCollection qc,
                                          RowFilterKey qcKey,
                                          Document doc,
                                          Element elem)
    {
        // put the insert rows in the QC value portion
        Element qcElem = (XMLElement)doc.createElement("QC");

        // put the qc key into the first child
        Element keyElem = doc.createElement("Ke");
        keyElem.appendChild(doc.createTextNode(qcKey.streamToString()));
        qcElem.appendChild(keyElem);

        ArrayList trackers = qc.mNewRowTracker;
        // A null tracker list counts as empty, so no "QC" element is appended.
        int count = (null != trackers) ? trackers.size() : 0;
        AttributeDefImpl allAttrArr[] = getVOManagedAttributes();
        for (int i=0; i < count; i++) {
          NewRowTracker nr = (NewRowTracker)trackers.get(i);

          ViewRowImpl vr = nr.mRow;
          EntityImpl[] eos = vr.getEntities();
          // Rows without entities are always written. Rows with entities are kept only if at least
          // one entity has state 0 or -1.
          if (null != eos && eos.length > 0) {
            // keep tracking only rows that still have a new or initialized entity
            boolean makeITracked = false;
            for (int x=0; x < eos.length; x++)
              if (null != eos[x]) {
                byte state = eos[x].getEntityState();
                if (state == 0 || state == -1) {
                  makeITracked = true;
                  break;
                }
              }
            if (!makeITracked) {
              // Removing in place shifts the rest of the list left, so i and count both step back
              // to visit the next tracker, which is now at the same index.
              trackers.remove(i);
              i--;
              count--;
              continue;
            }
          }

          XMLElement newElem = (XMLElement)doc.createElement("NR");

          Element nrKeyElem = doc.createElement("Ke");
          nrKeyElem.appendChild(doc.createTextNode(nr.mRow.getKey().toStringFormat(false)));
          newElem.appendChild(nrKeyElem);

          // Entity and attribute state is written only for rows with post state -1. These rows get
          // the "New" marker that activation checks before reading the "Row" element back.
          if (vr.getPostState() == -1) {

            XMLElement rowElem = (XMLElement)doc.createElement("Row");

            int[] participants = getInsertParticipants();
            for (int x=0; x < participants. length; x++) {
              // One "EO" element per insert participant, in order. Activation finds them by child
              // position, not by the "Name" attribute.
              XMLElement e = (XMLElement)doc.createElement("EO");
              e.setAttribute("Name", new Integer(x).toString());
              EntityImpl temp = eos[x];
              temp.appendXMLElementNodes(doc,e,0,
                                         268435456L,
                                         temp.getAttributeDefImpls());
              rowElem.appendChild(e);
            }
            if (allAttrArr.length > 0) {
              XMLElement e = (XMLElement)doc.createElement("Attrs");
              vr.appendXMLElementNodes(doc,e,0,
                                       0L,
                                       allAttrArr);
              // The "Attrs" element is skipped when nothing was rendered. Activation then finds no
              // child after the entity elements and reads no view row attributes.
              if (e.getChildNodes().getLength() > 0)
                rowElem.appendChild(e);
            }
            newElem.appendChild(rowElem);

              newElem.setAttribute("New", "1");
          }
            // "Hdl" lets activation give the row the same persistent id; "Idx" restores its
            // position.
            newElem.setAttribute("Hdl", vr.getHandle().toString());
          newElem.setAttribute("Idx", new Integer(nr.mIndex).toString());
          qcElem.appendChild(newElem);
        }
        // The "QC" element is appended only if at least one tracker survived the pruning.
        if (count > 0)
          elem.appendChild(qcElem);
    }
    
    protected void passivateTransients(ViewRowImpl row, AttributeDefImpl[] attrList, Document doc, Element elem)
    {
      // With no view row set, nothing is passivated.
      if (mViewRowSet != null)
        passivateTransients(getDefaultRowSet(), row, attrList, doc, elem);
    }
    protected void passivateTransients(ViewRowSetImpl rs, ViewRowImpl row, AttributeDefImpl[] attrList, Document doc, Element elem)
    {
        int attrCount = attrList.length;

        ViewRowImpl nextRow = null;
        boolean passivateAllFetched = false;

        int curRow = 0;
        int fetchedRows = rs.getFetchedRowCount();
        // When the row set has fetched no rows, nothing is written, even for an explicitly given
        // row.
        if (fetchedRows > 0) {
          nextRow = row;
          if (null == row) {
            passivateAllFetched = true;
            nextRow = (ViewRowImpl)rs.getRow(curRow++);
          }
          
          if (nextRow != null) {
            // With a given row the body runs once. With null, rows 0 to fetchedRows-1 are written
            // in order, stopping early at the first null row. fetchedRows is read once, before the
            // loop.
            do {
              row = nextRow;
              nextRow = null;
              
              Element rowNode = doc.createElement("Tr");

              Element keyNode = doc.createElement("Ke");
              Text keyText = doc.createTextNode(row.getKey().toStringFormat(false));
              keyNode.appendChild(keyText);
              
              rowNode.appendChild(keyNode);

              for (int i=0; i< attrCount; i++) {
                Element attrNode = row.renderAttributeInXMLElement(doc, attrList[i], false);

                if (attrNode != null) {
                  rowNode.appendChild(attrNode);
                }
              }
              // only append rows that have more than the key
              if (!rowNode.getFirstChild().equals(rowNode.getLastChild()))
                elem.appendChild(rowNode);

              if (passivateAllFetched) {
                  if (curRow < fetchedRows)
                    nextRow = (ViewRowImpl)rs.getRow(curRow++);

                if (null != nextRow)
                  continue;
              }

              break;
            } while (true);
          }
        }
    }  

    protected void activateNewRowTracker(Element rowElem) {
        activateNewRowTracker(getDefaultRowSet(), rowElem);
    }

    protected void activateNewRowTracker(ViewRowSetImpl rs, Element rowElem) {
        try {
            ArrayList allDetachedEntities = null;
            NodeList nl = rowElem.getElementsByTagName("QC");
            int qcCount = nl.getLength();
            // Returning here when there are no "QC" elements means the row set is neither executed
            // nor given storage.
            if (0 == qcCount) {
                return;
            }

            AttributeDef[] defs = getKeyAttributeDefs();
            int keyCount = defs.length;

            ViewDefImpl vdef = getViewDef();
            EntityReference[] ers = vdef.getEntityReferences();
            int entRefCount = (ers != null) ? ers.length : 0;
            int[] indices = new int[entRefCount];
            EntityImpl[] entities = new EntityImpl[entRefCount];

            // Find any non-mapped keys
            boolean[] unmapped = null;
            // Key attributes with no mAttrDesc cannot be filled from an entity, so their values
            // are later set directly from the key.
            for (int x=0; x < keyCount; x++) {
                if (((ViewAttributeDefImpl)defs[x]).mAttrDesc == null) {
                    if (unmapped == null)
                        unmapped = new boolean[keyCount];
                    unmapped[x] = true;
                }
            }
          
        // Taken before any "QC" element swaps the parameters, so every executeQuery call gets the
        // row set's own count.
        int defParamCount = rs.getWhereClauseParams().length;

         // Execute the row set if it was marked as executed or already is;
         // otherwise only set up its storage.
         if (rowElem.getAttribute("Ex").length() > 0 || rs.isExecuted()) {
              // The view link mode is forced to 0 only for this execute and is restored even if it
              // throws. Afterwards every cached query collection takes the row set's
              // association-consistency flag.
              byte oldViewLinkMode = rs.getViewLinkMode();
              try {
                rs.setViewLinkMode((byte) 0);
                rs.execute(true, true, true, false, false, null);
              } finally {
                 rs.setViewLinkMode(oldViewLinkMode);
                 try {
                   WeakVector v = mQCs.getList();
                   for (int x = 0; x < v.size(); x++) {
                     QueryCollection q = (QueryCollection)v.elementAt(x);
                     if (q != null)
                       q.setAssociationConsistent(rs.isAssociationConsistent());
                   }
                 } finally {
                   // getList is always paired with doneList, even if updating a collection fails.
                   mQCs.doneList();
                 }
              }
         } else
             rs.ensureStorage();
            
            // Kept so the row set's own parameters and query collection can be restored after each
            // "QC" element of the default row set.
            Object[] params = rs.mParamValues;

            QueryCollection def2 = rs.getQueryCollection();
            ArrayList[] refed = new ArrayList[entRefCount];

            DBTransactionImpl trans = getDBTransactionImpl();

            // copies of the modified entities of each referenced entity definition
            for (int z=0; z<entRefCount; z++) {
                EntityCache cache = trans.getEntityCache(ers[z].getEntityDef());
                ArrayList al = cache.getModifiedRows();
                if (al != null)
                    refed[z] = (ArrayList)al.clone();
                indices[z] = z;
            }
           ArrayList viewLinkAttrs = null; // ViewLink destination attributes
            boolean isDefaultRS = rs.isDefaultRS();
            for (int i=0; i < qcCount; i++) {
            
                Element qcElem = (Element)nl.item(i);

              QueryCollection qc = def2;
              Object[] paramVals = params;
              
              // For the default row set the "QC" key holds the stored parameters. They select the
              // cached collection: the default one when the filter is null, otherwise a cached
              // match or, if there is none, a newly built one. The row set is switched to that
              // collection and parameters until the end of this "QC" element.
              if (isDefaultRS) {
                Object[] tempParams = RowFilterKey.streamStringToValues(qcElem.getFirstChild().getFirstChild().getNodeValue());
                RowFilter rf = buildRowFilter(tempParams);
      
                if (rf.isNull()) {
                  qc = def2;
                } else {
                  qc = getCachedQueryCollection(rf);
                }

                if (null == qc) {
                  qc = getCachedQueryCollection(buildNewCollection(tempParams));
                 qc.setAssociationConsistent(rs.isAssociationConsistent());
                }

                rs.setParamValues(tempParams);
                rs.setQueryCollection(qc);
                paramVals = tempParams;
                
                byte oldViewLinkMode = qc.getViewLinkMode();
                try {
                  qc.setViewLinkMode((byte) 0);
                  qc.executeQuery(tempParams, defParamCount);
                } finally {
                  qc.setViewLinkMode(oldViewLinkMode);
                }
              } else {
                qc = rs.getQueryCollection() ;
              }

                NodeList nl1 = qcElem.getElementsByTagName("NR");
                int nrCount = nl1.getLength();
                    AttributeDefImpl allAttrArr[] = getVOManagedAttributes();

                for (int x=0; x < nrCount; x++) {

                  Element nrElem = (Element)nl1.item(x);
                  // The first child of "NR" is the "Ke" element written during passivation.
                  Key k = new Key(nrElem.getFirstChild().getFirstChild().getNodeValue(), defs);
                  boolean cacheHit = true;

                // cacheHit stays true only while every insert participant's entity is null.
                // References that are not insert participants do not affect it. Failed lookups
                // count as null.
                for (int y=0; y < entRefCount; y++) {
                  Key theKey = ViewRowImpl.getEntityKeyFromViewRowKey(k, y, this);
                  try {
                    if (null == theKey) {

                     // associate one of the modified entities that has no key
                     // and is not yet used by another new row

                      ArrayList rest = refed[y];
                      // An entity with no key is matched to a modified entity in the cache copy
                      // that has no key and has not been given to another new row. Entries are
                      // taken off the front of the copy whether or not they are used.
                      entities[y] = null;
                      if (rest != null) {
                          for (int z=0; z < rest.size(); ) {
                              EntityImpl eo = (EntityImpl)rest.get(0);
                              rest.remove(0);
                              if (eo.getKey() != null
                                  || (allDetachedEntities != null && allDetachedEntities.contains(eo))) {
                                  z++;
                                  continue;
                              }
                              entities[y] = eo;
                              if (allDetachedEntities == null)
                                  allDetachedEntities = new ArrayList();
                              allDetachedEntities.add(eo);
                              break;
                          }
                          if (rest.size() == 0)
                              refed[y] = null;
                      }
                    } else {
                        entities[y] = ers[y].getEntityDef().findByPrimaryKey(trans, theKey);
                    }
                  } catch (Exception ex) {
                      if (Diagnostic.isOn())
                          Diagnostic.printStackTrace(ex);
                      entities[y] = null;
                  }
                  if (cacheHit) {
                    if (!ers[y].isInsertParticipant())
                      continue;
                    cacheHit = (entities[y] == null);
                  }
                }
           

                // The view row is built over whatever entities were found; null slots are filled
                // or populated below.
                ViewRowImpl vr = vdef.newInstance(indices, entities, this, rs, null);
            // Make sure we get the same ID in our re-Activated NR as we had
            // in our saved NR. Otherwise get(handle) does not work on the VO
            vr.usePersistentId(new Long(nrElem.getAttribute("Hdl"))) ;

              int[] participants = getInsertParticipants();
              
              if (null != vr) {

                // If any key attribute is unmapped, only those attributes are set from the key,
                // and the cache-hit and found-entity handling below is skipped.
                if (unmapped != null) {
                        Object[] values = k.getKeyValues();
                        for (int z = 0; z < defs.length; z++) {
                            if (unmapped[z])
                                vr.setAttribute(defs[z].getIndex(), values[z]);
                        }
                    } else if (cacheHit) {

                    Object[] values = k.getKeyValues();
                    MapInfo[] map = getMapInfo();
                    // populate the key attributes whose source entity is present
                    for (int z=0; z<defs.length; z++) {
                      boolean doForce = true;
                      // A key attribute whose source index is 0 or less is always populated. One
                      // with a positive source index is populated only if that entity is present
                      // on the row.
                      int src = map[defs[z].getIndex()].getSourceIndex();
                      if (src > 0)
                        doForce = (vr.getEntity(src) != null);
                      if (doForce)
                        vr.populateAttributeAsChanged(
                          defs[z].getIndex(),
                          values[z]);
                   }
                  // Each participant entity is put into the cache and then marked invalid.
                  EntityImpl[] ents = vr.getEntities();
                  for (int y=0; y<participants.length; y++) {
                    ents[y].addInitializedEntityToCache();
                    ents[y].setInvalid();
                  } // end looping on EO's

                  AttributeListImpl propagationAttrs =
                    new AttributeListImpl();
                  int bindingStyle = getBindingStyle();
                  for (int idx = 0; idx < paramVals.length; idx++) {
                    Object value;
                    // binding style 2 stores each parameter as a name/value pair
                    if (bindingStyle == 2)
                      value = ((Object[]) paramVals[idx])[1];
                    else
                      value = paramVals[idx];
                    // Parameters are named by position, so parameters {a, b} become attributes
                    // "0"=a and "1"=b. They supply the foreign key values of the view link
                    // destination attributes.
                    propagationAttrs.setAttribute(new Integer(idx).toString(), value);
                  }
                  if (viewLinkAttrs == null)
                    viewLinkAttrs = getViewLinkDestinationAttributes();
                  if (viewLinkAttrs != null)
                    rs.initForeignKeyValues(
                      vr, viewLinkAttrs, propagationAttrs);

                } else {
                    // Found entities only fill slots the new row left empty.
                    EntityImpl[] eos = vr.getEntities();
                    for (int v=0; v<eos.length; v++)
                      if (eos[v] == null && entities[v] != null)
                        vr.setEntity(v, entities[v]);
                        
                    if (getViewDef().isManageRowsByKey())
                      vr.getQueryCollection().updateReferencedEntities(vr, true);
                }
                    // position of the row inside the query collection
                    int pos = new Integer(nrElem.getAttribute("Idx")).intValue();

                  // Integer.MIN_VALUE means "no position"; the row is added as a new row instead
                  // of being inserted at an index.
                  if (pos == Integer.MIN_VALUE)
                    qc.addNewRow(vr);
                  else {
                         // get the only row from the list.
                         ArrayList list = qc.findByKey(k, 1);
                         // Any row already in the collection with the same key is taken out first,
                         // so the key is not present twice.
                         if (list.size() > 0) {
                             ((Row)list.get(0)).removeFromCollection();
                         }
                         int fetched = qc.getFetchedRowCount();
                         // A position beyond the fetched count is moved back. For example, with 10
                         // fetched and pos 25, the counter rises toward 25 and stops at the first
                         // false hasMoreRow; if that comes at once, the row goes in at 10.
                         if (pos > fetched) {
                           while (fetched < pos && qc.hasMoreRow())
                             fetched++;
                           pos = fetched;
                         }
                        qc.add(pos, vr, true, true);
                  }

                  String newAttr = nrElem.getAttribute("New");
                  // Only rows passivated with post state -1 carry the "New" marker and a "Row"
                  // element.
                  if (newAttr != null && newAttr.length() > 0) {
                    NodeList nl2 = ((XMLElement)nrElem).getChildrenByTagName("Row");
                      EntityImpl[] eos = vr.getEntities();
                    
                    Node nrRow = nl2.item(0);
                    NodeList nl3 = nrRow.getChildNodes();
                    // Entity elements are read by participant index, and the view row attributes
                    // element, when present, follows at position participants.length.
                    for(int v=0; v < participants.length; v++) {
                        int index = participants[v];
                              eos[index].
                                readAttrsFromXML((Element)nl3.item(index),
                            eos[index].
                                getAttributeDefImpls(),
                                         1);
                    }
                    if (allAttrArr.length > 0 &&
                      nl3.getLength() > participants.length) {
                          // this is the ViewRow element at participants.length
                          Element vrElem = (Element)nl3.item(participants.length);
                          vr.readAttrsFromXML(vrElem, allAttrArr, 0, null);
                    }

                    // Containership is adjusted only after every participant has read its
                    // attributes.
                    for(int v=0; v < participants.length; v++)
                          eos[participants[v]].
                            adjustContainershipForActivate();

                    // Queued so initializeActivatedNewRows can later set the new-row state -1 on
                    // it.
                    addActivatedRowToInitialize(vr);
                  }
              }
            }  // end looping through rows

              // Unposted rows are fetched only for an executed row set whose collection is
              // association consistent.
              if (rs.isExecuted() && qc.isAssociationConsistent()) {
                qc.findUnpostedRows(false, true);
                qc.fetchUnpostedRows();
              }

              // Restores the row set's own parameters and default collection before the next "QC"
              // element.
              if (isDefaultRS) {
                rs.setParamValues(params);
                rs.setQueryCollection(def2);
              }
            } // end looping through QC's
        } catch (JboException ex) {
            // JboException passes through unchanged; any other exception is wrapped in one.
            throw ex;
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }

    void addActivatedRowToInitialize(Row r) {
        if (mTransActivatedNewRows == null)
            mTransActivatedNewRows = new ArrayList(5);
        mTransActivatedNewRows.add(r);
    }

  /**
   * This method initializes the activated newly created rows, if any.
   */
  void initializeActivatedNewRows()
  {
      // Each queued row gets new-row state -1 once, and the queue is cleared so it is not
      // processed again.
      if (mTransActivatedNewRows != null)
      {
          for (int i=0; i<mTransActivatedNewRows.size(); i++)
          {
            ((Row)mTransActivatedNewRows.get(i)).setNewRowState((byte) -1);
          }
      }

      mTransActivatedNewRows = null;
  }


    /**
     * Returning null makes activateTransients skip the stored row.
     */
    protected ViewRowImpl handleActivatedRowNotFound(Key k) {
        // Subclasses may override this to create the row.
        if (Diagnostic.isOn())
            Diagnostic.println("Row "+k+" - could not activated");
        return null;
    }

    protected void activateTransientAttribute(ViewRowImpl row, Node rowNode, AttributeDefImpl attr) {
        row.readAttributeFromXMLElement(rowNode, attr, true);
    }

    protected void activateTransients(AttributeDefImpl[] attrList, Element node){
        activateTransients(getDefaultRowSet(), attrList, node);
    }

    /**
     * A null node means nothing was passivated, so nothing is restored.
     */
    protected void activateTransients(ViewRowSetImpl rs, AttributeDefImpl[] attrList, Element node) {
      if (node == null)
        return;
        try {
            NodeList nl = node.getElementsByTagName("Tr");
            int attrCount = attrList.length;
            int[] attrIndex = new int[attrCount];
            for (int z=0; z < attrCount; z++)
                attrIndex[z] = attrList[z].getIndex();
            AttributeDef[] defs = getKeyAttributeDefs();
            for (int i=0; i< nl.getLength(); i++) {
                Node rowNode = nl.item(i);

                // The key text is the "Ke" child that passivateTransients writes first in each
                // "Tr" element.
                Key k = new Key(rowNode.getFirstChild().getFirstChild().getNodeValue(),
                                  defs);
                ViewRowImpl row = (ViewRowImpl)rs.getRow(k);
              if (row == null)
                row = handleActivatedRowNotFound(k);

                if (null == row) {
                    continue;
                } else {
                    for (int j=0; j< attrCount; j++)
                      activateTransientAttribute(row, rowNode, attrList[j]);
                    // Listeners are told about every restored attribute index, even ones the
                    // element did not contain.
                    notifyRowUpdated(row.getQueryCollection(), row,
                                     attrIndex, false);
                }
            }
        } catch (JboException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }    

  /**
   * Callback to allow custom activation of own state. Subclasses may
   * override this method to recover information from the given element.
   *
   * @param node Element holding the passivated state; may be null.
   */
  protected void activateState(Element node) {
     // no state by default
  }

    /**
   * Activate all transient state including transient Attributes
   * from an XML encoding for the default row set.
   * <p>
   * Override to customize what is activated by subclassing.
   *
   * @param row ViewRowImpl whose transient state is activated.
   * @param root Element holding the passivated state of this ViewObject
   * @see #passivateState(ViewRowImpl,Document,Element)
   */
  protected void activateState(ViewRowImpl row, Element root) {
      activateState(getDefaultRowSet(), row, root);
  }  
    
}
