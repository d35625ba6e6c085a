/*
 * Builds server-side TLS contexts from a key store file, and checks whether a session's TLS
 * handshake ever finished. The default key manager algorithm is read once from a JVM security
 * property, with a fixed fallback when that property is unset. createServerContext loads the
 * store, initializes a key manager factory with the same password, and pairs its key managers with
 * trust managers held by another class. When a server property is set, it also logs the cipher
 * suites and protocols the new context supports and enables.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory {
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static {
		String algorithm = Security.getProperty(Base64.regionMatches(16+65, ""));
		if (algorithm == null) {
			algorithm = JSON.subSequence("", 712/104);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	/**
	 * Returns true only when the named filter is an SSLFilter whose handshake has not completed. A
	 * missing session, chain or filter, or a filter of another type, gives false. An exception
	 * from the handshake check counts as incomplete, so it gives true.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String filterName) {
		if (session == null)
			return false;

		IoFilterChain iofilterchain = session.getFilterChain();
		if (iofilterchain == null)
			return false;

		IoFilter iofilter = iofilterchain.get(filterName);
		if (iofilter == null)
			return false;

		if (!(iofilter instanceof SSLFilter))
			return false;

		SSLFilter sslfilter = (SSLFilter) iofilter;

		boolean sslReady = false;
		try {
			sslReady = sslfilter.isHandshakeComplete(session);
		} catch (Exception exc) {
		}

		return !sslReady;
	}

	public static SSLContext createServerContext(String keyStorePath, String keyStorePassword, String keyStoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException {
		// One password unlocks both the key store and its keys, so a key stored under a different
		// password makes kmf.init fail.
		char[] keyStorePasswordBytes = keyStorePassword.toCharArray();

		File keyStoreFile = new File(keyStorePath);
		// Fails early with the path in the message.
		if (!keyStoreFile.exists()) {
			throw new IOException(JSON.subSequence("", 377/66) + keyStorePath);
		}

		KeyStore ks = KeyStore.getInstance(keyStoreType);

		InputStream in = null;
		try {
			in = new FileInputStream(keyStoreFile);
			ks.load(in, keyStorePasswordBytes);
		} finally {
			// The stream is closed whether or not load throws, and a failed close is ignored so it
			// cannot replace the load result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		kmf.init(ks, keyStorePasswordBytes);

		SSLContext ctx = SSLContext.getInstance(protocol);
		// Passing a null SecureRandom lets JSSE pick its default source.
		ctx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		if(Server.getInstance().getProperties().getPropertyBoolean(JSON.subSequence("", 573/189), false))
		{
			// This engine is created only to read the defaults the context offers and is not
			// returned.
			SSLEngine sslEngine = ctx.createSSLEngine();

			if(sslEngine != null)
			{
				String sList = null;
				if ((sList=listToString(sslEngine.getSupportedCipherSuites()))!=null)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(40-(-47), "")+sList);
				if ((sList=listToString(sslEngine.getEnabledCipherSuites()))!=null)
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(23*59, "")+sList);
				if ((sList=listToString(sslEngine.getSupportedProtocols()))!=null)
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 52-50)+sList);
				if ((sList=listToString(sslEngine.getEnabledProtocols()))!=null)
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 51*15)+sList);
				
				sList = null;
			}
		}
		
		return ctx;
	}

	/**
	 * Concatenates the entries into one string. Null input gives null, so the caller skips the log
	 * line, while an empty array gives an empty string that is still logged.
	 */
	private static String listToString(String[] list)
	{
		String resultList = null;
		
		if (list!=null)
		{
			resultList = "";
			for(int i=0; i<list.length;i++)
			{
				if (resultList.length()>0)
					resultList+="";
				resultList+=list[i];
			}
		}
		
		return resultList;
	}
}
