// Stand-in for Restlet's Simple extension (org.restlet.ext.simple.HttpsServerHelper): HTTPS for a Server
// connector. The key store comes from the connector's parameters keyStorePath, keyStorePassword,
// keyPassword, keyStoreType and sslProtocol; without a key store path the JDK's default SSL context
// (javax.net.ssl.* system properties) is used.
package org.restlet.ext.simple;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.util.Series;

public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}

	public Protocol getProtocol()
	{
		return Protocol.HTTPS;
	}

	protected HttpServer createServer(InetSocketAddress address) throws Exception
	{
		HttpsServer httpsServer = HttpsServer.create(address, 0);
		// Only the key store parameters are read here, unlike Restlet, which also honours
		// needClientAuthentication and wantClientAuthentication, so clients are never asked for
		// certificates.
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSSLContext(server.getContext().getParameters())));
		return httpsServer;
	}

	private static SSLContext createSSLContext(Series parameters) throws Exception
	{
		String keyStorePath = parameters.getFirstValue("keyStorePath");
		if (keyStorePath == null || keyStorePath.isEmpty())
			return SSLContext.getDefault();
		String keyStoreType = parameters.getFirstValue("keyStoreType");
		String keyStorePassword = parameters.getFirstValue("keyStorePassword");
		String keyPassword = parameters.getFirstValue("keyPassword");
		String sslProtocol = parameters.getFirstValue("sslProtocol");
		KeyStore keyStore = KeyStore.getInstance(keyStoreType == null || keyStoreType.isEmpty() ? KeyStore.getDefaultType() : keyStoreType);
		try (InputStream in = new FileInputStream(keyStorePath))
		{
			keyStore.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, (keyPassword != null ? keyPassword : keyStorePassword == null ? "" : keyStorePassword).toCharArray());
		SSLContext context = SSLContext.getInstance(sslProtocol == null || sslProtocol.isEmpty() ? "TLS" : sslProtocol);
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
