package oracle.jbo.server;

/**
 * An entity definition whose rows are read through a row set rather than from a table. A view
 * definition whose first entity usage is of this kind queries through the entity.
 */
public class EntityDefOverRowSet extends EntityDefImpl
{
}
