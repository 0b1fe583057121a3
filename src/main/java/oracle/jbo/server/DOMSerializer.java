/*
 * Walks a root application module to write and later restore its state as one XML tree. The
 * transaction's pending entities go into a TXN element first, then each module's view objects as
 * VO elements and its nested modules as AM elements, recursively. Activation reads TXN before any
 * module state. Snapshots of committed entities are stored by integer token in mChangeSets under
 * this object's lock until removeCommittedEOs drops them.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.util.Iterator;

import oracle.jbo.ViewObject;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * Saves the state of a root application module as an XML document and restores it: the pending
 * entities of its transaction (TXN), then for the module and each nested module (AM) the
 * settings, row sets and current rows of its view objects (VO):
 * <pre>
 *   &lt;AM Name="root"&gt;&lt;TXN&gt;entities&lt;/TXN&gt;&lt;VO Name="v"&gt;...&lt;/VO&gt;&lt;AM Name="nested"&gt;...&lt;/AM&gt;&lt;/AM&gt;
 * </pre>
 * It also keeps the entities of a commit (a change set) to replay them later.
 */
class DOMSerializer
{
  static final String TAG_AM = "AM";
  static final String TAG_TXN = "TXN";
  static final String TAG_VO = "VO";
  static final String ATTR_NAME = "Name";

  private ApplicationModuleImpl mAM;
  // change set token -> XMLDocument
  private HashMap mChangeSets = new HashMap();
  /**
   * Starts at 0, so the first token handed out is 1.
   */
  private int mLastChangeSet;

  DOMSerializer(ApplicationModuleImpl rootAM)
  {
    mAM = rootAM;
  }

  /**
   * Writes the module's state into doc, or into a new document when doc is null.
   * @param level the passivation level; every level writes the same state
   */
  XMLDocument passivateRootAMToDOM(XMLDocument doc, int level)
  {
    // A caller-supplied document receives a new AM element as a child.
    if (doc == null)
      doc = new XMLDocument();
    XMLElement root = (XMLElement)doc.createElement(TAG_AM);
    root.setAttribute(ATTR_NAME, mAM.getName());
    doc.appendChild(root);
    // Without a transaction there is no TXN element. When there is one, it is appended before any
    // VO or AM element.
    if (mAM.hasTransaction())
      root.appendChild(passivateEntities(doc));
    passivateModule(doc, root, mAM);
    return doc;
  }

  /**
   * Restores the state written by passivateRootAMToDOM: the entities first, so the view objects
   * find them when they query again. Elements of components the module no longer has are skipped.
   * @param level the passivation level the state was written with
   */
  void activateRootAMFromDOM(XMLDocument doc, int level)
  {
    XMLElement root = (XMLElement)doc.getDocumentElement();
    // TXN is searched for among all children of the root, not only the first.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (TAG_TXN.equals(n.getNodeName()))
        activateEntities((XMLElement)n);
    }
    activateModule(root, mAM);
  }

  /**
   * Keeps the entities of the transaction that has just been committed, before they are told of
   * the commit, and returns the token to replay them with.
   */
  synchronized int snapCommittedEOs()
  {
    XMLDocument doc = new XMLDocument();
    doc.appendChild(passivateEntities(doc));
    // Pre-increment gives each snapshot a new token. The document stays in the map until
    // removeCommittedEOs is called with that token.
    mChangeSets.put(new Integer(++mLastChangeSet), doc);
    return mLastChangeSet;
  }

  /**
   * Makes the kept entity changes pending again in the transaction.
   */
  void replayCommittedEOs(int token)
  {
    XMLDocument doc;
    // Only the lookup holds the lock; restoring the entities happens outside it. An unknown or
    // removed token restores nothing.
    synchronized (this)
    {
      doc = (XMLDocument)mChangeSets.get(new Integer(token));
    }
    if (doc != null)
      activateEntities((XMLElement)doc.getDocumentElement());
  }

  synchronized void removeCommittedEOs(int token)
  {
    mChangeSets.remove(new Integer(token));
  }

  /**
   * The entities with pending changes: the transaction's entity listeners and the entities
   * waiting for validation, each with the entities composed in it.
   */
  private XMLElement passivateEntities(XMLDocument doc)
  {
    XMLElement txnElem = (XMLElement)doc.createElement(TAG_TXN);
    DBTransactionImpl txn = mAM.getDBTransactionImpl();
    ArrayList listeners;
    // Both listener collections are copied under the transaction's lock, and the writing below
    // works on the copy. An entity present in both collections is added once, so it is written
    // once.
    synchronized (txn)
    {
      listeners = (ArrayList)txn.mTransListeners.clone();
      for (Iterator it = txn.mValidationListeners.values().iterator(); it.hasNext(); )
      {
        Object listener = it.next();
        if (!listeners.contains(listener))
          listeners.add(listener);
      }
    }
    for (int i = 0; i < listeners.size(); i++)
    {
      // Listeners that are not entities are skipped; Serializer writes only their changed values.
      if (listeners.get(i) instanceof EntityImpl)
        Serializer.passivateEntity(doc, txnElem, (EntityImpl)listeners.get(i),
                                   Serializer.CHANGED_ONLY);
    }
    return txnElem;
  }

  private void activateEntities(XMLElement txnElem)
  {
    DBTransactionImpl txn = mAM.getDBTransactionImpl();
    for (Node n = txnElem.getFirstChild(); n != null; n = n.getNextSibling())
      Serializer.activateEntity((XMLElement)n, txn, null, false);
  }

  private void passivateModule(XMLDocument doc, XMLElement elem, ApplicationModuleImpl am)
  {
    ViewObject[] vos = am.getViewObjects();
    for (int i = 0; i < vos.length; i++)
    {
      ViewObjectImpl vo = (ViewObjectImpl)vos[i];
      // A view object with passivation disabled gets no element, so activation leaves it
      // untouched.
      if (!vo.isPassivationEnabled())
        continue;
      XMLElement voElem = (XMLElement)doc.createElement(TAG_VO);
      voElem.setAttribute(ATTR_NAME, vo.getName());
      elem.appendChild(voElem);
      vo.doPassivateSettings(doc, voElem);
    }
    // Nested modules are written depth-first, each under an AM element with its name.
    String[] names = am.getApplicationModuleNames(false, false);
    for (int i = 0; i < names.length; i++)
    {
      XMLElement amElem = (XMLElement)doc.createElement(TAG_AM);
      amElem.setAttribute(ATTR_NAME, names[i]);
      elem.appendChild(amElem);
      passivateModule(doc, amElem, (ApplicationModuleImpl)am.findApplicationModule(names[i]));
    }
  }

  private void activateModule(XMLElement elem, ApplicationModuleImpl am)
  {
    for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
    {
      // Children are assumed to be elements; the name is read before the tag is checked.
      XMLElement child = (XMLElement)n;
      String name = child.getAttribute(ATTR_NAME);
      if (TAG_VO.equals(child.getNodeName()))
      {
        ViewObjectImpl vo = (ViewObjectImpl)am.findViewObject(name);
        if (vo != null)
        {
          // Settings are restored before the current-row state.
          vo.doActivateSettings(child, child.getChildNodes(), 0, null);
          vo.activateIteratorState(child, true);
        }
      }
      else if (TAG_AM.equals(child.getNodeName()))
      {
        ApplicationModuleImpl nested = (ApplicationModuleImpl)am.findApplicationModule(name);
        if (nested != null)
          activateModule(child, nested);
      }
    }
  }
}
