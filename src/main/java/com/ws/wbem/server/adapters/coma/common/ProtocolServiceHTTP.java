/*
 * Base for protocol adapters served over HTTP. It keeps one running HTTPServer per port in a
 * concurrent map keyed by the port's decimal string. initialize stores the WBEMServer.
 * createListeningPort builds a server, lets the subclass attach its handler through
 * setRequestHandler, starts it and records it. deleteListeningPort removes the server from the map
 * and stops it. A port already recorded is refused with CIM_ERR_FAILED.
 */
package com.ws.wbem.server.adapters.coma.common;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.HTTPServer;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.jserver.WBEMServer;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

public abstract class ProtocolServiceHTTP implements ClientProtocolAdapter
{
    protected static Logger mLogger = Logger.getLogger( "com.ws.wbem.jserver" );

    protected WBEMServer    mServer;

    protected final String  mProtocolName;

    /**
     * The key holds only the port, so a second request for the same port is refused even with a
     * different host.
     */
    private final Map<String, HTTPServer> mServerMap;

    public ProtocolServiceHTTP( String protocolName ) throws Exception
    {
        mProtocolName = protocolName;
        mLogger = Logger.getLogger( "com.ws.wbem.jserver" );
        mServerMap = new ConcurrentHashMap<String, HTTPServer>();
    }

    /**
     * Initializes this class.
     * 
     * @param wbemServer The wbemServer to use
     */
    public void initialize( WBEMServer wbemServer )
    {
        mServer = wbemServer;
    }

    /**
     * Called by startServer on each new server before it starts, so the handler is in place before
     * the first request arrives.
     */
    public abstract void setRequestHandler( HTTPServer httpServer );

    public void createListeningPort( int port, String host, TLSInfo tlsInfo ) throws WBEMException
    {
        Object[] msgparms =
        {
          getProtocolName(), port
        };

        String logmsg = new MessageFormat( "createListeningPort called for {0} {1}" ).format( msgparms );
        mLogger.info( logmsg );

        String portString = String.valueOf( port );

        HTTPServer httpServer = mServerMap.get( portString );

        if ( null != httpServer )
        {
            // This is thrown outside the try block, so it reaches the caller as-is rather than
            // being rewrapped below.
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Cannot start " + port + "TCPProtocolEndpoint"
                    + " because a " + "TCPProtocolEndpoint with those values is already started" );
        }

        // The scheme is used only in the log messages.
        String scheme = null == tlsInfo ? "http" : "https";

        try
        {

            // A null return means the cipher check failed. Nothing is then logged as listening,
            // nothing is stored, and the method returns normally without an exception.
            httpServer = startServer( port, host, tlsInfo );

            if ( null != httpServer )
            {
                Object[] parms = new Object[]
                { mProtocolName, scheme, portString };
                mLogger.log( Level.INFO, "{0} Protocol Endpoint now listening on {1} port {2}", parms );
                mServerMap.put( portString, httpServer );
            }
        }
        catch ( Throwable t )
        {
            // Any Throwable from building or starting the server is logged as SEVERE. It is then
            // rethrown as CIM_ERR_FAILED, with the cause's message included in the text.
            Object[] msgParms =
            {
              mProtocolName, scheme, portString, t.getMessage()
            };
            String formatLogMessage = new MessageFormat(
                    "Caught exception when starting {0} Protocol Endpoint on {1} port {2}:\n{3}" ).format( msgParms );
            mLogger.log( Level.SEVERE, formatLogMessage );
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, formatLogMessage );
        }

    }

    private HTTPServer startServer( int port, String host, TLSInfo tlsInfo ) throws Exception
    {
        if ( null != tlsInfo )
        {
            // A non-null result lists the ciphers that failed validation, and the server is not
            // created.
            String badCiphers = CipherUtilities.validateCiphers( tlsInfo.getCiphers() );
            if ( null != badCiphers )
            {
                mLogger.severe( "Could not start " + mProtocolName + " protocol service because the SettingData "
                        + "instances contains the following invalid ciphers:" + badCiphers );
                return null;
            }
        }

        HTTPServer httpServer = new HTTPServer( tlsInfo );

        setRequestHandler( httpServer );

        httpServer.start( host, port );
        return httpServer;
    }

    /**
     * A port with no recorded server is a no-op. Removing before stopping means a later
     * createListeningPort on the same port is not refused.
     */
    public void deleteListeningPort( int port )
    {
        HTTPServer httpServer = mServerMap.remove( String.valueOf( port ) );
        if ( null != httpServer )
        {
            httpServer.stop();
        }

    }
}
