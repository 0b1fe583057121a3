package oracle.jbo.common.ws;

/**
 * What a working set asks of the client view object it wraps.
 */
public interface WSViewObjectMarshaller
{
  /**
   * How the view object's module was last activated (0: not since the last call). Reading it
   * clears it.
   */
  int getActivationMode();
}
