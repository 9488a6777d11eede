/*
 * Runs CIMXMLProtocolService end to end over real sockets, for a WBEMServer whose only user is
 * admin with password secret. Each test takes a free local port and tearDown removes the listener
 * on it. The tests check CIM-XML answers and error codes, HTTP-level rejections, HTTPS with a
 * generated self-signed key store, and export of an indication to a local listener.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.WBEMServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.wbem.WBEMException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CIMXMLProtocolServiceTest
{
    /**
     * Given as "user:password" and encoded into a Basic header by send.
     */
    private static final String ADMIN = "admin:secret";
    /**
     * Lists CIM_Disk instances in root/cimv2.
     */
    private static final String ENUMERATE = request( "EnumerateInstances",
            "<IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"CIM_Disk\"/></IPARAMVALUE>" );

    private CIMXMLProtocolService mService;
    private int mPort;

    @Before
    public void setUp() throws Exception
    {
        mService = new CIMXMLProtocolService();
        mService.initialize( new WBEMServer( "admin", "secret" ) );
        // The OS picks a port by briefly binding port 0. The port is free again once freePort
        // returns.
        mPort = freePort();
    }

    @After
    public void tearDown()
    {
        // Runs even when a test already deleted and reopened the port.
        mService.deleteListeningPort( mPort );
    }

    @Test
    public void answersOperations() throws Exception
    {
        mService.createListeningPort( mPort, "localhost", null );
        // Opening a port that is already open fails with WBEMException.
        assertThrows( WBEMException.class, () -> mService.createListeningPort( mPort, "localhost", null ) );
        // The created path comes back with its Name key as a string KEYVALUE, since the key's type
        // text is "string".
        assertTrue( post( create( "CIM_Disk", "d1", "Size", "10" ), ADMIN ).contains( "VALUETYPE=\"string\">d1<" ) );
        post( create( "CIM_Disk", "d2", "Size", "20" ), ADMIN );
        String listed = post( ENUMERATE, ADMIN );
        assertTrue( listed.contains( "<VALUE>10</VALUE>" ) && listed.contains( "<VALUE>20</VALUE>" ) );

        // Class names compare without case, so this collides with the first d1 and gets CODE 11,
        // already exists.
        assertTrue( post( create( "cim_disk", "d1", "Size", "30" ), ADMIN ).contains( "CODE=\"11\"" ) );
        // A wrong password still gets HTTP 200, with CODE 2 for access denied in the body.
        assertTrue( post( ENUMERATE, "admin:wrong" ).contains( "CODE=\"2\"" ) );
        assertTrue( post( request( "DeleteInstance", "" ), ADMIN ).contains( "CODE=\"7\"" ) );
        // With no credentials at all the request is rejected at HTTP level with 401.
        assertEquals( "401", post( ENUMERATE, null ) );
        // open() alone sends a GET, which is answered with 405.
        assertEquals( 405, open( "http" ).getResponseCode() );

        // The same port can be opened again after it was deleted.
        mService.deleteListeningPort( mPort );
        mService.createListeningPort( mPort, "localhost", null );
    }

    @Test
    public void servesHttps() throws Exception
    {
        // A fresh self-signed RSA key pair for CN=localhost, stored as JKS with password changeit.
        String store = Files.createTempDirectory( "tls" ).resolve( "server.jks" ).toString();
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", store, "-storepass", "changeit",
                "-keypass", "changeit", "-storetype", "JKS" ).inheritIO().start();
        assertEquals( 0, keytool.waitFor() );
        // No trust store, no cipher limit and no client certificate required.
        mService.createListeningPort( mPort, "localhost", new TLSInfo( store, "changeit", null, null, false ) );
        HttpsURLConnection connection = (HttpsURLConnection) open( "https" );
        // The server's own key store serves as the client's trust store, so the self-signed
        // certificate is accepted.
        connection.setSSLSocketFactory( TLSInfo.createSSLContext( null, null, store ).getSocketFactory() );
        assertTrue( send( connection, ENUMERATE, ADMIN ).contains( "<IRETURNVALUE>" ) );

        int other = freePort();
        // Opening a port with an unknown cipher does not throw, but afterwards nothing accepts
        // connections on that port.
        mService.createListeningPort( other, "localhost",
                new TLSInfo( store, "changeit", null, new String[] { "TLS_NO_SUCH_CIPHER" }, false ) );
        assertThrows( ConnectException.class, () -> new Socket( "localhost", other ) );
    }

    @Test
    public void deliversIndications() throws Exception
    {
        List<String> received = new CopyOnWriteArrayList<String>();
        // Bound to port 0 on localhost. It records, per request, the CIMExport, CIMExportMethod
        // and Authorization header values followed by the body text.
        HttpServer listener = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        listener.createContext( "/", exchange ->
        {
            com.sun.net.httpserver.Headers headers = exchange.getRequestHeaders();
            received.add( headers.getFirst( "CIMExport" ) + headers.getFirst( "CIMExportMethod" )
                    + headers.getFirst( "Authorization" ) + new String( exchange.getRequestBody().readAllBytes() ) );
            // Status 200 with length -1 means a response with no body.
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        listener.start();
        mService.createListeningPort( mPort, "localhost", null );
        String destination = "localhost:" + listener.getAddress().getPort();
        // Creating a listener destination instance starts a handler pointing at the local
        // listener's host and port.
        post( create( "CIM_ListenerDestinationCIMXML", "l1", "Destination", destination ), ADMIN );
        post( create( "CIM_Disk", "d1", "Size", "10" ), ADMIN );
        // The assertions below rely on the export having finished before the create response
        // returned.
        listener.stop( 0 );

        // Exactly one export: creating the listener destination itself triggers none, and the disk
        // creation triggers one.
        assertEquals( 1, received.size() );
        // The concatenated values begin with the two export headers, followed by a fixed Basic
        // Authorization value.
        assertTrue( received.get( 0 ).startsWith( "MethodRequestExportIndicationBasic Z3Vlc3Q6Z3Vlc3Q=" ) );
        // The body carries a CIM_InstCreation instance whose SourceInstanceModelPath is the
        // created disk's path text.
        assertTrue( received.get( 0 ).contains( "<INSTANCE CLASSNAME=\"CIM_InstCreation\"><PROPERTY "
                + "NAME=\"SourceInstanceModelPath\" TYPE=\"string\"><VALUE>root/cimv2:CIM_Disk.Name=\"d1\"</VALUE>" ) );
        // nothing listens there now
        assertTrue( post( create( "CIM_Disk", "d2", "Size", "20" ), ADMIN ).contains( "<INSTANCENAME" ) );
    }

    /**
     * Every request uses message ID 7 and namespace root/cimv2.
     */
    private static String request( String method, String params )
    {
        return "<?xml version=\"1.0\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"7\" "
                + "PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"" + method + "\"><LOCALNAMESPACEPATH>"
                + "<NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"cimv2\"/></LOCALNAMESPACEPATH>" + params
                + "</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
    }

    /**
     * The instance gets a Name property marked as a key by a Key qualifier of TRUE, plus one more
     * string property.
     */
    private static String create( String className, String name, String property, String value )
    {
        return request( "CreateInstance", "<IPARAMVALUE NAME=\"NewInstance\"><INSTANCE CLASSNAME=\"" + className
                + "\"><PROPERTY NAME=\"Name\" TYPE=\"string\"><QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>TRUE"
                + "</VALUE></QUALIFIER><VALUE>" + name + "</VALUE></PROPERTY><PROPERTY NAME=\"" + property
                + "\" TYPE=\"string\"><VALUE>" + value + "</VALUE></PROPERTY></INSTANCE></IPARAMVALUE>" );
    }

    private HttpURLConnection open( String scheme ) throws IOException
    {
        // All requests go to the /cimom path on the test port.
        return (HttpURLConnection) new URL( scheme + "://localhost:" + mPort + "/cimom" ).openConnection();
    }

    private String post( String body, String credentials ) throws IOException
    {
        return send( open( "http" ), body, credentials );
    }

    /* The response body, or the status when it is not 200 */
    private static String send( HttpURLConnection connection, String body, String credentials ) throws IOException
    {
        // POST with output enabled, so the body can be written.
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        if ( null != credentials )
        {
            // The credentials are encoded with the platform's default charset.
            connection.setRequestProperty( "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes() ) );
        }
        connection.getOutputStream().write( body.getBytes() );
        int status = connection.getResponseCode();
        // Returns the body text for status 200, otherwise the status number as text. For example,
        // "401" is returned when no credentials are given.
        return 200 == status ? new String( connection.getInputStream().readAllBytes() ) : Integer.toString( status );
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the OS choose. The socket closes on return, freeing the port.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
    }
}
