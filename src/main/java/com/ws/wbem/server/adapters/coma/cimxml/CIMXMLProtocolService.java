package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.wbem.client.adapter.common.HTTPServer;
import com.ws.wbem.jserver.ClientProtocolAdapter;
import com.ws.wbem.server.adapters.coma.common.BasicHTTPAuthenticator;
import com.ws.wbem.server.adapters.coma.common.ProtocolServiceHTTP;

/**
 * Implementation of the CIM XML protocol adapter.
 */
public class CIMXMLProtocolService extends ProtocolServiceHTTP implements ClientProtocolAdapter
{
    /**
     * Constructor
     *
     * @throws Exception
     */
    public CIMXMLProtocolService() throws Exception
    {
        // This name and the one returned by getProtocolName are kept identical.
        super("CIM-XML");
    }

    /**
     * @see com.ws.wbem.jserver.ClientProtocolAdapter#getProtocolName
     */
    @Override
    public String getProtocolName()
    {
        return "CIM-XML";
    }

    /* (non-Javadoc)
     * @see com.ws.wbem.server.adapters.coma.common.ProtocolServiceHTTP#setRequestHandler(com.ws.wbem.client.adapter.common.HTTPServer)
     */
    @Override
    public void setRequestHandler(HTTPServer server)
    {
        // Use basic as our HTTP Authentication mechanism.
        server.setURLHandler("/", new CIMXMLHandler(mServer), new BasicHTTPAuthenticator("CIM-XML"));
    }

    /**
     * Nothing is released here; the handler objects are created per call to setRequestHandler and
     * hold no resources of their own.
     */
    public void shutdown()
    {
        // Nothing to do.
    }
}
