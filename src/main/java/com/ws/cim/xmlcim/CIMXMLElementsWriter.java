/*
 * Writes CIM instances and instance paths as CIM-XML elements to a StAX writer. Each method opens
 * and closes its own element, so the caller must already have the enclosing element open.
 */
package com.ws.cim.xmlcim;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CIMXMLElementsWriter
{
    /**
     * Each property becomes a PROPERTY element whose TYPE is the data type's text. A null value
     * leaves out the VALUE child and does not write an empty one.
     */
    public static void writeInstance( XMLStreamWriter writer, CIMInstance instance ) throws XMLStreamException
    {
        writer.writeStartElement( "INSTANCE" );
        writer.writeAttribute( "CLASSNAME", instance.getClassName() );
        for ( CIMProperty<?> property : instance.getProperties() )
        {
            writer.writeStartElement( "PROPERTY" );
            writer.writeAttribute( "NAME", property.getName() );
            writer.writeAttribute( "TYPE", property.getDataType().toString() );
            if ( null != property.getValue() )
            {
                writer.writeStartElement( "VALUE" );
                writer.writeCharacters( property.getValue().toString() );
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    public static void writeInstanceName( XMLStreamWriter writer, CIMObjectPath path ) throws XMLStreamException
    {
        writer.writeStartElement( "INSTANCENAME" );
        writer.writeAttribute( "CLASSNAME", path.getObjectName() );
        for ( CIMProperty<?> key : path.getKeys() )
        {
            String type = key.getDataType().toString();
            writer.writeStartElement( "KEYBINDING" );
            writer.writeAttribute( "NAME", key.getName() );
            writer.writeStartElement( "KEYVALUE" );
            // The key's type text decides VALUETYPE. For example, "boolean" stays "boolean",
            // "uint16" or "real64" matches the pattern and becomes "numeric", and any other type,
            // such as "string", becomes "string".
            writer.writeAttribute( "VALUETYPE",
                    type.equals( "boolean" ) ? type : type.matches( "u?int\\d+|real\\d+" ) ? "numeric" : "string" );
            writer.writeCharacters( String.valueOf( key.getValue() ) );
            writer.writeEndElement();
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}
