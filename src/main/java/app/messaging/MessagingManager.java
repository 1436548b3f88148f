/*
 * Process-wide holder of one MessagingController. The controller is created on the first init or
 * initWithKeys and reused by both.
 */
package app.messaging;

import android.content.Context;

import com.evdedex.infra.callbacks.InitListener;

public class MessagingManager
{
    protected static MessagingManager instance;
    protected MessagingController sdkImpl;

    protected MessagingManager()
    {}

    public static MessagingManager getInstance()
    {
        if (instance == null)
        {
            synchronized (MessagingManager.class)
            {
                // The second check inside the class lock stops a thread that waited on the lock
                // from replacing an instance another thread has just made.
                if (instance == null)
                {
                    instance = new MessagingManager();
                }
            }
        }
        return instance;
    }

    private void createSdkIfNull()
    {
        if (sdkImpl == null)
            sdkImpl = new MessagingController();
    }

    /**
     * Returns null until init or initWithKeys has run. isActive needs the same, since it calls
     * sdkImpl directly.
     */
    public MessagingController getSdk()
    {
        return sdkImpl;
    }

    public synchronized void init(Context applicationContext, ConsumerRequest params, InitListener callback)
    {
        this.createSdkIfNull();
        this.sdkImpl.initializeSdk(applicationContext, params, callback);
    }

    public synchronized void initWithKeys(Context applicationContext, String appId, String appSig)
    {
        this.createSdkIfNull();
        this.sdkImpl.setUserCredentials(applicationContext, appId, appSig);
    }

    public boolean isActive()
    {
        return this.sdkImpl.isSdkReady();
    }
}
