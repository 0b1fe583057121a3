package oracle.jbo.common;

import java.io.Serializable;

/**
 * A document of client style settings, passed whole between the client and the application
 * module (ApplicationModule.getStyles / setStyles).
 */
public class ClientDocument implements Serializable
{
}
