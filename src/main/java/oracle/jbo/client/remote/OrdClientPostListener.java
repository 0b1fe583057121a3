package oracle.jbo.client.remote;

import com.sun.java.util.collections.HashMap;

import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.domain.LobInterface;
import oracle.ord.im.OrdDomainIOInterface;
import oracle.ord.im.OrdDomainState;
import oracle.ord.im.OrdDomainUtil;

/**
 * Tracks one domain across a client post so its content source can be handed to the domain
 * instance found in the row after the post.
 */
class OrdClientPostListener implements ClientPostListener {
    private ApplicationModuleImpl am;
    private OrdDomainIOInterface domain;
    private Key rowKey;
    
    private void initFields(){
        am =null;
        domain =null;
        rowKey =null;
    }

    // HashMap from the key OrdClientPostListenerHashKey to a
    // OrdClientPostListener
    private static HashMap cliPostListeners = new HashMap(10);

    /*
     * This function does a hash lookup of a OrdClientPostListener associated
     * with the passed domain
     */
    static OrdClientPostListener findClientPostListener(OrdDomainIOInterface odioi) {
        // Returns null when no listener was registered for a domain with the same object id and
        // class name.
        return (OrdClientPostListener) cliPostListeners.get(new OrdClientPostListenerHashKey(odioi));
    }

    //
    // Constructors
    //
    OrdClientPostListener(Object appModule, Object domain1) {
        // Registration replaces any earlier listener with an equal key; the entry is removed
        // from the shared map once the post has been handled.
        initFields();
        am = (ApplicationModuleImpl) appModule;
        domain = (OrdDomainIOInterface) domain1;

        // add the listener to the hash map
        cliPostListeners.put(new OrdClientPostListenerHashKey((OrdDomainIOInterface) domain1), this);
    }

    /*
     * Store the key of the row to which the domain is attached.
     */
    public void notifyClientPostBefore() {
        // The key is taken before the post because the row is looked up again by it afterwards.
        rowKey = ((Row) ((LobInterface) domain).getOwner()).getKey();
    }

    /*
     * Looks up the row again by its stored key, hands the content source
     * over to the domain found there and reloads its properties.
     */
    public void notifyClientPostAfter() {
        try {
            LobInterface domain = (LobInterface) this.domain;

            RowImpl r = (RowImpl) domain.getOwner();
            RowSetIteratorImpl rsi = (RowSetIteratorImpl) r.getRowSetIterator();
            RowSet rs = rsi.getRowSet();
            // Only the first match is used, and the domain held in that row takes over from this
            // one.
            Row row[] = rsi.findByKey(rowKey, 1);

            rs.getApplicationModule();

            OrdDomainIOInterface newDomain = 
                (OrdDomainIOInterface) row[0].getAttribute(domain.getOwnerAttributeIndex());


            // Remove the listener as a handling is being made already here
            ((OrdDomainState) this.domain).removeListenerFromTransaction();
            OrdClientPostListenerHashKey hashKey = new OrdClientPostListenerHashKey(this.domain);
            if (cliPostListeners.get(hashKey) == this) {
                cliPostListeners.remove(hashKey);
            }

            // Only the content source moves over; the following steps reset the new domain's
            // stored content and properties.
            newDomain.setContentSourceOnly(this.domain.getContentSource());

            // set the state as connected so that the following calls can proceed
            ((OrdDomainState) newDomain).setConnected(true);
            newDomain.deleteContent();
            newDomain.setLocal();
            newDomain.setUpdateTime(null);
            OrdDomainUtil.loadAndSetProperties(newDomain);
        } catch (Exception e) {
            // Any failure in these steps is wrapped in a JboException.
            throw new JboException(e);
        }
    }

    public void notifyClientPassivationBefore() {
    }
}
