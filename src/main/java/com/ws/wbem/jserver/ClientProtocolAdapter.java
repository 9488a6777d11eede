/*
 * Contract for a protocol front end: it is bound to one WBEMServer, then opens and closes
 * listening ports by number, optionally with TLS.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.client.adapter.common.TLSInfo;

import javax.wbem.WBEMException;

public interface ClientProtocolAdapter
{
    String getProtocolName();

    void initialize( WBEMServer server );

    void createListeningPort( int port, String host, TLSInfo tlsInfo ) throws WBEMException;

    void deleteListeningPort( int port );

    void shutdown();
}
