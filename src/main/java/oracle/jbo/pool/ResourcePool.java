package oracle.jbo.pool;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Properties;

import oracle.jbo.JboException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.PropertyMetadata;

/**
 * This is the base class that actually holds the pooled resources in
 * the server side memory.  Pooling attributes like min and max size
 * are for the most part enforced here.  This class should be subclassed
 * and its instantiateResource method implemented to load a new resource
 * into this pool.  Optionally, you can also override the getResourceDetails
 * and finalizeResource methods if you have a need to cache certain metadata
 * about this resource that is not defined in the ResourceInfo object.  When
 * destroyed, this pool returns the object returned by getResourceDetails to
 * finalizeResource method to ensure that it does not leak out of the pool from
 * within subclasses of this pool.
 * This class also performs the garbage collection for this pool instance.
 */
public abstract class ResourcePool {
    /**
     * The lock for this resource pool
     */
    protected Integer mLock = new Integer(0);

    /**
     * Maps a pooled object to its ResourceInfo
     */
    transient HashMap mResourceInfo = new HashMap(10);

    /**
     * An ordered list of resources based on seeking the LRU element in
     * the pool
     */
    private transient RecentlyUsedLinkedList mAvailableList = new RecentlyUsedLinkedList();

    /**
     * Maps a resource index to its ResourceInfo
     */
    private transient HashMap mResourceInfosIndex = new HashMap(10);

    /**
     * Round-robin index used to select shared resources
     */
    private transient int mResourceIndex = -1;

    /**
     * The number of resources (available or in use) that are in the pool
     */
    private transient int mResourceCount = 0;

    /**
     * Guard counter that indicates that clients are blocked and waiting for
     * some resource to become available
     */
    private transient int mGuards = 0;

    /**
     * The logger instance for this pool
     */
    protected transient ResourcePoolLogger mLogger = null;

    /**
     * A list of registered pool listeners
     */
    private transient ArrayList mPoolListeners = new ArrayList(10);

    /**
     * Resources that could not be removed yet because they are still referenced
     */
    private transient HashMap mRemoveList = new HashMap();

    /**
     * Has this resource pool fully initialized itself?
     */
    private transient boolean mIsInitialized = false;

    /**
     * The thread that creates the initial pool resources
     */
    private transient Thread mInitializerThread = null;

    /**
     * Has the initializer thread already been created?
     */
    private transient boolean mInitializerCreated = false;

    private static final String POOL_INITIALIZER_THREAD_NAME = "jbo.poolinitializer";

    // this is a state-flag used by the removeResource method
    private static final String WAS_REMOVED = "jbo.was_removed";

    /**
     * This is the wait-time increment used when a client wants a resource.
     */
    public static final long WAIT_TIME_INCREMENT = 1000;

    /**
     * This constant specifies the maximum time (in milliseconds) that
     * a client will wait to acquire a pooled resource.  A client will
     * be sleeping with this pool in mGuards until one of the following
     * events happens:
     * <UL>
     *   <LI>A resource is returned to the pool
     *   <LI>A resource is created or removed
     *   <LI>The wait time is exceeded, in which case an error is thrown
     * </UL>
     */
    public static final long MAX_WAIT_TIME = 10000; // this is 10 secs

    private static Class messageBundleClass;

    public ResourcePool() {
        super();
    }

    /**
     * Safe to call more than once: everything runs under mLock and only while mIsInitialized is
     * false. Each transient container is recreated if it is null, so an instance whose field
     * initializers did not run is still usable.
     */
    public void initialize(Properties contextEnv) {
        synchronized(mLock) {
            if (!mIsInitialized) {
                if (mAvailableList == null) {
                    mAvailableList = new RecentlyUsedLinkedList();
                }
                if (mResourceInfosIndex == null) {
                    mResourceInfosIndex = new HashMap(10);
                }
                if (mResourceInfo == null) {
                    mResourceInfo = new HashMap(10);
                }
                if (mResourceCount < 0) {
                    mResourceCount = 0;
                }
                if (mPoolListeners == null) {
                    mPoolListeners = new ArrayList(10);
                }
                if (mRemoveList == null) {
                    mRemoveList = new HashMap();
                }
                if (mLogger == null) {
                    mLogger = createPoolLogger();
                    // The logger is registered as a listener, so it receives every event passed to
                    // logPoolEvent.
                    addPoolListener(mLogger);
                }
                // Start the pool initializer thread
                if (contextEnv != null) {
                    // With a null contextEnv no background initializer is started. Because
                    // mIsInitialized is set anyway, a later call with a non-null environment will
                    // not start one either.
                    createInitializer(contextEnv);
                }
                mIsInitialized = true;
            }
        }
    }

