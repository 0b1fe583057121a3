/*
 * Turns one entity into an XML element under a parent, and back. passivateEntity writes the
 * element and tags it with the entity definition's full name and, for rows already in the
 * database, their original key. activateEntity reads those two attributes to choose between
 * creating a new row and finding an existing one, then replays the values. The Def and Key
 * attribute names are the contract between the two methods, so a change must be made on both
 * sides.
 */
package oracle.jbo.server;

import oracle.jbo.Key;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Writes the pending changes of an entity, with those of the entities composed in it, as an XML
 * element, and replays them into a transaction. The element names the entity definition (Def)
 * and, for a row that exists in the database, the key it has there (Key); EntityImpl writes the
 * post state and the attribute values.
 */
class Serializer
{
  static final String ATTR_DEF = "Def";
  static final String ATTR_KEY = "Key";
  // EntityImpl writes only the attributes changed in the transaction (and those with errors)
  static final long CHANGED_ONLY = 0x10000000L;

  /**
   * Appends the element of entity to parent.
   */
  static void passivateEntity(XMLDocument doc, XMLElement parent, EntityImpl entity, long flags)
  {
    XMLElement e = (XMLElement)doc.createElement(entity.getXMLElementTag());
    e.setAttribute(ATTR_DEF, entity.getEntityDef().getFullName());
    parent.appendChild(e);
    // Values are written before the Key test below, because appendXMLElementNodes writes the
    // post-state attribute that the test reads.
    entity.appendXMLElementNodes(doc, e, 0, flags, entity.getAttributeDefImpls());
    // A new row (post state 0) has no database row to find again.
    if (!"0".equals(e.getAttribute(EntityImpl.XML_POSTSTATE_TAG)))
      e.setAttribute(ATTR_KEY, entity.getOrigPrimaryKey().toStringFormat(true));
  }

  /**
   * Replays an element written by passivateEntity into txn: a new row is created again (as a
   * child of parent, when it is composed in one); any other row is found by its key, read from
   * the database if it is not cached (kept with only its key if it is gone), and its written
   * values are set on it as changes. A deleted row is removed again.
   * @param refreshBeforePost post the entity right after its values are replayed
   */
  static void activateEntity(XMLElement e, DBTransactionImpl txn, EntityImpl parent,
                             boolean refreshBeforePost)
  {
    EntityDefImpl def = EntityDefImpl.findDefObject(e.getAttribute(ATTR_DEF));
    String keyStr = e.getAttribute(ATTR_KEY);
    EntityImpl entity;
    // An absent or empty Key attribute means a new row, matching what passivateEntity writes for
    // post state 0.
    if (keyStr == null || keyStr.length() == 0)
    {
      entity = def.createBlankInstance(txn);
      entity.initDefaults();
      entity.initActivatedEntity(parent);
    }
    else
    {
      Key key = new Key(keyStr, def.getPrimaryKeys());
      entity = def.findByPrimaryKey(txn, key);
      if (entity == null)
        entity = def.createBlankInstance(txn).activateMissingEntity(key);
    }
    // The entity is told it was activated only when readAttrsFromXML returns true.
    if (entity.readAttrsFromXML(e, entity.getAttributeDefImpls(), 1))
      entity.notifyEntityActivated(refreshBeforePost);
  }
}
