// Stand-in for the Verimatrix key server that ModuleDRMVerimatrix (part 002) calls through
// VerimatrixUtils: the module's key server address and port settings point at getUrl(). A GET of the
// server root is the module's ping; a GET of a key path (resource, content id, position) answers the
// 16-byte key of that path as the body (the headers the module also reads have hidden names, which
// the stand-in does not guess); the same path always gets the same random key. Key file create and
// delete requests (any other method) are answered 200.
package com.lanteza.stubs.keyserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VerimatrixKeyServer extends KeyServerStandIn
{
	private final Map<String, byte[][]> keys = new ConcurrentHashMap<String, byte[][]>();

	protected void handle(HttpExchange exchange, byte[] body) throws Exception
	{
		String path = exchange.getRequestURI().toString();
		if (!"GET".equals(exchange.getRequestMethod()) || path.equals("/") || path.isEmpty())
		{
			reply(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		byte[][] key = keys.computeIfAbsent(path, p -> new byte[][] {randomBytes(16)});
		reply(exchange, 200, "application/octet-stream", key[0]);
	}

	public static void main(String[] args) throws Exception
	{
		VerimatrixKeyServer server = new VerimatrixKeyServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getUrl());
	}
}
