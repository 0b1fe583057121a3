package oracle.jbo.common.ampool;

/**
 * EnvInfoProvider provides functionality to access certain information needed for connecting to ApplicationModules: namely
 * information about the execution environment, and a Properties object containing the following JDBC information: Jbo
 * connection information (userName, password, jdbcURL) Initial Jndi environment info (Name, Value pairs) needed to connect
 * with a given application module (e.g., Java.Naming.Context.INITIAL_FACTORY, etc.)
 */
public interface EnvInfoProvider {
    /**
     * Retrieves information of the passed-in InfoType.
     * <p>
     * Clients should not infer any information about the data format passed in. If the provider wishes to modify the
     * information retrieved (e.g., in the case of retrieving Jdbc Properties), then it may append new information to the
     * passed-in object, but not delete any.
     * @param theInfoType The information requested
     * @param currentInfo The currently stored information.
     * @return theCurrentInfo The saved data (may be modified from the one passed in).
     */
    public Object getInfo(String theInfoType,
                          Object currentInfo);

    /**
     * Set up any context specific information so that the passed-in InitialContext object may be used to connect Application
     * modules.
     * @param theInitialContext The context.
     */
    public void modifyInitialContext(Object theInitialContext);

    /**
     * Used by Client to retrieve an object that contains information about the current execution environment.
     */
    public static final String INFO_TYPE_SESSION_ENVIRONMENT = "_info_type_session_environment_";

    /**
     * Used by Client to retrieve a Properties object of JDBC information.
     */
    public static final String INFO_TYPE_JDBC_PROPERTIES = "_info_type_jdbc_properties_";


    /**
     * How many times should client try to connect to ApplicationModule
     */
    public int getNumOfRetries();
}