    protected void createInitializer(Properties contextEnv) {
        synchronized(mLock) {
            // mInitializerCreated makes sure at most one initializer thread is ever created per
            // pool. setInitializer(null) at the end of the run keeps the flag true, so the thread
            // is never restarted.
            if (getInitPoolSize() > 0 && !mInitializerCreated) {
                final Runnable runnable = (Runnable)new Initializer(contextEnv);
                // The caller's context class loader is captured here so the new thread loads
                // resource classes the same way the caller does.
                final ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
                // Thread creation runs in doPrivileged so it does not depend on the permissions of
                // the code further up the calling stack.
                Thread t = (Thread)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Thread thread = new Thread(runnable, POOL_INITIALIZER_THREAD_NAME);
                        thread.setContextClassLoader(currentLoader);
                        return (Object)thread;
                    }
                });
                // Priority 2 keeps background creation behind request threads.
                t.setPriority(Thread.MIN_PRIORITY + 1); // 2 (lowest 1)
                // As a daemon the initializer does not keep the JVM alive.
                t.setDaemon(true);
                // The thread is published before start() so getInitializer can see it while it
                // runs.
                setInitializer(t);
                t.start();
            }
        }
    }

    /**
     * Creates the initial resources of this pool in the background.
     */
    class Initializer implements Runnable {

        private final Properties mProperties;

        Initializer(Properties contextEnv) {
            mProperties = contextEnv;
        }

        public void run() {
            try {
                int initSize = getInitPoolSize();
                int maxSize = getMaxPoolSize();
                for (int i = 0; i < initSize; i++) {
                    Object resource = null;
                    synchronized (mLock) {
                        int resourceCount = getResourceCount();
                        // The loop stops once the pool holds initSize or maxSize resources,
                        // including ones that clients created meanwhile. For example, with
                        // initSize 5 and maxSize 3, at most 3 are created.
                        if (resourceCount >= initSize ||
                            resourceCount >= maxSize) {
                            break;
                        }
                        // A slot is reserved under the lock before creating outside it, so
                        // concurrent callers see it as taken. createResource gives the slot back
                        // if instantiation fails.
                        mResourceCount++;
                    }
                    try {
                        Diagnostic.println("Pool initializer is creating a new pool resource");
                        // Creation happens outside mLock because instantiating a resource may be
                        // slow.
                        resource = createResource(mProperties);
                        synchronized (mLock) {
                            // setAvailable(Object) throws ResourcePoolException unless state flag
                            // 0x01 is set. That exception is caught below like any other creation
                            // failure.
                            setAvailable(resource);
                        }
                    } catch (Exception e) {
                        // A failed resource is only printed; the loop goes on with the next one.
                        Diagnostic.printStackTrace(e);
                    }
                }
            } finally {
                // Clears the thread reference; mInitializerCreated stays true.
                setInitializer(null);
            }
        }
    }

    /**
     * Return the String name for this resource pool.
     * @param none
     * @return The String name for this resource pool
     */
    public String getName() {
        // Returns null by default; the value appears in the wait-timeout error raised by
        // allocateResource.
        return null;
    }

    /**
     * Return the Thread instance for this pool's initializer thread.
     * @param none
     * @return the Thread instance for this pool's initializer thread
     */
    public Thread getInitializer() {
        return mInitializerThread;
    }

    /**
     * Calling this with null still marks the initializer as created.
     */
    private void setInitializer(Thread initializer) {
        mInitializerThread = initializer;
        mInitializerCreated = true;
    }

    /**
     * Return the number of resources currently registered with this pool.
     * @param none
     * @return resource count
     */
    public int getResourceCount() {
        synchronized (mLock) {
            return mResourceCount;
        }
    }

    /**
     * This method is called when the client wants a resource object from
     * this pool.
     * @param contextEnv the contextEnv used to create a new resource
     * @return resource a resource from the pool
     */
    public Object useResource(Properties contextEnv) {
        // This runs in three phases: select or reserve under the lock, create and prepare outside
        // it, then set the ref count and state under the lock again.
        Object resource = null;
        boolean mustPrepareSharedResource = false;
        boolean useExclusive = false;

        synchronized (mLock) {
            int maxPoolSize = getMaxPoolSize();
            useExclusive = isUseExclusive();

            if (!useExclusive) {
                // round-robin select/allocate the next pooled resource
                mResourceIndex++;
                // Round-robin over the index slots. With maxPoolSize 3 the index runs -1 -> 0, 1,
                // 2, 0, ...
                if (mResourceIndex >= maxPoolSize) {
                    mResourceIndex = 0;
                }

                // look up the resource at the mResourceIndex
                int currentIndex = mResourceIndex;
                // The key is the mIndex that was assigned when the resource was added.
                ResourceInfo resourceInfo = (ResourceInfo)mResourceInfosIndex.get(new Integer(currentIndex));

                // as long as the resource at this index is invalid or
                // not available and the pool is full, wait for it
                while ((resourceInfo == null || !isAvailable(resourceInfo.getRefObject())) &&
                       getResourceCount() >= maxPoolSize) {
                    // Waiting happens only while the pool is full. Each wait ends on notifyAll or
                    // after 1000 ms, and this loop puts no limit on the total wait.
                    try {
                        // mGuards counts waiting threads, so other paths only call notifyAll when
                        // someone is waiting.
                        mGuards++;
                        mLock.wait(WAIT_TIME_INCREMENT);
                    } catch(InterruptedException ie) {
                        // continue on and look to see if there is actually an
                        // resource available for this thread. If not, the thread
                        // starts waiting again.
                    } finally {
                        // decrement the guards counter
                        mGuards--;
                    }
                    // return the resource living at the current index
                    resourceInfo = (ResourceInfo)mResourceInfosIndex.get(new Integer(currentIndex));
                }

                // if the pool is not full (i.e. the existing resource count < the max pool size)
                // then allocate a new resource and increment the pool size. Otherwise, return this
                // resource
                if (getResourceCount() < maxPoolSize) {
                    // Below the maximum, allocateResource only reserves a slot and returns null,
                    // which leads to createResource below.
                    resource = allocateResource();
                } else {
                    resource = resourceInfo.getRefObject();
                    // A resource that is available but not yet shared is taken off the available
                    // list (state 4). It is then prepared for sharing outside the lock.
                    if (((resourceInfo.mState & 0x02) > 0) &&
                        ((resourceInfo.mState & 0x40) == 0)) {
                        // an available resource that is not yet shared is taken out of
                        // the available list and has to be prepared for sharing
                        setAvailable(resource, false);
                        mustPrepareSharedResource = true;
                    }
                }
            } else { // exclusive use
                // Select from the pool the most recently used available resource
                resource = seekMRUAvailableResource(null);
                // With nothing available, allocateResource may block for up to getMaxWaitTime().
                if (resource == null) {
                    resource = allocateResource();
                } else {
                    setAvailable(resource, false);
                }
            }
        }  // synchronized

        // A null here means a slot was reserved and the resource must now be created outside the
        // lock.
        if (resource == null) {
            try {
                resource = createResource(contextEnv);
                if (!useExclusive) {
                    // A newly created resource in shared mode is also prepared before first use.
                    mustPrepareSharedResource = true;
                }
            }
            catch (Throwable t) {
                // When instantiateResource fails, createResource has already given back the
                // reserved slot.
                logPoolEvent((byte)9);
                throw new JboException(t);
            }
        }

        if (mustPrepareSharedResource) {
            // Called outside mLock so that subclass preparation does not block the pool.
            prepareSharedResource(resource, contextEnv);
        }

        synchronized (mLock) {
            // increment the client-ref count for this object
            incrementRefCount(resource);
            if (!useExclusive) {
                // 66 is 0x42, which is 0x02 plus 0x40. Its base state (66 & 0x1f) is 2, so the
                // resource stays on the available list for further shared clients.
                setState(resource, (byte)66, contextEnv);
            }
        }
        logPoolEvent((byte)3);
        return resource;
    }

    protected void incrementRefCount(Object resource) {
        synchronized (mLock) {
            getResourceInfo(resource).incrementRefCount();
        }
    }

    protected void decrementRefCount(Object resource) {
        synchronized (mLock) {
            getResourceInfo(resource).decrementRefCount();
        }
    }

    protected int getRefCount(Object resource) {
        synchronized (mLock) {
            return getResourceInfo(resource).getRefCount();
        }
    }

    /**
     * Released a resource back into the pool
     * @param resource to release
     * @return none
     */
    public void releaseResource(Object resource, Properties contextEnv) {
        // -1 means no explicit transition; the resource is just made available again at the end.
        int newState = -1;
        synchronized (mLock) {
            ResourceInfo resourceInfo = getResourceInfo(resource);

            // the last client of an available, shared resource releases it
            if ((resourceInfo.getRefCount() == 1) &&
                ((resourceInfo.mState & 0x02) > 0) &&
                ((resourceInfo.mState & 0x40) > 0)) {
                newState = 2;
                setAvailable(resource, false);
            }

            // The decrement comes after the check, because the check relies on a count of 1
            // meaning "this caller is the last".
            decrementRefCount(resource);

            // Decide if this resource should be removed immediately (because it has exceeded
            // its time-to-live)
            long cutoffTime = (System.currentTimeMillis() - getTimeToLive());
            // The time-to-live check runs on every release and overrides newState 2. For example,
            // with a TTL of 3600000 a resource created more than an hour ago is destroyed here.
            if (resourceInfo.mCreationTimeMillis < cutoffTime) {
                newState = 8;
                setAvailable(resource, false);
            }

            if (newState < 0) {
                // setAvailable(true) chooses 66 when other clients still hold references, and 2
                // otherwise.
                setAvailable(resource, true);
            }
        }
        if (newState >= 0) {
            // Applied outside mLock because state 8 leads to removeResourceInternal, which
            // finalizes the resource without holding the lock.
            setState(resource, (byte)newState, contextEnv);
        }
        logPoolEvent((byte)2);
    }

    /**
     * Listeners are called without holding mLock.
     */
    protected void logPoolEvent(byte eventType) {
        ResourcePoolListener poolListener = null;
        for (int i = 0; i < mPoolListeners.size(); i++) {
            poolListener = (ResourcePoolListener)mPoolListeners.get(i);
            poolListener.handleEvent(eventType);
        }
    }

    /**
     * This method dumps this resource pool's statistics to the
     * PrintWriter passed as a parameter.
     * @param stringWriter - the PrintWriter used to dump this pools statistics
     * @return none
     */
    public void dumpPoolStatistics(PrintWriter stringWriter) {
        mLogger.dumpPoolStatistics(stringWriter);
    }

    /**
     * For each resource, mAges is scanned from the last entry down. The first age that lastUpdate
     * lies before selects bucket i + 1; if none does, bucket 0 is used. mBuckets therefore needs
     * mAges.length + 1 entries. Example with two ages: before mAges[1] goes to bucket 2, otherwise
     * before mAges[0] goes to bucket 1, else bucket 0.
     */
    void computeResourceAgeHistogram(AgeHistogram ahist) {
        ResourceInfo info = null;
        Iterator list = null;

        // Take a shallow copy of the resource infos while holding the lock
        synchronized (mLock) {
            // The map is cloned so that counting runs without the lock. The ResourceInfo objects
            // themselves are shared with the pool.
            list = ((HashMap)mResourceInfo.clone()).values().iterator();
        }

        while (list.hasNext()) {
            info = (ResourceInfo)list.next();
            boolean inserted = false;
            for (int i = (ahist.mAges.length - 1); i >= 0; i--) {
                if (info.getLastUpdate().before(ahist.mAges[i])) {
                    ahist.mBuckets[i + 1]++;
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                ahist.mBuckets[0]++;
            }
        }
    }

    /**
     * Captures statistics for this pool
     * @param none
     * @return ResourcePoolStatistics
     */
    public ResourcePoolStatistics getResourcePoolStatistics() {
        return mLogger.getResourcePoolStatistics();
    }

    /**
     * Returns the Object used to synchronize this pool
     * @param none
     * @return synchronization object for this pool
     */
    public Object getSyncLock() {
        return mLock;
    }

    /**
     * This internal method actually create a new resource (i.e. of type Object)
     * from the pool's instantiateResource method and then stores this resource
     * in the pool internally
     * @param contextEnv supports creating a new resource with particular properties
     * @return resource the pool resource that has been created
     */
    protected Object createResource(Properties contextEnv) {
        // Callers must already have counted this resource in mResourceCount; a failed
        // instantiation decrements it here. addResource is different and counts for itself.
        Diagnostic.println("Creating a new pool resource");

        long currentTimeMillis = System.currentTimeMillis();
        Object resource = null;

        // Instantiate this resource using the subclass-specific method
        try {
            resource = instantiateResource(contextEnv);
        }
        catch (Throwable t) {
            synchronized(mLock) {
                mResourceCount--;
            }
            throw new JboException(t);
        }

        long elapsedTimeMillis = System.currentTimeMillis() - currentTimeMillis;

        // Add info about this resource
        ResourceInfo resourceInfo = new ResourceInfo(resource);
        resourceInfo.mTimeToCreateMillis = elapsedTimeMillis;
        // The creation time is taken at the end of instantiation. For example, a start at 1000
        // with 250 ms elapsed gives 1250.
        resourceInfo.mCreationTimeMillis = currentTimeMillis + elapsedTimeMillis;

        synchronized (mLock) {
            // The new index is the lowest index not in use. With indexes 0, 1 and 2 registered the
            // new one gets index 3, which useResource's round-robin only reaches when maxPoolSize
            // is above 3.
            resourceInfo.mIndex = lowestFreeIndex();
            mResourceInfo.put(resource, resourceInfo);
            mResourceInfosIndex.put(resourceInfo.mIndex, resourceInfo);
            // Blocked clients are woken because the pool contents have changed.
            if (mGuards > 0) {
                mLock.notifyAll();
            }
        }

        logPoolEvent((byte)0);

        return resource;
    }

    /**
     * The lowest index that no registered resource holds; called under mLock.
     */
    private Integer lowestFreeIndex() {
        int index = 0;
        while (mResourceInfosIndex.containsKey(new Integer(index))) {
            index++;
        }
        return new Integer(index);
    }

    /**
     * This method returns the number of available resources in the pool
     * @param none
     * @return the number of available resources in this pool
     */
    public int getAvailableResourceCount() {
        synchronized (mLock) {
            return mAvailableList.getSize();
        }
    }

    /**
     * Remove all pooled resources from this pool and return them all in an
     * ArrayList
     * @param none
     * @return an ArrayList of the resources originally in this pool
     */
    public ArrayList removeResources() {
        // All resources are detached without going through state 8 or finalizeResource. The caller
        // owns the returned objects.
        ArrayList resourceInfo = null;
        Object resource = null;
        synchronized (mLock) {
            resourceInfo = new ArrayList(((HashMap)mResourceInfo.clone()).values());
            mResourceInfo.clear();
            mResourceInfosIndex.clear();
            mAvailableList.reset();
            mRemoveList.clear();
            mResourceCount = 0;
            // Waiters are woken and now see a count of 0, so they can allocate new resources.
            if (mGuards > 0) {
                mLock.notifyAll();
            }
        }

        // Collect the resources that were detached from this pool

        ArrayList detachedResources = new ArrayList(resourceInfo.size());

        for (int i = 0; i < resourceInfo.size(); i++) {
            // One event is logged per detached resource.
            logPoolEvent((byte)1);
            resource = ((ResourceInfo)resourceInfo.get(i)).getRefObject();
            detachedResources.add(resource);
        }

        return detachedResources;
    }

    /**
     * Adds a newly created resource (that this pool is currently not aware
     * of) to this resource pool
     */
    public void addResource(Object newResource) {
         // A resource the pool already knows is silently ignored. A new one is rejected once the
         // pool holds getMaxPoolSize() resources.
         synchronized (mLock) {
            ResourceInfo resourceInfo = (ResourceInfo)mResourceInfo.get(newResource);
            if (resourceInfo == null) {
                // increment the pool's resource count
                if (mResourceCount >= getMaxPoolSize()) {
                    Class cls = messageBundleClass;
                        if (cls == null) {
                            cls = ResourcePool.loadClass("oracle.jbo.CSMessageBundle");
                            messageBundleClass = cls;
                        }
                        throw new JboException(cls, "26067", null);
                }
                mResourceCount++;

                // add this resource info object to the resource container
                resourceInfo = new ResourceInfo(newResource);

                resourceInfo.mIndex = lowestFreeIndex();
                mResourceInfo.put(newResource, resourceInfo);
                mResourceInfosIndex.put(resourceInfo.mIndex, resourceInfo);
                // Fails with ResourcePoolException unless the fresh ResourceInfo has state flag
                // 0x01 set.
                setAvailable(newResource);
            }
         }
    }

    public void addToRemoveList(Object resource) {
        synchronized (mLock) {
            // The map is used as a set; the value is always null.
            mRemoveList.put(resource, null);
        }
    }

    /**
     * remove the resource from the remove-list
     */
    private void removeFromRemoveList(Object resource) {
        synchronized (mLock) {
            mRemoveList.remove(resource);
        }
    }

    /**
     * processRemoveList tries again to remove the resources that could not
     * be removed at the time the request was made because they were still
     * referenced.
     */
    private void processRemoveList() {
        Object resource = null;
        HashMap processLater = null;
        synchronized (mLock) {
            // The map is cloned because removeResourceInternal changes mRemoveList while the copy
            // is iterated.
            processLater = (HashMap)mRemoveList.clone();
        }

        Iterator any = processLater.keySet().iterator();
        while (any.hasNext()) {
            resource = any.next();
            // Resources that are still referenced are put back on the list and retried on the next
            // sweep.
            removeResourceInternal(resource);
        }
    }

    protected boolean canFinalizeResource(Object resource) {
        // if there are currently no more references to this resource
        return (getRefCount(resource) == 0);
    }

    protected boolean removeResourceInternal(Object resource) {
        Object userData = null;

        synchronized (mLock) {
            // check to see if this resource is still in the system (i.e. it might have
            // already been removed by another executing thread)
            ResourceInfo resourceInfo = getResourceInfo(resource);
            if (resourceInfo == null) {
                return false;
            } else {
                // State 8 must already be set. setState commits the new state before it calls this
                // method.
                Diagnostic.ASSERT((getState(resource) & 8) > 0,
                                  "ILLEGAL STATE:  STATE NOT STATE_DESTROYED IN REMOVERESOURCEINTERNAL");
            }

            // If this resource is currently being used, add it to the mRemoveList for
            // later processing by the garbage collection
            if (!canFinalizeResource(resource)) {
                // Removal is deferred while any client still holds a reference; gc retries it
                // through processRemoveList.
                addToRemoveList(resource);
                return false;
            }

            // The details are captured while the ResourceInfo is still registered, then handed to
            // finalizeResource.
            userData = getResourceDetails(resource);

            beforeResourceFinalized(resource);
            ResourceInfo ri = (ResourceInfo)mResourceInfo.remove(resource);
            if (ri != null) {
                ri.getRefObject();
                // The index slot is freed, so a round-robin lookup at that index finds null
                // afterwards.
                mAvailableList.removeElement(ri);
                mResourceInfosIndex.remove(ri.mIndex);
                if (mGuards > 0) {
                    mLock.notifyAll();
                }
            }

            removeFromRemoveList(resource);
        } // synchronized (mLock)

        // finalize the resource outside of the pool lock
        finalizeResource(resource, userData);

        return true;
    }

    /**
     * Destroys the specified resource.  Returns the resource if it has been
     * removed from this pool, null otherwise.
     */
    public Object removeResource(Object resource) {
        // The Properties object serves as an out-parameter; setState puts WAS_REMOVED into it only
        // when the removal completed.
        Properties result1 = new Properties();
        setState(resource, (byte)8, result1);

        if (result1.get(ResourcePool.WAS_REMOVED) != null) {
            return resource;
        }

        // Null is returned when the resource was already destroyed, or when its removal was
        // deferred because it is still referenced.
        return null;
    }

    public void wakeup() {
        // garbage-collect the pool
        gc();
    }

    void wakeup(ResourcePoolManager poolManager) {
        wakeup();
        synchronized (mLock) {
            // The emptiness check and the removal from the manager run under the pool lock, after
            // the gc sweep.
            if (removeFromManager()) {
                poolManager.removeResourcePool(getResourcePoolKey());
            }
        }
    }

    protected boolean removeFromManager() {
        // if there are no pooled resources in this pool instance, return true
        return (mResourceCount == 0);
    }

    protected abstract Object getResourcePoolKey();

    /**
     * This method allows access to the resources that happen to be available in the pool
     * in a consistent manner. The resource that is returned as available is based on how
     * recently its 'setAvailable' method was called
     * @param resource assuming that the specified resource is available, the next least
     *        recently used resource (based on 'setAvailable' calls) is returned
     */
    protected Object seekLRUAvailableResource(Object resource) {
        // With null, returns the least recently used available resource. Otherwise returns the
        // next less recently used neighbour of the given one, or null at the end of the list or
        // when the resource is unknown.
        Object foundResource = null;

        synchronized (mLock) {
            if (resource == null) {
                RecentlyUsedLinkedListElement lruElement = mAvailableList.getLRUElement();
                if (lruElement != null) {
                    foundResource = lruElement.getRefObject();
                }
            } else {
                // ResourceInfo objects are themselves the elements of the available list.
                RecentlyUsedLinkedListElement resourceInfo = (RecentlyUsedLinkedListElement)mResourceInfo.get(resource);
                if (resourceInfo != null) {
                    RecentlyUsedLinkedListElement lruElement = resourceInfo.getLessRecentlyUsedElement();
                    if (lruElement != null) {
                        foundResource = lruElement.getRefObject();
                    }
                }
            }
            return foundResource;
        }
    }

    /**
     * This method allows access to the resources that happen to be available in the pool
     * in a consistent manner. The resource that is returned as available is based on how
     * recently its 'setAvailable' method was called
     * @param resource assuming that the specified resource is available, the next more
     *             recently used resource (based on 'setAvailable' calls) is returned
     */
    protected Object seekMRUAvailableResource(Object resource) {
        // Mirror of seekLRUAvailableResource, walking toward the most recently used end.
        Object foundResource = null;

        synchronized (mLock) {
            if (resource == null) {
                RecentlyUsedLinkedListElement mruElement = mAvailableList.getMRUElement();
                if (mruElement != null) {
                    foundResource = mruElement.getRefObject();
                }
            } else {
                RecentlyUsedLinkedListElement resourceInfo = (RecentlyUsedLinkedListElement)mResourceInfo.get(resource);
                if (resourceInfo != null) {
                    RecentlyUsedLinkedListElement mruElement = resourceInfo.getMoreRecentlyUsedElement();
                    if (mruElement != null) {
                        foundResource = mruElement.getRefObject();
                    }
                }
            }
            return foundResource;
        }
    }

    /**
     * Returns the time (in milliseconds) it took to create the specified resource
     * @param resource specified pool resource
     * @return long time to create
     */
    protected long getTimeToCreateMillis(Object resource) {
        synchronized (mLock) {
            return getResourceInfo(resource).mTimeToCreateMillis;
        }
    }

    /**
     * Returns the creation time (in milliseconds) of the specified resource
     * @params resource in this pool
     * @return long creation time
     */
    protected long getCreationTimeMillis(Object resource) {
        synchronized (mLock) {
            return getResourceInfo(resource).mCreationTimeMillis;
        }
    }

    /**
     * is Available returns true if the resource argument specifies in an
     * available in this pool
     */
    protected boolean isAvailable(Object resource) {
        synchronized (mLock) {
            // Only 0x02 is tested, so shared resources (66) also count as available.
            return ((getState(resource) & 0x02) > 0);
        }
    }

    /**
     * Mark this resource as available
     * @param resource
     * @return
     */
    protected void setAvailable(Object resource) {
        synchronized (mLock) {
            // only a resource with state flag 0x01 set may be made available here
            if ((getState(resource) & 0x01) == 0) {
                Class cls = messageBundleClass;
                if (cls == null) {
                    cls = ResourcePool.loadClass("oracle.jbo.CSMessageBundle");
                    messageBundleClass = cls;
                }

                // Thrown when state flag 0x01 is not set.
                throw new ResourcePoolException(cls, "28101", null);
            }
            // Place it at the end of the Available list
            setAvailable(resource, true);
        }
    }

    /**
     * Captures the state of the pooled resource specified
     *
     * @param resource to get the state of
     *
     * @return byte state of the pooled resource
     */
    protected byte getState(Object resource) {
        synchronized (mLock) {
            return getResourceInfo(resource).mState;
        }
    }

    /**
     * Pooled resources exist in certain states.  This method sets the state
     * of a pooled resource object.  If the resource has already been
     * destroyed, its state is left unchanged and false is returned.
     * @param resource
     * @param newState
     * @return boolean
     *
     */
    protected boolean setState(Object resource, byte newState, Properties contextEnv) {
        // Only the base state bits (mask 0x1f) decide list moves. Flags such as 0x40 or 0x20
        // change without moving the resource.
        synchronized (mLock) {
            // compare the base state bits of the new and the current state
            ResourceInfo resourceInfo = getResourceInfo(resource);
            byte currentState = resourceInfo.mState;
            byte testState;
            byte realState;
            byte realCurrentState;

            // For example, 66 & 0x1f is 2, so shared and plain available resources share base
            // state 2.
            testState = (byte)0x1f;
            realState = (byte)(newState & testState);
            realCurrentState = (byte)(currentState & testState);

            // a destroyed resource can not change its state
            if (realCurrentState == 8) {
                // A destroyed resource keeps its state. No WAS_REMOVED flag is set and no second
                // removal is attempted.
                return false;
            }

            // update the available list for the new base state
            if (realCurrentState != realState) {
                switch (realState) {
                case 2 :
                    // Entering base state 2 without 0x40 adds flag 0x20.
                    if ((newState & 0x40) == 0) {
                        newState |= 0x20;
                    }
                    // Touching moves the element to the most recently used end of the available
                    // list.
                    mAvailableList.touchElement(resourceInfo);
                    if (mGuards > 0) {
                        mLock.notifyAll();
                    }
                    break;
                case 4 :
                    mAvailableList.removeElement(resourceInfo);
                    break;
                case 8 :
                    // The count drops as soon as a resource enters state 8, even if the actual
                    // removal is deferred. A deferred resource therefore no longer counts toward
                    // the maximum pool size.
                    mResourceCount--;
                    if (resourceInfo != null) {
                        logPoolEvent((byte)1);
                    }
                    mAvailableList.removeElement(resourceInfo);
                    break;
                }
            }

            // commit state change
            if (resourceInfo != null) {
                resourceInfo.mState = newState;
            }

            // notify subclasses that the state has just been modified
            if (newState != currentState) {
                // The hook runs while mLock is held.
                resourceStateChanged(resource, newState, currentState);
            }
        }  // synchronized mLock

        // Perform resource removal step now that we have released our synchronized
        // block for 'this' resource pool
        if ((newState & 8) != 0) {
            // Removal runs outside mLock so that finalizeResource does not block the pool.
            if (removeResourceInternal(resource) &&
                contextEnv != null) {
                contextEnv.put(ResourcePool.WAS_REMOVED, ResourcePool.WAS_REMOVED);
            }
        }

        return true;
    }

    /**
     * Subclasses can override this method to add additional processing
     * to a resource when its state is changed
     * @param resource that has changed states
     * @param newState
     * @param oldState
     */
    protected void resourceStateChanged(Object resource, byte newState, byte oldState) {

    }

    /**
     * Mark this resource as available
     * @param resource
     * @param isAvailable
     * @return
     */
    protected void setAvailable(Object resource, boolean isAvailable) {
        synchronized (mLock) {
            // a resource that is not available is in use
            int state = 4;

            if (isAvailable) {
                // if some clients still use this resource, mark it shared
                // as well as available
                if (getResourceInfo(resource).getRefCount() > 0) {
                    // 66 keeps a resource that clients still share available and marks it shared.
                    state = 66;
                }
                // if there are no ref counts, simply make it available
                else {
                    state = 2;
                }
            }
            setState(resource, (byte)state, null);
        }
    }

    protected void prepareSharedResource(Object resource, Properties contextEnv) {

    }

    protected void finalizeResource(Object resource, Object userData) {

    }

    protected Object allocateResource() {
        synchronized (mLock) {
            Object resource = null;

            // IF the current resources in this pool exceed the maximum allowed by the pooling attributes,
            // block until the guards notify this thread that there are some available resources.
            if (getResourceCount() >= getMaxPoolSize()) {
                // Time is counted in 1000 ms increments rather than wall-clock time, and an early
                // notify still adds a full increment. With the default 10000 this allows at most
                // 10 rounds.
                long maxWaitTime = getMaxWaitTime();
                long currentWaitTime = 0;

                mGuards++;
                Diagnostic.println("Waiting for a resource to be returned to the pool...");

                int maxPoolSize = getMaxPoolSize();

                // synchronization lock is owned by the thread
                while (getAvailableResourceCount() == 0 &&
                       getResourceCount() == maxPoolSize) {
                    if (currentWaitTime >= maxWaitTime) {
                        // mGuards is decremented before throwing so the guard count stays
                        // balanced.
                        mGuards--;
                        Diagnostic.println("Pool wait time was exceeded");
                        logPoolEvent((byte)9);
                        Class cls = messageBundleClass;
                        if (cls == null) {
                            cls = ResourcePool.loadClass("oracle.jbo.CSMessageBundle");
                            messageBundleClass = cls;
                        }
                        throw new ResourcePoolException(cls, "28102", new Object[] {getName()});
                    }
                    try {
                        // Block the client thread until we get notified that a resource
                        // becomes available or the wait increment passes.
                        mLock.wait(WAIT_TIME_INCREMENT);
                    } catch(InterruptedException ie) {
                    }
                    currentWaitTime += WAIT_TIME_INCREMENT;
                }

                // at this point, a resource is available to us or a slot has been freed
                mGuards--;
                // A resource taken here is removed from the available list before it is returned.
                if (getAvailableResourceCount() > 0) {
                    // Grab the Most Recently Used available resource
                    resource = seekMRUAvailableResource(null);
                    setAvailable(resource, false);
                } else {
                    mResourceCount++;
                }
            } else {
                // Below the maximum, a slot is reserved and null is returned, so the caller must
                // create the resource. createResource gives the slot back on failure.
                mResourceCount++;
            }
            return resource;
        }
    }

    protected Object getResourceDetails(Object resource) {
        return null;
    }

    protected void beforeResourceFinalized(Object resource) {

    }

    /**
     * This method must be implemented to create a new pool resource instance
     * @param contextEnv property definitions to create this resource with
     * @return a resource to add to this pool
     */
    public abstract Object instantiateResource(Properties contextEnv);

    /**
     * Helper method to get an resource based its index location in this pool
     * @param resourceLocation resource's location in the resource pool
     */
    protected Object getResource(int resourceLocation) {
        Object resource = null;
        synchronized (mLock) {
            // An index freed by removal yields null.
            ResourceInfo ri = (ResourceInfo)mResourceInfosIndex.get(new Integer(resourceLocation));
            if (ri != null) {
                resource = ri.getRefObject();
            }
            return resource;
        }
    }

    //
    // The following (protected) methods exist for subclasses to override if they do
    // not want to use the resource pool's default values of the pooling attributes.
    //

    /**
     * Non-synchronized method to return this pool's min available size attribute
     */
    protected int getMinAvailableSize() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_MIN_AVAIL_SIZE.pDefault);
    }

    /**
     * Non-synchronized method to return this pool's max available size attribute
     */
    protected int getMaxAvailableSize() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_MAX_AVAIL_SIZE.pDefault);
    }

    /**
     * Non-synchronized method to return this pool's maximum inactive-age property
     */
    protected int getMaxInactiveAge() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_MAX_INACTIVE_AGE.pDefault);
    }

    /**
     * Non-synchronized method to return this pool's time-to-live property
     */
    protected int getTimeToLive() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_TIME_TO_LIVE.pDefault);
    }

    /**
     * Non-synchronized method to return this pool's initialized pool size
     */
    protected int getInitPoolSize() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_INIT_POOL_SIZE.pDefault);
    }

    /**
     * Non-synchronized method to return this pool's max pool size attribute
     */
    protected int getMaxPoolSize() {
        // simply get the default value for this pooling attribute
        return Integer.parseInt(PropertyMetadata.ENV_AMPOOL_MAX_POOL_SIZE.pDefault);
    }

    protected long getMaxWaitTime() {
        return ResourcePool.MAX_WAIT_TIME;
    }

    /**
     * By default every client gets a resource for exclusive use.
     */
    protected boolean isUseExclusive() {
        return true;
    }

    protected ResourcePoolLogger createPoolLogger() {
        return new ResourcePoolLogger(this);
    }

    /**
     * Returns the pooling metadata for a pooled resource object
     * @param resource resource in this pool
     * @return the info object associated with the resource in this pool
     */
    protected ResourceInfo getResourceInfo(Object resource) {
        // This never returns null; an unknown resource raises ResourcePoolException.
        synchronized (mLock) {
            ResourceInfo info = (ResourceInfo)mResourceInfo.get(resource);
            if (info == null) {
                Class cls = messageBundleClass;
                if (cls == null) {
                    cls = ResourcePool.loadClass("oracle.jbo.CSMessageBundle");
                    messageBundleClass = cls;
                }
                throw new ResourcePoolException(cls, "28103", null);
            }
            return info;
        }
    }

    /**
     * gc is the garbage collection method for this instance of a resource pool.
     * The following things happen every sweep:
     *   1.  If there are more available resources than the minAvailableSize for this pool,
     *       remove the least recently used ones that have not been used within the
     *       maxInactiveAge
     *   2.  If there are more available resources than the maxAvailableSize for this pool,
     *       remove the least recently used ones until the excess is gone
     *   3.  Remove any of the available resources whose timeToLive expired
     *   4.  Remove any of the resources in the mRemoveList
     *
     * The resources are selected while holding the pool lock and destroyed after
     * the lock has been released.
     */
    private void gc() {
        ArrayList gcRemove = new ArrayList();
        Object nextResource = null;
        boolean formerResourceCreatedLongAgo = false;
        // Victims are chosen under mLock and destroyed after the lock is released.
        synchronized (mLock) {
            // if we have resources
            if (getResourceCount() > 0) {
                int minAvailableSize = getMinAvailableSize();
                int maxAvailableSize = getMaxAvailableSize();
                // The max inactive age is used as milliseconds.
                long inActiveSecondsMillis = getMaxInactiveAge();
                long timeToLiveCutoffMillis = System.currentTimeMillis() - getTimeToLive();
                Date cutoffTime = new Date(System.currentTimeMillis() - inActiveSecondsMillis);

                // -----------------------------------------------------------------------
                // Step 1.  Remove the least recently used available resources above the
                //          min available size that have not been used since the cutoff time
                ResourceInfo resourceInfo = (ResourceInfo)mResourceInfo.get(seekLRUAvailableResource(null));
                // The scan walks from the least recently used resource toward newer ones.
                // prepareForGCRemove takes each victim off the available list, so the count
                // shrinks on every round. Example: with a minimum of 2 and 5 idle resources, the 3
                // oldest are taken.
                while (resourceInfo != null && (getAvailableResourceCount() > minAvailableSize)) {
                    // If this resource has been used since the cutoff time, stop here
                    if (resourceInfo.getLastUpdate().after(cutoffTime)) {
                        // The scan stops at the first resource used after the cutoff.
                        break;
                    }
                    nextResource = resourceInfo.getRefObject();
                    // The neighbour is fetched before the current resource is unlinked from the
                    // list.
                    resourceInfo = (ResourceInfo)mResourceInfo.get(seekMRUAvailableResource(nextResource));
                    prepareForGCRemove(gcRemove, nextResource);
                }

                // -----------------------------------------------------------------------
                // Step 2.  Remove the least recently used available resources above the
                //          max available size
                resourceInfo = (ResourceInfo)mResourceInfo.get(seekLRUAvailableResource(null));
                // Example: with a maximum of 10 and 12 available resources, the 2 least recently
                // used ones are taken.
                while (resourceInfo != null && (getAvailableResourceCount() > maxAvailableSize)) {
                    nextResource = resourceInfo.getRefObject();
                    resourceInfo = (ResourceInfo)mResourceInfo.get(seekMRUAvailableResource(nextResource));
                    prepareForGCRemove(gcRemove, nextResource);
                }

                // -----------------------------------------------------------------------
                // Step 3.  Remove the available resources whose time to live has expired
                resourceInfo = (ResourceInfo)mResourceInfo.get(seekLRUAvailableResource(null));
                // The whole remaining available list is scanned; the flag is reset for each
                // resource.
                while (resourceInfo != null) {
                    if (resourceInfo.mCreationTimeMillis < timeToLiveCutoffMillis) {
                        formerResourceCreatedLongAgo = true;
                    }
                    nextResource = resourceInfo.getRefObject();
                    resourceInfo = (ResourceInfo)mResourceInfo.get(seekMRUAvailableResource(nextResource));
                    if (formerResourceCreatedLongAgo) {
                        prepareForGCRemove(gcRemove, nextResource);
                    }
                    formerResourceCreatedLongAgo = false;
                }
            }
        } // synchronized (mLock)

        int todoSize = gcRemove.size();

        for (int i = 0; i < todoSize; i++) {
            // Each resource goes through state 8, which lowers the count and then finalizes it or
            // defers its removal.
            setState(gcRemove.get(i), (byte)8, null);
        }

        // Step 4.  Remove the resources that could not be removed earlier because
        //          they were still referenced
        processRemoveList();
    }

    protected void prepareForGCRemove(ArrayList todoList, Object resource) {
        // set the resource to an in-use state so that it is no longer handed out
        // before it is destroyed
        setState(resource, (byte)4, null);
        todoList.add(resource);
    }

    private void addPoolListener(ResourcePoolListener newListener) {
        mPoolListeners.add(newListener);
    }

    private boolean removePoolListener(ResourcePoolListener oldListener) {
        return mPoolListeners.remove(oldListener);
    }

    /**
     * A missing class is rethrown as the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
