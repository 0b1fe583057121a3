/*
 * Keeps a JNDI environment and a ConnectionStrategy; each createWorkerApplicationModule call hands
 * that same table, held by reference so later caller changes show up, to the strategy to get an
 * application module.
 */
package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;

public class RemoteCookieHelper {

    private Hashtable mAMJndiEnv;
    private ConnectionStrategy mConnectionStrategy;

    public RemoteCookieHelper(Hashtable pAMJndiEnv,
                              ConnectionStrategy pConnectionStrategy) {
        mAMJndiEnv = pAMJndiEnv;
        mConnectionStrategy = pConnectionStrategy;
    }

    public ApplicationModule createWorkerApplicationModule() {
        ApplicationModule lWorker =  mConnectionStrategy.createApplicationModule(mAMJndiEnv);
        return lWorker;
    }
}
