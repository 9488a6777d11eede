/*
 * Reads one CIM-XML simple request as a StAX event stream and gathers the message ID, method,
 * namespace, class name and properties into flat local state. It then builds an object path from
 * the key properties and calls the WBEMServer. The whole response document is written to a memory
 * buffer first, so its length is known before the 200 status is sent. A WBEMException from the
 * server becomes an ERROR element inside the response, and the HTTP status stays 200.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsWriter;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads a CIM-XML simple request, runs it on the server and answers it.
 */
public class CIMXMLRequestStreamParser
{
    private final WBEMServer mServer;

    public CIMXMLRequestStreamParser( WBEMServer server )
    {
        mServer = server;
    }

    /**
     * Nesting is not tracked, so a later element of the same kind overrides an earlier one. For
     * example, an INSTANCE's CLASSNAME replaces one from a CLASSNAME element.
     */
    public void parseSimpleRequest( HttpConnection connection, WBEMServerAuthentication auth ) throws Exception
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing joins adjacent text and CDATA, so getElementText returns a value's whole text
        // at once.
        factory.setProperty( XMLInputFactory.IS_COALESCING, Boolean.TRUE );
        XMLStreamReader reader = factory.createXMLStreamReader( connection.getRequestBody() );
        String id = null, method = null, className = null;
        String propName = null, propType = null, value = null, qualifier = null;
        boolean key = false;
        StringBuilder namespace = new StringBuilder();
        List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
        while ( reader.hasNext() )
        {
            int event = reader.next();
            // Closing a qualifier clears it, so the property's own VALUE that follows is taken as
            // the property value.
            if ( XMLStreamConstants.END_ELEMENT == event && "QUALIFIER".equals( reader.getLocalName() ) )
            {
                qualifier = null;
            }
            else if ( XMLStreamConstants.END_ELEMENT == event && "PROPERTY".equals( reader.getLocalName() ) )
            {
                // The property is added only at its end tag, with whatever name, type text, value
                // and key flag were gathered since its start tag.
                properties.add( new CIMProperty<String>( propName, new CIMDataType( propType ), value, key ) );
            }
            // Only start elements reach the switch below. The end tags handled above just close
            // off state.
            if ( XMLStreamConstants.START_ELEMENT != event )
            {
                continue;
            }
            // Read once here because several element kinds use their NAME attribute.
            String name = reader.getAttributeValue( null, "NAME" );
            switch ( reader.getLocalName() )
            {
                case "MESSAGE":
                    id = reader.getAttributeValue( null, "ID" );
                    break;
                case "IMETHODCALL":
                    method = name;
                    break;
                // Nested NAMESPACE elements are joined with "/". For example, root then cimv2
                // gives "root/cimv2".
                case "NAMESPACE":
                    namespace.append( namespace.length() == 0 ? "" : "/" ).append( name );
                    break;
                case "CLASSNAME":
                    className = name;
                    break;
                case "INSTANCE":
                    className = reader.getAttributeValue( null, "CLASSNAME" );
                    break;
                case "PROPERTY":
                    propName = name;
                    propType = reader.getAttributeValue( null, "TYPE" );
                    // Reset for each property, so a property without a VALUE gets a null value and
                    // is not a key.
                    value = null;
                    key = false;
                    break;
                case "QUALIFIER":
                    qualifier = name;
                    break;
                case "VALUE":
                    // getElementText consumes up to VALUE's end tag, so that end event never
                    // reaches the loop.
                    String text = reader.getElementText();
                    if ( null == qualifier )
                    {
                        value = text;
                    }
                    else if ( "Key".equalsIgnoreCase( qualifier ) )
                    {
                        // Only a Key qualifier matters, and "TRUE" in any case marks the property
                        // as a key. Values of other qualifiers are read and dropped.
                        key = "TRUE".equalsIgnoreCase( text );
                    }
                    break;
            }
        }

        // Only key properties go into the path, and they decide its identity in the server's
        // store.
        CIMObjectPath path = new CIMObjectPath( className, namespace.toString(),
                properties.stream().filter( CIMProperty::isKey ).toArray( CIMProperty<?>[]::new ) );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Buffered in memory so that body.size() can be given as the exact length below.
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( body, "UTF-8" );
        writer.writeStartDocument( "UTF-8", "1.0" );
        writer.writeStartElement( "CIM" );
        writer.writeAttribute( "CIMVERSION", "2.0" );
        writer.writeAttribute( "DTDVERSION", "2.0" );
        writer.writeStartElement( "MESSAGE" );
        writer.writeAttribute( "ID", id );
        writer.writeAttribute( "PROTOCOLVERSION", "1.0" );
        writer.writeStartElement( "SIMPLERSP" );
        writer.writeStartElement( "IMETHODRESPONSE" );
        writer.writeAttribute( "NAME", method );
        // Only WBEMException is turned into an ERROR element. Any other exception propagates
        // before headers are sent, leaving the response unwritten here.
        try
        {
            if ( "CreateInstance".equals( method ) )
            {
                CIMObjectPath created = mServer.createInstance( auth,
                        new CIMInstance( path, properties.toArray( new CIMProperty<?>[0] ) ) );
                // IRETURNVALUE and its parents are not closed explicitly. writeEndDocument closes
                // every open element.
                writer.writeStartElement( "IRETURNVALUE" );
                CIMXMLElementsWriter.writeInstanceName( writer, created );
            }
            else if ( "EnumerateInstances".equals( method ) )
            {
                List<CIMInstance> instances = mServer.enumerateInstances( auth, path );
                writer.writeStartElement( "IRETURNVALUE" );
                for ( CIMInstance instance : instances )
                {
                    writer.writeStartElement( "VALUE.NAMEDINSTANCE" );
                    CIMXMLElementsWriter.writeInstanceName( writer, instance.getObjectPath() );
                    CIMXMLElementsWriter.writeInstance( writer, instance );
                    writer.writeEndElement();
                }
            }
            else
            {
                // Any other method, for example DeleteInstance, is answered with
                // CIM_ERR_NOT_SUPPORTED, which the response shows as CODE="7".
                throw new WBEMException( WBEMException.CIM_ERR_NOT_SUPPORTED, method + " is not supported" );
            }
        }
        catch ( WBEMException e )
        {
            // The ERROR element replaces the return value. CODE is the exception's CIM status
            // number, for example 2 for access denied or 11 for an existing instance.
            writer.writeEmptyElement( "ERROR" );
            writer.writeAttribute( "CODE", Integer.toString( e.getID() ) );
            writer.writeAttribute( "DESCRIPTION", e.getMessage() );
        }
        // Closes every element still open, including IRETURNVALUE or the response wrapper.
        writer.writeEndDocument();
        writer.close();

        connection.getResponseHeaders().addHeader( "Content-Type", "application/xml; charset=\"utf-8\"" );
        connection.getResponseHeaders().addHeader( "CIMOperation", "MethodResponse" );
        // The status is 200 even when the body carries an ERROR element. CIM errors travel in the
        // document, not in the HTTP status.
        connection.sendResponseHeaders( 200, body.size() );
        OutputStream out = connection.getResponseBody();
        out.write( body.toByteArray() );
        // Closing the body stream completes the response to the client.
        out.close();
    }
}
