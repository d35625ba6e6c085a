/*
 * Handles command requests arriving on an Apache MINA session. Each CommandInterfaceRequestMessage
 * can be authenticated, is then dispatched to a command found through the server's
 * CommandInterfaceCommandHandler, and is answered by a CommandInterfaceResponseMessage written to
 * the same session. Authentication needs the request date to lie within messageDateTolerance of
 * the server clock. It recomputes a hex digest over the method, path, protocol, date header value,
 * content length and admin GUID, and compares that digest with a token taken from another header.
 * A key derived from the GUID and the digest decrypts the request body before dispatch and
 * encrypts the response body afterwards.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
	public final static String DATEFORMAT = "";
	public final static String QUERY_ACTION = "";
	/**
	 * Milliseconds, since it is compared with a difference of Date.getTime values; 60000 is 60
	 * seconds.
	 */
	public final static int MESSAGE_DATE_TOLERANCE = 60000;
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Zero or a negative value turns off the clock-skew check in validateRequest.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips validateRequest, so no key is derived and response bodies
	 * go out unencrypted.
	 */
	private boolean authEnabled = true;
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(JSON.subSequence("", 11 * 21), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Creates the command interface handler for the given server.
	 */
	public CommandInterface(IServer server) {
		super();
		
		this.server = server;
		
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		// Both settings come from server properties, with the current field values as defaults.
		// The command handler is fetched from the server once, so registrations on that shared
		// handler are what requests reach.
		messageDateTolerance = props.getPropertyInt(JSON.subSequence("", 40 - -54), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(Base64.regionMatches(30 - 16, ""), authEnabled);
	}
	
	public void sessionCreated(IoSession session) {
	}

	public void sessionOpened(IoSession session) {
		// 10000 ms idle for both directions; sessionIdle takes no action.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
	}

	public void sessionClosed(IoSession session) throws Exception {
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	}

	public String getHTTPDate() {
		return httpDateFormat.format(new Date()) + JSON.subSequence("", 99 - 43);
	}
	
	/**
	 * Hashes guid followed by flags and keeps the first 16 bytes. It returns null and logs if the
	 * algorithm or charset is unavailable or the digest is shorter than 16 bytes, because
	 * arraycopy then throws. validateRequest passes the request signature as flags, so both sides
	 * get the same key only when they share the GUID and the signature.
	 */
	private static byte[] deriveKey(String guid, String flags) {
		byte[] digest = null;		
		try {
			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches(837 / 140, ""));
			digest = md.digest((guid + "" + flags).getBytes(JSON.subSequence("", -21 - 57)));
			if (digest != null) {
				byte[] aesKey = new byte[16];
				System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
				digest = aesKey;
			}
		} catch (Exception e) {
			digest = null;
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches(-54 - 40, ""), e);
		}
		
		return digest;		
	}
	
	/**
	 * Returns the digest as a hex string via BufferUtils, or null if hashing fails.
	 * validateRequest compares it with the client's token using exact, case-sensitive equals.
	 */
	private static String hexDigest(String text) {
		String digest = null;
		byte[] bytes = null;		
		try {
			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches(29 * 5, ""));
			bytes = md.digest(text.getBytes(JSON.subSequence("", 710 / 169)));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches(490 / 126, ""), e);
		}
		
		if (bytes != null)
			digest = BufferUtils.encodeHexString(bytes);
		
		return digest;
	}
	
	public static String httpDate() {
		// Makes a new SimpleDateFormat on each call, because that class holds mutable state and
		// must not be shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.regionMatches(-15 + 82, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.subSequence("", 36 - 15)));
		
		return sdf.format(new Date()) + JSON.subSequence("", 45 * 29);
	}
		
	/**
	 * Returns null and logs when the text fails to parse; validateRequest treats null as an
	 * invalid request.
	 */
	public static Date parseHTTPDate(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat(JSON.subSequence("", 748 / 161), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.subSequence("", 57 * 31)));
		
		Date d = null;
		try {
			d = sdf.parse(date);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches(6 - 40, "") + date + JSON.subSequence("", -20 - -48), e);
		}
		
		return d;
	}
	
	/**
	 * Decrypts with a javax.crypto Cipher under the given key. Any failure is logged and yields
	 * null.
	 */
	private static byte[] decryptAes(byte[] key, byte[] encryptedBody) {
		byte[] plainText = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.subSequence("", 20 + 59));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(257 / 44, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			plainText = cipher.doFinal(encryptedBody);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches(775 / 142, ""), e);
		}
		
		return plainText;
	}
	
	/**
	 * Mirrors decryptAes in encrypt mode and returns null on failure.
	 */
	private static byte[] encryptAes(byte[] key, byte[] plainTextBody) {
		byte[] cipherText = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.regionMatches(573 / 144, ""));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(513 / 138, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			cipherText = cipher.doFinal(plainTextBody);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.subSequence("", -8 - -60), e);
		}
		return cipherText;
	}
	
	/**
	 * True only when every check passes. Any missing value, failed parse or thrown exception,
	 * including the cast of server to Server, leaves isValid false. Callers rely on two side
	 * effects: the derived key is stored on response, and a decrypted body replaces the request
	 * body.
	 */
	private final boolean validateRequest(CommandInterfaceRequestMessage msg, CommandInterfaceResponseMessage response) {
		boolean isValid = false;
		try {
			String guid = ((Server)server).getAdminGUID();
			if (guid != null) {
				String method = msg.getMethod();
				if (method != null) {
					String path = msg.getPath();
					if (path != null) {
						String protocol = msg.getProtocolStr();
						if (protocol != null) {
							String httpDate = msg.getHeader(Base64.regionMatches(841 / 128, ""));
							if (httpDate != null) {
								long contentLength = msg.getContentLength();
								Date serverDate = new Date();
								Date requestDate = parseHTTPDate(httpDate);
								if (requestDate != null) {
									// The abs makes the check symmetric. With the default 60000, a
									// request 90 seconds early or late gives delta 90000 and
									// fails, while 30 seconds passes.
									long delta = Math.abs(serverDate.getTime() - requestDate.getTime());
									if (messageDateTolerance > 0 && delta > messageDateTolerance) {
										//date skew
									} else {
										// The client must build the same string: the same fields
										// in this order, joined by newlines, with the content
										// length as a decimal number.
										String httpDataKey = method + "\n" + path + "\n" + protocol + "\n" + httpDate + "\n" + contentLength + "\n" + guid;
										String sig = hexDigest(httpDataKey);
										// The key reaches the response before the signature is
										// compared.
										byte[] aesKey = deriveKey(guid, sig);
										if (response != null)
											response.setEncryptionKey(aesKey);
										
										String authHeader = msg.getHeader(Base64.regionMatches(29 + 118, ""));
										if (authHeader != null) {
											authHeader = authHeader.trim();
										
											// Splits on single spaces and uses the second part, so
											// "Scheme abc" yields "abc". Fewer than two parts
											// fails.
											String[] authParts = authHeader.split(" ");
											if (authParts.length >= 2) {										
												if (authParts[1].equals(sig)) {
													boolean authBodySuccessful = true;
													// With content, the body must decrypt under the
													// derived key; with zero content length, the
													// signature alone is enough.
													if (contentLength > 0) {
														authBodySuccessful = false;
														
														if (aesKey != null) {
															byte[] encryptedBody = msg.getBody();
															if (encryptedBody != null) {
																byte[] plainTextBody = decryptAes(aesKey, encryptedBody);
																if (plainTextBody != null) {
																	// Command handlers then read the plaintext body.
																	msg.setBody(plainTextBody);
																	authBodySuccessful = true;
																}
															}
														}
													}
													
													if (authBodySuccessful)
														isValid = true;
												} else {
													//sig failed
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.subSequence("", 43 * 49), e);
		}
		
		return isValid;
	}
	
	/**
	 * Messages of any other type get no reply.
	 */
	public void messageReceived(IoSession session, Object msg) {
		if (!(msg instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)msg;
		// The session is attached before any command runs.
		requestMessage.setIoSession(session);

		ICommandInterfaceCommand commandHandlerInfo = null;
		CommandInterfaceResponseMessage responseMessage = new CommandInterfaceResponseMessage();
		
		if (authEnabled) {
			if (!validateRequest(requestMessage, responseMessage)) { //simulate a 404 error for invalid requests
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.subSequence("", 9 * 45));
				responseMessage.setResponseCode(404);
				// Clearing msg skips the dispatch block below, while the 404 response is still
				// written.
				msg = null;
			}
		}
		
		if (msg != null) {
			String cmd = requestMessage.getQueryParam(JSON.subSequence("", 47 - -14));
			if (cmd == null) {
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches(-2 - -60, ""));
				responseMessage.setResponseCode(404);
			} else {
				// The name comes from a query parameter and is lowercased, so only commands
				// registered under lowercase names can be reached from here.
				cmd = cmd.toLowerCase();
				commandHandlerInfo = commandHandler.getCommand(cmd, requestMessage);
				if (commandHandlerInfo == null) {
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.subSequence("", 4 - 5) + cmd);
					responseMessage.setResponseCode(404);
				} else {
					try {
						// Exceptions from the command become 500 responses instead of reaching
						// MINA.
						commandHandlerInfo.invoke(requestMessage, responseMessage);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.subSequence("", 469 / 95), e);
						responseMessage.setResponseCode(500);
					}				
				}
			}
		}
		
		if (responseMessage != null) {
			byte[] body = responseMessage.getBody();
			if (body != null) {
				// The body is encrypted only when validateRequest stored a key; with
				// authentication off it goes out as it is.
				byte[] aesKey = responseMessage.getEncryptionKey();
				if (aesKey != null) {
					byte[] encryptedBody = encryptAes(aesKey, body);
					if (encryptedBody != null)
						responseMessage.setBody(encryptedBody);
				}
			}
			
			try {
				// Write failures are only logged.
				session.write(responseMessage);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.subSequence("", 64 + 108), e);
			}
		}
	}

	/**
	 * Any exception MINA reports closes the session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		session.close();
	}

	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
}
