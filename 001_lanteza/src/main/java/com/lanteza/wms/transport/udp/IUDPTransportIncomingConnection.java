package com.lanteza.wms.transport.udp;

// a bound receiving address, as IUDPTransportIncoming.bind hands it out and takes it back in unbind
public interface IUDPTransportIncomingConnection
{
}
