/*
 * Keeps CIM instances in memory, keyed by a case-insensitive form of their object path. Both
 * operations check the caller against the one user given at construction before doing anything.
 * Creating an instance of the CIM-XML listener destination class starts an indication handler for
 * it. Creating an instance of any other class sends a CIM_InstCreation indication to every handler
 * started so far. main wires the server to the CIM-XML protocol adapter and opens one port.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.server.adapters.coma.cimxml.CIMXMLProtocolService;
import com.ws.wbem.server.adapters.ih.cimxml.CIMXMLIndicationHandler;
import com.ws.wbem.server.adapters.ih.common.IndicationHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

/**
 * The server's core in its plainest form, a stand-in for a full CIM object manager: it holds instances in
 * memory, has no class definitions, and lets in the one user given at its start.
 */
public class WBEMServer implements ProviderHandle
{
    private static final Logger mLogger = Logger.getLogger( "com.ws.wbem.jserver" );

    /**
     * When main finds no jserver.user or jserver.password property these are null, and
     * authenticate then rejects every request.
     */
    private final String mUser;
    private final String mPassword;
    /**
     * Insertion order is kept, so enumeration lists instances in creation order. All access is
     * synchronized on this map.
     */
    private final Map<String, CIMInstance> mInstances = new LinkedHashMap<String, CIMInstance>();
    /**
     * A copy-on-write list lets deliveries iterate without a lock while other creations add
     * handlers.
     */
    private final List<IndicationHandler> mHandlers = new CopyOnWriteArrayList<IndicationHandler>();

    public WBEMServer( String user, String password )
    {
        mUser = user;
        mPassword = password;
    }

    public CIMObjectPath createInstance( WBEMServerAuthentication auth, CIMInstance instance ) throws WBEMException
    {
        authenticate( auth );
        CIMObjectPath path = instance.getObjectPath();
        synchronized ( mInstances )
        {
            // putIfAbsent returns the earlier instance on a collision. Because key() lowercases
            // names, "cim_disk" with Name d1 collides with an existing "CIM_Disk" with Name d1.
            if ( null != mInstances.putIfAbsent( key( path ), instance ) )
            {
                throw new WBEMException( WBEMException.CIM_ERR_ALREADY_EXISTS, path + " already exists" );
            }
        }
        // This handler is created on every call only to read its class name. It is kept only when
        // the new instance is a listener destination.
        CIMXMLIndicationHandler handler = new CIMXMLIndicationHandler();
        if ( handler.getClassName().equalsIgnoreCase( instance.getClassName() ) )
        {
            handler.initialize( this );
            handler.start( instance );
            mHandlers.add( handler );
        }
        else
        {
            // The indication has one string property holding the created path's text. It lives in
            // the same namespace and has no keys.
            CIMProperty<?>[] source =
            { new CIMProperty<String>( "SourceInstanceModelPath", CIMDataType.STRING_T, path.toString(), false ) };
            CIMInstance indication = new CIMInstance(
                    new CIMObjectPath( "CIM_InstCreation", path.getNamespace(), new CIMProperty<?>[0] ), source );
            // Delivery runs synchronously in the caller's thread before the path is returned, and
            // each handler's status is ignored.
            for ( IndicationHandler each : mHandlers )
            {
                each.deliver( indication );
            }
        }
        return path;
    }

    public List<CIMInstance> enumerateInstances( WBEMServerAuthentication auth, CIMObjectPath path )
            throws WBEMException
    {
        authenticate( auth );
        synchronized ( mInstances )
        {
            // Matches namespace and class name without regard to case and ignores any keys in the
            // path. The list is built under the lock, so the caller gets a snapshot.
            return mInstances.values().stream()
                    .filter( each -> each.getObjectPath().getNamespace().equalsIgnoreCase( path.getNamespace() )
                            && each.getClassName().equalsIgnoreCase( path.getObjectName() ) )
                    .collect( Collectors.toList() );
        }
    }

    /* Namespace, class and keys, names in any case and keys in any order */
    private static String key( CIMObjectPath path )
    {
        // The TreeMap sorts the lowercased key names, so key order does not matter. For example,
        // root/cimv2, CIM_Disk and Name=d1 give "root/cimv2:cim_disk{name=d1}". Key values keep
        // their case.
        Map<String, Object> keys = new TreeMap<String, Object>();
        for ( CIMProperty<?> key : path.getKeys() )
        {
            keys.put( key.getName().toLowerCase(), key.getValue() );
        }
        return ( path.getNamespace() + ":" + path.getObjectName() ).toLowerCase() + keys;
    }

    private void authenticate( WBEMServerAuthentication auth ) throws WBEMException
    {
        // Every user principal is tried with every password credential. The first pair whose name
        // and password both match exactly, with case, lets the call through.
        Subject subject = auth.getSubject();
        for ( UserPrincipal user : subject.getPrincipals( UserPrincipal.class ) )
        {
            for ( PasswordCredential password : subject.getPrivateCredentials( PasswordCredential.class ) )
            {
                if ( user.getName().equals( mUser ) && new String( password.getUserPassword() ).equals( mPassword ) )
                {
                    return;
                }
            }
        }
        // Only the client's host is logged, never the credentials tried.
        mLogger.warning( "Access denied to a client at " + auth.mClientHost );
        throw new WBEMException( WBEMException.CIM_ERR_ACCESS_DENIED, "Access denied" );
    }

    /* Arguments: [port [host]]; the user and password come from -Djserver.user and -Djserver.password */
    public static void main( String[] args ) throws Exception
    {
        // Port defaults to 5988. With no host argument the adapter gets null.
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 5988;
        String host = args.length > 1 ? args[1] : null;
        WBEMServer server = new WBEMServer( System.getProperty( "jserver.user" ),
                System.getProperty( "jserver.password" ) );
        ClientProtocolAdapter adapter = new CIMXMLProtocolService();
        adapter.initialize( server );
        // When the javax.net.ssl.keyStore property is set, the port is opened with TLS. Otherwise
        // it is plain HTTP.
        adapter.createListeningPort( port, host, JServerSettings.getTLSInfo() );
    }
}
