package oracle.jbo.server;

/**
 * The data of a message sent to an entity's event handler (EntityImpl.OnMessage).
 */
public class JboMessageObject
{
}
