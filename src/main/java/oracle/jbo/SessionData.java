package oracle.jbo;

import java.io.Serializable;

/**
 * Session data a pool hands to an application module when it activates the module's state.
 */
public interface SessionData extends Serializable
{
}
