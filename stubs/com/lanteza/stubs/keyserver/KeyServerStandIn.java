// Base of the stand-ins for the outside DRM key servers that the modules of part 002 call
// (BuyDRM, EZDRM, Verimatrix): an HTTP server on this machine's loopback (JDK com.sun.net.httpserver)
// that answers each request with keys it generates for it. The module's key server setting is
// pointed at getUrl().
package com.lanteza.stubs.keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyServerStandIn
{
	protected final SecureRandom random = new SecureRandom();
	private HttpServer server = null;
	private final Map<String, byte[]> contentKeys = new ConcurrentHashMap<String, byte[]>();
	private static final Pattern KEYID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{4}-?[0-9A-Fa-f]{12}");

	/** Starts listening on the loopback address; port 0 takes a free port. Returns the port. */
	public synchronized int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				handle(exchange, readBody(exchange.getRequestBody()));
			}
			catch (Exception e)
			{
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public String getUrl()
	{
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	protected abstract void handle(HttpExchange exchange, byte[] body) throws Exception;

	protected byte[] randomBytes(int len)
	{
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * PlayReady key checksum: the first 8 bytes of the key id encrypted (AES-ECB) with the content key,
	 * the key id in GUID byte order (its first three fields little-endian).
	 */
	protected static byte[] playReadyChecksum(byte[] contentKey, byte[] keyId) throws Exception
	{
		byte[] guid = keyId.clone();
		for (int i = 0; i < 4; i++)
			guid[i] = keyId[3 - i];
		guid[4] = keyId[5];
		guid[5] = keyId[4];
		guid[6] = keyId[7];
		guid[7] = keyId[6];
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
		byte[] checksum = new byte[8];
		System.arraycopy(cipher.doFinal(guid), 0, checksum, 0, 8);
		return checksum;
	}

	/**
	 * A PlayReady content key for the key id named in the request text (32 hex digits, dashes allowed),
	 * or for a new random key id: the same key id always gets the same random content key. Answered
	 * as XML: key id (hex), content key and checksum (base64), license URL.
	 */
	protected String playReadyKeyXml(String request) throws Exception
	{
		Matcher matcher = KEYID_PATTERN.matcher(request);
		byte[] keyId = matcher.find() ? HexFormat.of().parseHex(matcher.group().replace("-", "")) : randomBytes(16);
		byte[] contentKey = contentKeys.computeIfAbsent(hex(keyId), k -> randomBytes(16));
		java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KeyResponse>\n"
			+ "<KeyId>" + hex(keyId) + "</KeyId>\n"
			+ "<ContentKey>" + base64.encodeToString(contentKey) + "</ContentKey>\n"
			+ "<Checksum>" + base64.encodeToString(playReadyChecksum(contentKey, keyId)) + "</Checksum>\n"
			+ "<LicenseURL>" + getUrl() + "/license</LicenseURL>\n"
			+ "</KeyResponse>\n";
	}

	protected static String hex(byte[] bytes)
	{
		StringBuilder str = new StringBuilder();
		for (byte b : bytes)
			str.append(String.format("%02X", b & 0xff));
		return str.toString();
	}

	protected static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readBody(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		return out.toByteArray();
	}
}
