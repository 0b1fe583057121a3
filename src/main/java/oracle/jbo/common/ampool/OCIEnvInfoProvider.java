package oracle.jbo.common.ampool;

import java.util.Properties;

/**
 * This class implements the information needed to connect to an appmodule in the OCI case.
 */
public class OCIEnvInfoProvider implements EnvInfoProvider {
    private void initializeDefaults() {
        mProxyType = "proxytype_user_name";
    }

    public OCIEnvInfoProvider(String userName, String password, String proxyUserName, String proxyPassword) {
        initializeDefaults();
        mOCIUserName = userName;
        mOCIPassword = password;

        mProxyType = "proxytype_user_name";
        mProxyUserName = proxyUserName;
        mProxyPassword = proxyPassword;
    }

    /**
     * The info type is ignored. Whenever the proxy type is "proxytype_user_name", which the
     * constructor always sets, currentInfo must be a non-null Properties or the cast or put fails.
     */
    public Object getInfo(String theInfoType, Object theCurrentInfo ){
        if ("proxytype_user_name".equals(mProxyType)) {
            initializeProxyUserProperties((Properties)theCurrentInfo );
        }
        return theCurrentInfo;
    }

    /**
     * Null fields are skipped because Properties rejects null values, so any existing entry for
     * that key stays. "proxytype" is always overwritten.
     */
    protected void initializeProxyUserProperties(Properties pInfo) {
        pInfo.put("proxytype","proxytype_user_name");

        if (mOCIUserName != null)
            pInfo.put("user",mOCIUserName);
        if (mOCIPassword != null)
            pInfo.put("password",mOCIPassword);

        if (mProxyUserName != null)
            pInfo.put("proxy_user_name",mProxyUserName);

         if (mProxyPassword != null)
            pInfo.put("proxy_password",mProxyPassword);
    }

    public void modifyInitialContext(Object theInitialContext) {
        // does nothing for oci case.
    }

    public int getNumOfRetries(){
        // no retries in the OCI case.
        return 0;
    }

    private final String mOCIUserName;
    private final String mOCIPassword;
    private final String mProxyUserName;
    private final String mProxyPassword;

    // if mProxyType is "proxytype_user_name", then the proxy user and proxy password
    // will be the ones that the caller set.
    private String mProxyType;
}
