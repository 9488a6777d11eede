/*
 * Base for handlers that send indications to the destination named by a listener destination
 * instance. Call initialize with the provider handle, then start with the instance; start turns
 * its Destination property into a subclass-specific object. deliver forwards an indication only
 * once mStarted is true and a destination was resolved, otherwise it reports UNSUCCESSFUL.
 */
package com.ws.wbem.server.adapters.ih.common;

import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.JServerSettings;

import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.wbem.provider.ProviderHandle;

/**
 * Delivers indications to the destination that a listener destination instance names.
 */
public abstract class IndicationHandler
{
    public enum DeliveryStatus
    {
        SUCCESSFUL, UNSUCCESSFUL
    }

    /**
     * One static logger, named after this class's package, shared by all handlers.
     */
    protected static Logger mLogger = Logger.getLogger( IndicationHandler.class.getPackage().getName() );

    protected TLSInfo mTLSInfo;

    /**
     * Not set in this class. Until a subclass sets it, every delivery is UNSUCCESSFUL.
     */
    protected boolean mStarted;

    protected ProviderHandle mHandle;

    private Object mDestination;

    /* The class of the listener destinations this handler serves */
    public abstract String getClassName();

    protected abstract Object getDestinationObject( String destination );

    protected abstract DeliveryStatus deliverIndication( Object destination, CIMInstance indication );

    public void initialize( ProviderHandle handle )
    {
        mHandle = handle;
    }

    public void start( CIMInstance instance )
    {
        // With no Destination property the destination stays null and deliveries fail.
        Object destination = instance.getPropertyValue( "Destination" );
        mDestination = null == destination ? null : getDestinationObject( destination.toString() );
    }

    /**
     * Reads the system properties again. The result is null when no key store property is set.
     */
    protected void refreshTLSInfo()
    {
        mTLSInfo = JServerSettings.getTLSInfo();
    }

    public DeliveryStatus deliver( CIMInstance indication )
    {
        if ( !mStarted || null == mDestination )
        {
            return DeliveryStatus.UNSUCCESSFUL;
        }
        return deliverIndication( mDestination, indication );
    }
}
