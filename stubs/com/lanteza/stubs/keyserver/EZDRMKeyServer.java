// Stand-in for the EZDRM key service that ModuleDRMEZDRM (part 002) calls through EZDRMUtils:
// a key request is an XML document POSTed to the service URL (the module's service URL setting,
// pointed at getUrl()); the answer is XML with the key id (the one the request names, else a new one), the content key, its checksum and the
// license URL. Any other request (the module's ping) is answered 200.
package com.lanteza.stubs.keyserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

public class EZDRMKeyServer extends KeyServerStandIn
{
	protected void handle(HttpExchange exchange, byte[] body) throws Exception
	{
		if (body.length == 0)
		{
			reply(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		String xml = playReadyKeyXml(new String(body, StandardCharsets.UTF_8));
		reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		EZDRMKeyServer server = new EZDRMKeyServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getUrl());
	}
}
