/*
 * Delivers CIM indications to CIM-XML listeners over HTTP. getDestinationObject turns a listener's
 * Destination string into a URL. deliverIndication posts an ExportIndication request, built by
 * writeIndicationToStream, through an IndicationHTTPClient. That client uses a fixed guest Subject
 * and the TLS settings held in mTLSInfo. Failures are logged and reported as UNSUCCESSFUL, not
 * thrown, and the client's connection is released in every case. initialize clears mTLSInfo, and
 * start sets mStarted before calling refreshTLSInfo.
 */
package com.ws.wbem.server.adapters.ih.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsWriter;
import com.ws.wbem.client.adapter.common.HTTPClient;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.server.adapters.ih.common.IndicationHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CIMXMLIndicationHandler extends IndicationHandler
{

    private static final String GUEST         = "guest";
    private static final String defaultScheme = "http";
    /**
     * One Subject, filled once in the constructor with the guest principal and password, is reused
     * for every delivery.
     */
    private final Subject       mSubject      = new Subject();

    public CIMXMLIndicationHandler()
    {
        mSubject.getPrincipals().add( new UserPrincipal( GUEST ) );
        mSubject.getPrivateCredentials().add( new PasswordCredential( GUEST.toCharArray() ) );
    }

    protected DeliveryStatus deliverIndication( Object destination, CIMInstance indication )
    {
        DeliveryStatus result = DeliveryStatus.UNSUCCESSFUL;
        IndicationHTTPClient client = null;
        // The destination is expected to be the URL made by getDestinationObject. A failed cast,
        // like any other Throwable, is caught below and logged.
        URL url = (URL) destination;
        try
        {
            client = new IndicationHTTPClient( url, mSubject, mTLSInfo );
            client.connect( "application/xml", null );
            // These two headers tell the listener that the body is an ExportIndication method
            // request.
            client.addHeader( "CIMExport", "MethodRequest" );
            client.addHeader( "CIMExportMethod", "ExportIndication" );

            writeIndicationToStream( client.getOutputStream(), indication );

            // Fetching the input stream completes the request and waits for the response. The
            // result becomes SUCCESSFUL only if this call returns without throwing.
            client.getInputStream();

            result = DeliveryStatus.SUCCESSFUL;
        }
        catch ( ConnectException e )
        {
            Object[] parms =
            {
              url, e, indication
            };
            mLogger.log( Level.WARNING, "Caught ConnectException trying to deliver indication to {0}: {1}.\n"
                    + "Attempted Indication was: {2}", parms );
        }
        catch ( IOException e )
        {
            Object[] parms =
            {
              url, e, indication
            };
            mLogger.log( Level.WARNING, "Caught IOException trying to deliver indication to {0}: {1}.\n"
                    + "Attempted Indication was: {2}", parms );
        }
        catch ( Throwable e )
        {
            Object[] parms =
            {
              url, e, indication
            };
            mLogger.log( Level.WARNING, "Caught Exception trying to deliver indication to {0}: {1}.\n"
                    + "Attempted Indication was: {2}", parms );
        }
        finally
        {
            // The client is null when its constructor threw, leaving no connection to release.
            if ( null != client )
            {
                client.connectionDone();
            }
        }

        return result;
    }

    public String getClassName()
    {
        return "CIM_ListenerDestinationCIMXML";
    }

    protected Object getDestinationObject( String destination )
    {
        URL destinationUrl = null;
        try
        {
            destinationUrl = new URL( destination );
        }
        catch ( MalformedURLException e )
        {
            String newDestination;
            if ( destination.startsWith( "//" ) )
            {
                newDestination = defaultScheme + ":" + destination;
            }
            else
            {
                newDestination = defaultScheme + "://" + destination;
            }
            try
            {
                destinationUrl = new URL( newDestination );
            }
            catch ( MalformedURLException e1 )
            {
                String errMsg = "Cannot deliver event because " + "\"Destination\" value of the listener instance" + " is invalid: " + newDestination;
                mLogger.log( Level.SEVERE, errMsg );
            }
        }

        return destinationUrl;
    }

    public void initialize( ProviderHandle handle )
    {
        super.initialize( handle );
        // The TLS settings are cleared here; start calls refreshTLSInfo after setting mStarted.
        mTLSInfo = null;
    }

    public void start( CIMInstance instance )
    {
        super.start( instance );

        mStarted = true;

        refreshTLSInfo();
    }

    /**
     * Writes the envelope CIM > MESSAGE > SIMPLEEXPREQ > EXPMETHODCALL ExportIndication >
     * EXPPARAMVALUE NewIndication, with the instance inside it. Each call gets a fresh random UUID
     * as the message ID.
     */
    @SuppressWarnings( "resource" )
    private void writeIndicationToStream( OutputStream stream, CIMInstance indication ) throws XMLStreamException
    {
        XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
        XMLStreamWriter xmlWriter = xmlof.createXMLStreamWriter( stream );
        xmlWriter.writeStartDocument();
        xmlWriter.writeStartElement( "CIM" );
        xmlWriter.writeAttribute( "CIMVERSION", "2.0" );
        xmlWriter.writeAttribute( "DTDVERSION", "2.0" );
        xmlWriter.writeStartElement( "MESSAGE" );
        xmlWriter.writeAttribute( "ID", UUID.randomUUID().toString() );
        xmlWriter.writeAttribute( "PROTOCOLVERSION", "1.0" );
        xmlWriter.writeStartElement( "SIMPLEEXPREQ" );
        xmlWriter.writeStartElement( "EXPMETHODCALL" );
        xmlWriter.writeAttribute( "NAME", "ExportIndication" );
        xmlWriter.writeStartElement( "EXPPARAMVALUE" );
        xmlWriter.writeAttribute( "NAME", "NewIndication" );
        CIMXMLElementsWriter.writeInstance( xmlWriter, indication );
        xmlWriter.writeEndElement(); // EXPPARAMVALUE
        xmlWriter.writeEndElement(); // EXPMETHODCALL
        xmlWriter.writeEndElement(); // SIMPLEEXPREQ
        xmlWriter.writeEndElement(); // MESSAGE
        xmlWriter.writeEndElement(); // CIM
        xmlWriter.writeEndDocument();
        // The flush pushes all buffered XML into the HTTP stream before the caller reads the
        // response. Closing an XMLStreamWriter does not close the underlying stream, so the
        // connection stays usable.
        xmlWriter.flush();
        xmlWriter.close();
    }

    /**
     * Returns an empty protocol path and "0" for both default ports, so the path and port written
     * in each destination URL are the ones used.
     */
    class IndicationHTTPClient extends HTTPClient
    {
        protected String getProtocolPath()
        {
            return "";
        }

        protected String getDefaultHTTPPort()
        {
            return Integer.toString( 0 );
        }

        protected String getDefaultHTTPSPort()
        {
            return Integer.toString( 0 );
        }

        public IndicationHTTPClient( URL url, TLSInfo tlsInfo ) throws WBEMException
        {
            this( url, null, null );
        }

        public IndicationHTTPClient( URL url, Subject subject, TLSInfo tlsInfo ) throws WBEMException
        {
            // The keystore, truststore and ciphers are passed only when TLS info is present and
            // requires authentication. Otherwise all four are null.
            if ( null != tlsInfo && tlsInfo.isAuthRequired() )
            {
                initializeClient( url, subject, tlsInfo.getKeystoreFile(), tlsInfo.getKeystorePassword(), tlsInfo.getTruststoreFile(), tlsInfo.getCiphers() );
            }
            else
            {
                initializeClient( url, subject, null, null, null, null );
            }
        }

    }
}
