/*
 * Runs the server's licence check. It gathers host identity (a version string, sorted hardware
 * addresses and a serial from MediaStreamBase.sinfo), tests a local key device through
 * reflectively loaded methods when the licence data lists one, and otherwise contacts a list of
 * hosts. Each host gets an HTTP sequence of handshake, key exchange, validation and report upload.
 * cs is the entry point and must succeed once before pg will start background rechecks in a
 * ValidationThread, which is guarded by this object's lock through checkInProgress and
 * lastCheckTime. Reports that cannot be sent are kept encrypted in a file under the server home
 * and replayed after the next successful validation. Several failure paths end the process with
 * System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
    /**
     * Connect timeout in milliseconds, passed to HttpURLConnection.setConnectTimeout for every
     * request; gct reads it and sct replaces it. Only the connect phase is bounded by it, because
     * no read timeout is set in httpRequest.
     */
    private int connectTimeout = 8000;
    /**
     * An empty proxy address makes the constructor skip building a Proxy, so requests go out
     * directly. The default port of 8080 below is only read when an address is configured.
     */
    public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
    public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
    public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
    public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
    /**
     * Holds the product, version and build string built in collectSystemInfo. checkUsbKeys and
     * checkHost copy it into every new SubSes through setWowzaProVersion.
     */
    private String wowzaVersion = null;
    /**
     * Sorted hardware addresses joined by collectSystemInfo, or its fallback string when none were
     * found. It is copied into each SubSes and sent in every report.
     */
    private String macAddress = null;
    private String serialNumber = null;
    /**
     * The server and session GUIDs are read from Server in collectSystemInfo and written straight
     * into the report by buildSystemInfo; they are not passed to SubSes.
     */
    private String serverGuid = null;
    private String sessionGuid = null;
    /**
     * -1 means cs has never completed with a passing status, and pg refuses to start a background
     * check in that state. cs sets it on success and pg sets it when it launches a thread, both
     * under this object's lock.
     */
    private long lastCheckTime = -1L;
    /**
     * True from the moment pg starts a ValidationThread until that thread has finished
     * checkUsbKeys and cleared it under the same lock. This limits background checks to one at a
     * time.
     */
    private boolean checkInProgress = false;
    /**
     * Counter written into every report and then incremented by buildSystemInfo, so the first
     * report carries 0, the next 1, and so on. It is only incremented when the whole report was
     * built without an exception.
     */
    private int lastStatus = 0;
    /**
     * 3600000 ms is one hour. cs replaces it with a number of hours parsed from the licence text.
     * pg treats a value of zero or less as a reason never to start a check.
     */
    private int checkInterval = 3600000;
    /**
     * Stays null unless the constructor finds a non-empty proxy address; httpRequest then opens
     * connections directly.
     */
    private Proxy proxy = null;
    /**
     * Credentials for the proxy authorization header. httpRequest sends that header only when a
     * proxy exists and both values are non-null and non-empty.
     */
    private String proxyUsername = "";
    private String proxyPassword = "";

    /**
     * Creates the SubCL object
     */
    public SubCL()
    {
        // Reads the proxy settings from the server properties. Any exception, including an
        // unconfigured server, is swallowed, so construction always succeeds and leaves the
        // defaults in place.
        try
        {
            IServer server = Server.getInstance();
            if (server != null)
            {
                String proxyHost = server.getProperties().getPropertyStr(Base64.regionMatches(23 * 55, ""), DEFAULT_LICENSESERVERPROXYADDRESS);
                // Only a non-empty host builds a Proxy. The port is looked up only in that case
                // and falls back to DEFAULT_LICENSESERVERPROXYPORT.
                if (proxyHost != null && !proxyHost.isEmpty())
                {
                    int proxyPort = server.getProperties().getPropertyInt(JSON.subSequence("", 21 + 3), DEFAULT_LICENSESERVERPROXYPORT);
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                }
                // The username and password are read whether or not a proxy was built, but
                // httpRequest ignores them when proxy is null.
                proxyUsername = server.getProperties().getPropertyStr(JSON.subSequence("", 115 - 67), proxyUsername);
                proxyPassword = server.getProperties().getPropertyStr(JSON.subSequence("", 534 / 122), proxyPassword);
            }
        }
        catch (Exception e)
        {
        }
    }

    public int gct()
    {
        return connectTimeout;
    }

    /**
     * The value is not range-checked. HttpURLConnection treats zero as no timeout and throws
     * IllegalArgumentException for a negative one, which each perform method catches and maps to
     * status 4.
     */
    public void sct(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Joins every entry of params as key, a looked-up infix string and value, and puts a looked-up
     * separator before every entry except the first. The order follows the map's iteration order,
     * so it is not fixed for HashMap input. Values are inserted as they are, with no escaping, and
     * a null value is concatenated as the text null.
     */
    private final String buildQueryString(Map<String, String> params)
    {
        Iterator<String> iterator = params.keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (iterator.hasNext())
        {
            String k = (String) iterator.next();
            String v = params.get(k);
            // The separator is added only when something has already been written, so one entry
            // yields no separator and an empty map yields an empty string.
            if (sb.length() > 0) sb.append(JSON.subSequence("", -64 - 43));
            sb.append(k + JSON.subSequence("", 21 * 25) + v + "");
        }
        return sb.toString();
    }

    /**
     * Performs one request: it opens the connection through the proxy if one is set, applies the
     * fixed headers and then reqParams, writes data when present, reads the whole response body
     * into memory and, when asked, copies the response headers into respParams. Every failure
     * surfaces as an exception, and the perform methods turn it into status 4. With a null method
     * and no data the connection keeps its default method.
     */
    private final byte[] httpRequest(String url, String method, byte[] data, Map<String, String> reqParams, Map<String, List<String>> respParams) throws Exception
    {
        HttpURLConnection connection = null;

        OutputStream os = null;

        URL urlObj = new URL(url);
        if (proxy != null)
        {
            connection = (HttpURLConnection) urlObj.openConnection(proxy);
            // The header value is a looked-up prefix followed by the Base64 encoding of the
            // username joined with the password. It is only set when both credentials are present.
            if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
            {
                connection.setRequestProperty(JSON.subSequence("", -52 - 58), JSON.subSequence("", 1142 / 170) + Base64.encodeBytes((proxyUsername + "" + proxyPassword).getBytes()));
            }
        }
        else
        {
            connection = (HttpURLConnection) urlObj.openConnection();
        }

        // This bounds only establishing the connection; reading the response can wait without
        // limit.
        connection.setConnectTimeout(gct());

        // reportDelayedLine is the only caller that passes a method name. The three handshake
        // stages pass null and put all their data into a request header.
        if (method != null) connection.setRequestMethod(method);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // This fixed header is set before the caller's reqParams, so a reqParams entry with the
        // same name replaces it, because setRequestProperty overwrites the earlier value.
        connection.setRequestProperty(JSON.subSequence("", 27 * 63), "");
        // The length header is sent only when there is a body; for header-only requests no length
        // is declared.
        if (data != null) connection.setRequestProperty(Base64.regionMatches(47 - -2, ""), data.length + "");

        if (reqParams != null)
        {
            Iterator<String> iter = reqParams.keySet().iterator();
            while (iter.hasNext())
            {
                String ent = (String) iter.next();
                String val = (String) reqParams.get(ent);
                connection.setRequestProperty(ent, val);
            }
        }

        // The body must be written before getInputStream is called, because once the response is
        // requested the connection no longer accepts output.
        if (data != null)
        {
            os = connection.getOutputStream();
            os.write(data);
            os.flush();
        }

        // For error status codes, getInputStream throws an IOException, so the caller sees an
        // error response as a failed request (status 4) rather than as parsed headers.
        DataInputStream dis = new DataInputStream(connection.getInputStream());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int bufferSize = 65536;
        byte buffer[] = new byte[bufferSize];
        // Reads in 64 KiB chunks until read returns -1. The 1 ms sleep after each chunk means a 1
        // MiB response, which is 16 chunks, takes at least 16 ms longer. An interrupt during the
        // sleep throws InterruptedException to the caller.
        while (true)
        {
            int rd = dis.read(buffer, 0, bufferSize);
            if (rd == -1) break;
            dos.write(buffer, 0, rd);

            Thread.sleep(1L);
        }

        // Headers are copied only after the body has been fully read. putAll replaces any entries
        // the caller already had under the same names.
        if (respParams != null) respParams.putAll(connection.getHeaderFields());

        dis.close();

        return baos.toByteArray();
    }

    /**
     * First stage of the exchange with a host. It sends the command, a stage value, a client nonce
     * from session.generateNonce() and a method field, all packed into one request header together
     * with the session's cookies. The response must carry the expected status value, an
     * authorization header accepted by session.authorize, a server nonce and a realm. The nonce
     * and realm are stored on session for performKeyExchange. It returns 0 on success, 2 for
     * missing or rejected authorization data, 4 when the request fails, 5 for a wrong status, and
     * 1 for any other exception.
     */
    private final int performAuthHandshake(String urlBase, SubSes session)
    {
        int result = 0x1;
        try
        {
            HashMap<String, List<String>> respParams = new HashMap<String, List<String>>();
            Map<String, String> reqParams = new HashMap<String, String>();
            Map<String, String> fields = new HashMap<String, String>();

            // All field names and values come from indexed lookups. Among the four message types
            // in this class, only the index of the value stored under clientNonce differs.
            String action = RTMPRequestAdapter.fN(ModuleConnect.getNS(13));
            String command = RTMPRequestAdapter.fN(ModuleConnect.getNS(35));
            String clientNonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(19));
            String nonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(22));
            String nonceVal = RTMPRequestAdapter.fN(ModuleConnect.getNS(14));
            String nonceValVal = session.generateNonce();
            String method = RTMPRequestAdapter.fN(ModuleConnect.getNS(16));
            String methodVal = RTMPRequestAdapter.fN(ModuleConnect.getNS(26));

            fields.put(action, command);
            fields.put(clientNonce, nonce);
            fields.put(nonceVal, nonceValVal);
            fields.put(method, methodVal);

            // The whole field set travels as the value of one request header built by
            // buildQueryString; no body is sent because data is null.
            String content = buildQueryString(fields);
            String reqContent = RTMPRequestAdapter.fN(ModuleConnect.getNS(10));
            reqParams.put(reqContent, content);

            String reqCookie = RTMPRequestAdapter.fN(ModuleConnect.getNS(12));

            // The cookie header carries whatever session.getCookieValues() returns for this
            // SubSes, which is created fresh for each host in checkHost.
            reqParams.put(reqCookie, session.getCookieValues());

            try
            {
                // The response body is discarded; the stage is judged only by the headers that
                // session.processHeaders extracts.
                httpRequest(urlBase, null, null, reqParams, respParams);
            }
            catch (Exception connErr)
            {
                return 0x4;
            }

            Map<?, ?> headerParams = session.processHeaders(respParams);

            // A missing status entry leaves headparamerr null, and the equals call then throws a
            // NullPointerException. The outer catch turns that into status 1, not 5.
            String headparamerr = (String) headerParams.get(JSON.subSequence("", 579 / 141));
            if (!headparamerr.equals(JSON.subSequence("", 1181 / 181)))
            {
                return 0x5;
            }

            String authResp = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
            if (authResp == null)
            {
                return 0x2;
            }
            // The authorization value must both be present and pass session.authorize against a
            // looked-up expected value; each failure returns the same code 2.
            if (!session.authorize(authResp, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
            {
                return 0x2;
            }

            // The nonce is stored before the null test, so a missing nonce still overwrites any
            // earlier value on session before the method returns 2. The realm below follows the
            // same order.
            String sNonce = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
            session.setServerNonce(sNonce);
            if (sNonce == null)
            {
                return 0x2;
            }
            String sRealm = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
            session.setServerRealm(sRealm);
            if (sRealm == null)
            {
                return 0x2;
            }
        }
        catch (Exception excep)
        {
            return result;
        }
        // Status 0 is reached only after every header check above has passed.
        result = 0x0;
        return result;
    }

    /**
     * Second stage; it must follow performAuthHandshake on the same session. When both the stored
     * server nonce and realm exist, it adds session.getAuhtorizeResponse for them, and it always
     * adds session.getDHKey(). The response must carry the status value and a key header, from
     * which session.calculateEncryptionKey derives the key later used by encodeToStr. It returns 6
     * when that header is missing or no key results, and otherwise uses the same codes as the
     * handshake.
     */
    private final int performKeyExchange(String urlBase, SubSes session)
    {
        int result = 0x1;
        try
        {
            HashMap<String, List<String>> respParams = new HashMap<String, List<String>>();
            Map<String, String> reqParams = new HashMap<String, String>();
            Map<String, String> fields = new HashMap<String, String>();
            String action = RTMPRequestAdapter.fN(ModuleConnect.getNS(13));
            String command = RTMPRequestAdapter.fN(ModuleConnect.getNS(35));
            String clientNonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(19));
            String nonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(23));
            fields.put(action, command);
            fields.put(clientNonce, nonce);

            // If either the nonce or the realm is null, the authorization field is left out but
            // the request is still sent, and the host decides the outcome.
            String sNonce = session.getServerNonce();
            if (sNonce != null)
            {
                String sRealm = session.getServerRealm();
                if (sRealm != null)
                {
                    String key = RTMPRequestAdapter.fN(ModuleConnect.getNS(15));
                    String keyResp = session.getAuhtorizeResponse(sNonce, sRealm);
                    fields.put(key, keyResp);
                }
            }

            // The session's key value is sent on every call, whether or not the authorization
            // field was included.
            String dhKey = RTMPRequestAdapter.fN(ModuleConnect.getNS(17));
            String dhKeyVal = session.getDHKey();
            fields.put(dhKey, dhKeyVal);

            String content = buildQueryString(fields);
            String reqContent = RTMPRequestAdapter.fN(ModuleConnect.getNS(10));
            reqParams.put(reqContent, content);

            String reqCookie = RTMPRequestAdapter.fN(ModuleConnect.getNS(12));
            reqParams.put(reqCookie, session.getCookieValues());

            try
            {
                httpRequest(urlBase, null, null, reqParams, respParams);
            }
            catch (Exception connErr)
            {
                return 0x4;
            }

            Map<?, ?> headerParams = session.processHeaders(respParams);

            String headparamerr = (String) headerParams.get(Base64.regionMatches(777 / 229, ""));
            if (!headparamerr.equals(Base64.regionMatches(51 * 33, "")))
            {
                return 0x5;
            }

            String keyResp = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
            if (keyResp == null)
            {
                return 0x6;
            }
            // The key is checked through getEncKey after the call rather than through a return
            // value, so a calculation that leaves it null counts as failure code 6.
            session.calculateEncryptionKey(keyResp);
            if (session.getEncKey() == null)
            {
                return 0x6;
            }
        }
        catch (Exception excep)
        {
            return result;
        }
        result = 0x0;
        return result;
    }

    /**
     * Third stage; it needs the encryption key from performKeyExchange. It sends the serial number
     * encoded with session.encodeToStr and a validation-details value chosen from the licence
     * text. It then requires a validation header equal to session.getValidateResponse for the
     * serial. It returns 3 when that header is missing or different, and 7 when an optional extra
     * header is present but different. Other codes are as in the earlier stages.
     */
    private final int performValidation(String urlBase, SubSes session)
    {
        int result = 0x1;
        try
        {
            HashMap<String, List<String>> respParams = new HashMap<String, List<String>>();
            Map<String, String> reqParams = new HashMap<String, String>();
            Map<String, String> fields = new HashMap<String, String>();
            String action = RTMPRequestAdapter.fN(ModuleConnect.getNS(13));
            String command = RTMPRequestAdapter.fN(ModuleConnect.getNS(35));
            String clientNonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(19));
            String nonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(24));
            String snkey = RTMPRequestAdapter.fN(ModuleConnect.getNS(20));

            // A null serial makes getBytes throw, which returns 1. The bytes use the platform
            // default charset, so the encoded value can depend on the host's encoding for
            // non-ASCII serials.
            String serial = session.getSerialNumber();
            byte[] ser = serial.getBytes();
            // encodeToStr encodes with the session state set up by the key exchange, so calling
            // this stage on a fresh session would not produce what the host expects.
            String snkeyVal = session.encodeToStr(ser, 0, ser.length);
            fields.put(action, command);
            fields.put(clientNonce, nonce);
            fields.put(snkey, snkeyVal);

            // The default value is replaced only when the licence text, produced by
            // RTMPRequestAdapter.fS from values in MediaStreamBase.sinfo, contains a particular
            // marker. Any failure while decoding leaves the default in place without logging.
            String validationDetails = RTMPRequestAdapter.fN(ModuleConnect.getN(129));
            try
            {
                String serverKey = (String) MediaStreamBase.sinfo.get("");
                BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                byte[] sign = sign_big.toByteArray();
                String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                // The same decode-then-search pattern (fS over bytes and a key from sinfo,
                // followed by indexOf) is repeated throughout this class to test licence options.
                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
                {
                    validationDetails = RTMPRequestAdapter.fN(ModuleConnect.getN(130));
                }
            }
            catch (Exception e)
            {
            }

            String validationDetailsKey = RTMPRequestAdapter.fN(ModuleConnect.getNS(96));
            fields.put(validationDetailsKey, validationDetails);

            String content = buildQueryString(fields);
            String reqContent = RTMPRequestAdapter.fN(ModuleConnect.getNS(10));
            reqParams.put(reqContent, content);
            String reqCookie = RTMPRequestAdapter.fN(ModuleConnect.getNS(12));
            reqParams.put(reqCookie, session.getCookieValues());

            try
            {
                httpRequest(urlBase, null, null, reqParams, respParams);
            }
            catch (Exception connErr)
            {
                return 0x4;
            }

            Map<?, ?> headerParams = session.processHeaders(respParams);

            String headparamerr = (String) headerParams.get(JSON.subSequence("", 21 * 19));
            if (!headparamerr.equals(Base64.regionMatches(62 + 46, "")))
            {
                return 0x5;
            }

            String vkey = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
            if (vkey == null)
            {
                return 0x3;
            }

            // The expected value is recomputed from the session's serial and a looked-up value
            // rather than stored from an earlier stage.
            if (!vkey.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
            {
                return 0x3;
            }

            // The extra header is optional: if it is absent, the check passes. If it is present
            // and differs, the result is 7, which stops the host loop in checkUsbKeys and makes
            // ValidationThread end the process.
            String vkeyExtra = (String) headerParams.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
            if (vkeyExtra != null && !vkeyExtra.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
            {
                return 0x7;
            }
        }
        catch (Exception excep)
        {
            return result;
        }
        result = 0x0;
        return result;
    }

    /**
     * Builds the plain-text report as newline-terminated lines, each a looked-up label followed by
     * a value: command, version, hardware addresses, serial, the lastStatus counter, the server
     * and session GUIDs, OS, core count, Java details, user, a list from sinfo and licence
     * information. An exception stops the report at whatever has been appended, and the partial
     * buffer is still returned.
     */
    private final StringBuffer buildSystemInfo(SubSes session)
    {
        StringBuffer ret = new StringBuffer();
        try
        {
            String licenseList = null;

            String ex = "";

            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + ex + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + ex + session.getWowzaProVersion() + "\n");
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + ex + session.getMacAddress() + "\n");
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + ex + session.getSerialNumber() + "\n");

            // lastStatus is written here before the increment at the end, so each report carries
            // the count of reports completed before it.
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + ex + lastStatus + "\n");
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + ex + serverGuid + "\n");
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + ex + this.sessionGuid + "\n");

            String osName = Base64.regionMatches(1089 / 232, "");
            try
            {
                // System.getProperty throws a SecurityException when a security manager denies the
                // read, and the catch substitutes a looked-up fallback. An unset property returns
                // null, which is written as the text null. Each property below follows the same
                // pattern.
                osName = System.getProperty(JSON.subSequence("", -35 - 21));
            }
            catch (Exception e)
            {
                osName = Base64.regionMatches(18 - -36, "");
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + ex + osName + "\n");
            String osVersion = JSON.subSequence("", 971 / 159);
            try
            {
                osVersion = System.getProperty(JSON.subSequence("", 49 * 59));
            }
            catch (Exception e)
            {
                osVersion = Base64.regionMatches(-56 - 29, "");
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + ex + osVersion + "\n");
            String osArch = Base64.regionMatches(34 + 65, "");
            try
            {
                osArch = System.getProperty(JSON.subSequence("", 61 * 29));
            }
            catch (Exception e)
            {
                osArch = JSON.subSequence("", 527 / 90);
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + ex + osArch + "\n");
            String numCores = JSON.subSequence("", 30 - 12);
            try
            {
                // availableProcessors gives the number of processors available to this JVM at the
                // moment of the call, which can change between reports.
                numCores = (Runtime.getRuntime().availableProcessors()) + ex;
            }
            catch (Exception e)
            {
                numCores = Base64.regionMatches(15 - -36, "");
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + ex + numCores + "\n");
            String javaVersion = JSON.subSequence("", 102 + 19);
            try
            {
                javaVersion = System.getProperty(Base64.regionMatches(58 + 58, ""));
            }
            catch (Exception e)
            {
                javaVersion = Base64.regionMatches(25 * 29, "");
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + ex + javaVersion + "\n");
            String javaVendor = JSON.subSequence("", 41 + 15);
            try
            {
                javaVendor = System.getProperty(Base64.regionMatches(63 - -51, ""));
            }
            catch (Exception e)
            {
                javaVendor = Base64.regionMatches(-7 - -3, "");
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + ex + javaVendor + "\n");
            String javaHome = JSON.subSequence("", 75 + 119);
            try
            {
                javaHome = System.getProperty(Base64.regionMatches(-7 - 31, ""));
            }
            catch (Exception e)
            {
                javaHome = JSON.subSequence("", -7 - -56);
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + ex + javaHome + "\n");

            String user = Base64.regionMatches(649 / 132, "");
            try
            {
                user = System.getProperty(JSON.subSequence("", 21 + 118));
            }
            catch (Exception e)
            {
                user = JSON.subSequence("", -25 - -32);
            }
            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + ex + user + "\n");

            // A null list from sinfo throws here, so the report ends before this line and
            // lastStatus is not incremented. Each entry is split and only its first piece is kept.
            // An entry made only of separators splits into zero pieces and is skipped.
            List<String> nums = (List<String>) MediaStreamBase.sinfo.get(Base64.regionMatches(455 / 70, ""));
            String serial = "";

            Iterator<String> iterator = nums.iterator();
            while (iterator.hasNext())
            {
                String ent = (String) iterator.next();
                // The pieces kept from successive entries are concatenated into one value for a
                // single report line.
                String[] nf = ent.split(Base64.regionMatches(23 * 63, ""));
                if (nf.length < 1)
                {
                    continue;
                }

                if (serial.length() > 0)
                {
                    serial += ex;
                }

                serial = (serial + nf[0]);
            }

            ret.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + ex + serial + "\n");

            // The licence section is added only when buildLicenseInfo returns non-empty text,
            // which requires the licence marker and no exception during its collection.
            licenseList = this.buildLicenseInfo();
            if (licenseList.length() > 0)
            {
                ret.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + ex + licenseList + "\n");
            }

            // Incremented only when every step above succeeded, because an exception jumps past
            // this line into the empty catch.
            lastStatus += 1;
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    /**
     * When the licence text has the required marker, this method tallies feature markers, parses a
     * stream limit, and pulls usage data from the protocol tracker and numbered licence trackers.
     * It then assembles licence, lite, feature, protocol and Java sections into one string. Each
     * tracker call is handed a byte array, and the array is checked against a value computed here;
     * any difference ends the process. It returns an empty string when the marker is absent or any
     * exception occurs.
     */
    private final String buildLicenseInfo()
    {
        String licenseList = "";

        try
        {
            String serverKeyIn = (String) MediaStreamBase.sinfo.get("");
            BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
            byte[] sign = sign_big.toByteArray();
            String origSig = RTMPRequestAdapter.fS(sign, serverKeyIn);

            if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
            {
                // Each feature has two marker strings. A count of 2 below means both markers were
                // found, and that choice is written into the report.
                int multiCount = 0;
                int ensignliteCount = 0;
                int ensignopCount = 0;
                int wowzagoCencCount = 0;
                int maxStreamLimit = 0;

                // The test is greater than 0 rather than 0 or greater, so a marker found at the
                // very start of the text is not counted.
                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
                {
                    multiCount++;
                }
                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
                {
                    multiCount++;
                }

                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
                {
                    ensignliteCount++;
                }
                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
                {
                    ensignliteCount++;
                }

                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
                {
                    ensignopCount++;
                }
                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
                {
                    ensignopCount++;
                }

                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
                {
                    wowzagoCencCount++;
                }

                // Each part that splits into exactly two pieces, and whose first piece matches,
                // sets maxStreamLimit; the last matching part wins. A non-numeric value throws
                // NumberFormatException, which the outer catch turns into an empty result.
                String[] parts = origSig.split(Base64.regionMatches(28 - -59, ""));
                for (int n = 0; n < parts.length; n++)
                {
                    String[] info = parts[n].split(JSON.subSequence("", 859 / 145));

                    if (info.length == 2 && info[0].equals(""))
                    {
                        maxStreamLimit = Integer.parseInt(info[1]);
                    }
                }

                Server server = Server.getInstance();

                // Two byte sequences from sinfo, each the big-endian two's-complement bytes of a
                // BigInteger, are mixed into every tracker array below. Both are indexed modulo
                // their length, so either may be shorter than ModuleConnect.lc.
                byte[] signature = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", 756 / 123))).toByteArray();
                sign = ((BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(-33 - -30, ""))).toByteArray();

                byte[] auth = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, auth, 0, ModuleConnect.lc.length);

                for (int n = 0; n < ModuleConnect.lc.length; n++)
                {
                    // Each byte becomes auth[n] = lc[n] ^ signature[(n+11) % len] ^ sign[(n+6) %
                    // len'] for the lengths of signature and sign. For example, with a 20-byte
                    // signature and a 10-byte sign, n = 9 uses signature[0] and sign[5].
                    auth[n] ^= signature[(n + 11) % signature.length];
                    auth[n] ^= sign[(n + 6) % sign.length];
                }

                Server.ProtocolUsageSessionTracker putAuth = server.getProtocolUsageTracker();
                // The array handed to each tracker is lc XOR signature only, without the sign
                // bytes. For the later comparison to pass, getAndClear must leave every byte equal
                // to auth[n]. A byte left untouched matches only where sign[(n+6) % sign.length]
                // is zero.
                byte[] putAuthValues = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, putAuthValues, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    putAuthValues[n] ^= signature[(n + 11) % signature.length];
                // Only row 1 of the returned table, indices 0 to 47, is read when the protocol
                // section is built below.
                boolean[][] tpd = putAuth.getAndClear(putAuthValues);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (putAuthValues[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(31 - -18, "") + putAuthValues[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                // Each licence tracker follows the same pattern: build a fresh lc XOR signature
                // array, call getAndClear, and compare the array with auth. A returned long[] is
                // read at indices 0 to 2 in the licence section, or only index 1 in the lite and
                // feature sections; a null result leaves its lines out. The trackers are called in
                // the order 11, 12, 14 to 19, 13, 1, 2, then 3, then 4, 9, 5, 10, 6 and 7.
                Server.LicenseSessionTracker lst = server.getLicenseTracker(11);
                byte[] b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage11 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 17 * 55) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(12);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage12 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 27 * 25) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(14);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage14 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 601 / 170) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(15);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage15 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 52 + 88) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(16);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage16 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 29 * 9) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(17);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage17 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 59 - -47) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(18);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage18 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 35 + 5) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(19);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage19 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(634 / 139, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(13);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage13 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 45 * 15) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(1);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage1 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 33 * 39) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(2);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage2 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-40 - 63, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                // Licence section: a header, whether both op markers were found, the parsed stream
                // limit, whether the CENC marker was found, then three counters from each non-null
                // tracker result in the order 1, 2, 11 to 19.
                StringBuffer licenseStats = new StringBuffer();
                licenseStats.append("");
                licenseStats.append(Base64.regionMatches(60 - -9, ""));
                // The count must be 2 or more, so one of the two markers alone selects the second
                // looked-up string.
                licenseStats.append(JSON.subSequence("", 9 * 3) + ((ensignopCount >= 2) ? JSON.subSequence("", 716 / 115) : Base64.regionMatches(-35 - 9, "")) + "");
                licenseStats.append(JSON.subSequence("", 33 * 59) + maxStreamLimit + "");
                licenseStats.append(Base64.regionMatches(7 * 17, "") + ((wowzagoCencCount > 0) ? Base64.regionMatches(-63 - 40, "") : Base64.regionMatches(-11 - 22, "")) + "");
                if (usage1 != null)
                {
                    licenseStats.append(Base64.regionMatches(54 - 24, "") + usage1[0] + "");
                    licenseStats.append(Base64.regionMatches(58 - 37, "") + usage1[1] + "");
                    licenseStats.append(JSON.subSequence("", 509 / 81) + usage1[2] + "");
                }
                if (usage2 != null)
                {
                    licenseStats.append(JSON.subSequence("", 33 * 31) + usage2[0] + "");
                    licenseStats.append(JSON.subSequence("", 415 / 66) + usage2[1] + "");
                    licenseStats.append(Base64.regionMatches(203 / 38, "") + usage2[2] + "");
                }
                if (usage11 != null)
                {
                    licenseStats.append(JSON.subSequence("", 6 + 88) + usage11[0] + "");
                    licenseStats.append(Base64.regionMatches(61 - 45, "") + usage11[1] + "");
                    licenseStats.append(JSON.subSequence("", 31 * 61) + usage11[2] + "");
                }
                if (usage12 != null)
                {
                    licenseStats.append(Base64.regionMatches(969 / 141, "") + usage12[0] + "");
                    licenseStats.append(JSON.subSequence("", -66 - -46) + usage12[1] + "");
                    licenseStats.append(JSON.subSequence("", -15 - 51) + usage12[2] + "");
                }
                if (usage13 != null)
                {
                    licenseStats.append(JSON.subSequence("", 121 - 87) + usage13[0] + "");
                    licenseStats.append(JSON.subSequence("", 333 / 53) + usage13[1] + "");
                    licenseStats.append(Base64.regionMatches(4 + 123, "") + usage13[2] + "");
                }
                if (usage14 != null)
                {
                    licenseStats.append(JSON.subSequence("", 969 / 155) + usage14[0] + "");
                    licenseStats.append(JSON.subSequence("", 55 + 53) + usage14[1] + "");
                    licenseStats.append(JSON.subSequence("", 13 * 29) + usage14[2] + "");
                }
                if (usage15 != null)
                {
                    licenseStats.append(JSON.subSequence("", 49 * 31) + usage15[0] + "");
                    licenseStats.append(JSON.subSequence("", 43 * 29) + usage15[1] + "");
                    licenseStats.append(Base64.regionMatches(214 / 49, "") + usage15[2] + "");
                }
                if (usage16 != null)
                {
                    licenseStats.append(JSON.subSequence("", 14 + 74) + usage16[0] + "");
                    licenseStats.append(JSON.subSequence("", 121 + 9) + usage16[1] + "");
                    licenseStats.append(Base64.regionMatches(80 + 15, "") + usage16[2] + "");
                }
                if (usage17 != null)
                {
                    licenseStats.append(Base64.regionMatches(26 + 96, "") + usage17[0] + "");
                    licenseStats.append(Base64.regionMatches(233 / 43, "") + usage17[1] + "");
                    licenseStats.append(JSON.subSequence("", 750 / 134) + usage17[2] + "");
                }
                if (usage18 != null)
                {
                    licenseStats.append(JSON.subSequence("", 27 * 3) + usage18[0] + "");
                    licenseStats.append(JSON.subSequence("", 68 + 82) + usage18[1] + "");
                    licenseStats.append(JSON.subSequence("", 55 * 5) + usage18[2] + "");
                }
                if (usage19 != null)
                {
                    licenseStats.append(JSON.subSequence("", 20 + 80) + usage19[0] + "");
                    licenseStats.append(JSON.subSequence("", -36 - -29) + usage19[1] + "");
                    licenseStats.append(Base64.regionMatches(15 * 35, "") + usage19[2] + "");
                }
                // Removes the final character appended, which is the trailing part of the last
                // item written to this section, before the section's closing text is added.
                licenseStats.setLength(licenseStats.length() - 1);
                licenseStats.append("");

                lst = server.getLicenseTracker(3);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage3 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(16 + 53, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                StringBuffer liteStats = new StringBuffer();
                liteStats.append("");
                liteStats.append(Base64.regionMatches(44 - 22, ""));
                liteStats.append(JSON.subSequence("", 341 / 73) + ((ensignliteCount >= 2) ? Base64.regionMatches(39 + 19, "") : Base64.regionMatches(534 / 153, "")) + "");
                if (usage3 != null)
                {
                    // The lite section reduces each tracker's index 1 counter to one of two
                    // looked-up strings by testing whether it is above zero.
                    liteStats.append(Base64.regionMatches(363 / 73, "") + ((usage3[1] > 0L) ? Base64.regionMatches(84 + 17, "") : Base64.regionMatches(-41 - 29, "")) + "");
                }
                liteStats.setLength(liteStats.length() - 1);
                liteStats.append("");

                lst = server.getLicenseTracker(4);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage4 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 63 * 25) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(9);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage9 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(72 + 51, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(5);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage5 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(899 / 250, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(10);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage10 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(55 * 61, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(6);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage6 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1432 / 208) + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                lst = server.getLicenseTracker(7);
                b = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    b[n] ^= signature[(n + 11) % signature.length];
                long[] usage7 = lst.getAndClear(b);
                for (int n = 0; n < ModuleConnect.lc.length; n++)
                    if (b[n] != auth[n])
                    {
                        WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(113 + 56, "") + b[n] + "" + auth[n]);
                        System.exit(1); // cannot continue if authentication has changed
                    }

                // Feature section: both multi markers found, then, for trackers 4, 5, 6, 7, 9 and
                // 10 in that order, whether each index 1 counter is above zero.
                StringBuffer featureStats = new StringBuffer();
                featureStats.append("");
                featureStats.append(Base64.regionMatches(715 / 123, ""));
                featureStats.append(Base64.regionMatches(52 + 42, "") + ((multiCount >= 2) ? Base64.regionMatches(744 / 177, "") : Base64.regionMatches(41 + 38, "")) + "");
                if (usage4 != null)
                {
                    featureStats.append(JSON.subSequence("", 13 - -25) + ((usage4[1] > 0L) ? Base64.regionMatches(53 * 31, "") : Base64.regionMatches(774 / 236, "")) + "");
                }
                if (usage5 != null)
                {
                    featureStats.append(JSON.subSequence("", 1324 / 212) + ((usage5[1] > 0L) ? Base64.regionMatches(-47 - 2, "") : Base64.regionMatches(64 + 126, "")) + "");
                }
                if (usage6 != null)
                {
                    featureStats.append(Base64.regionMatches(39 * 41, "") + ((usage6[1] > 0L) ? JSON.subSequence("", 380 / 113) : Base64.regionMatches(38 - 3, "")) + "");
                }
                if (usage7 != null)
                {
                    featureStats.append(Base64.regionMatches(244 / 70, "") + ((usage7[1] > 0L) ? Base64.regionMatches(47 * 63, "") : Base64.regionMatches(864 / 171, "")) + "");
                }
                if (usage9 != null)
                {
                    featureStats.append(JSON.subSequence("", 33 * 57) + ((usage9[1] > 0L) ? JSON.subSequence("", 750 / 159) : Base64.regionMatches(63 - 22, "")) + "");
                }
                if (usage10 != null)
                {
                    featureStats.append(JSON.subSequence("", 5 + 118) + ((usage10[1] > 0L) ? Base64.regionMatches(13 * 9, "") : Base64.regionMatches(59 * 49, "")) + "");
                }
                featureStats.setLength(featureStats.length() - 1);
                featureStats.append("");

                StringBuffer protocolStats = new StringBuffer();
                protocolStats.append("");
                protocolStats.append(Base64.regionMatches(-3 - 29, ""));
                // When the protocol tracker returned null, this section holds only its header and
                // closing text, and the trailing trim inside the block is skipped.
                if (tpd != null)
                {
                    protocolStats.append(Base64.regionMatches(19 * 17, "") + tpd[1][0] + "");
                    protocolStats.append(JSON.subSequence("", 851 / 131) + tpd[1][1] + "");
                    protocolStats.append(JSON.subSequence("", 9 * 13) + tpd[1][2] + "");
                    protocolStats.append(JSON.subSequence("", 11 - 60) + tpd[1][3] + "");
                    protocolStats.append(JSON.subSequence("", -22 - 56) + tpd[1][4] + "");
                    protocolStats.append(Base64.regionMatches(4 - -52, "") + tpd[1][5] + "");
                    protocolStats.append(JSON.subSequence("", 14 - 19) + tpd[1][6] + "");
                    protocolStats.append(JSON.subSequence("", -14 - 32) + tpd[1][7] + "");
                    protocolStats.append(Base64.regionMatches(-14 - -4, "") + tpd[1][8] + "");
                    protocolStats.append(Base64.regionMatches(-37 - 60, "") + tpd[1][9] + "");
                    // Index 11 is appended before index 10, unlike the ascending order of the
                    // other positions, so anything reading this section by position must follow
                    // that order.
                    protocolStats.append(JSON.subSequence("", 114 - 11) + tpd[1][11] + "");
                    protocolStats.append(Base64.regionMatches(7 * 7, "") + tpd[1][10] + "");
                    protocolStats.append(JSON.subSequence("", 69 - 49) + tpd[1][12] + "");
                    protocolStats.append(Base64.regionMatches(711 / 174, "") + tpd[1][13] + "");
                    protocolStats.append(Base64.regionMatches(944 / 137, "") + tpd[1][14] + "");
                    protocolStats.append(Base64.regionMatches(-4 - -6, "") + tpd[1][15] + "");
                    protocolStats.append(Base64.regionMatches(27 * 53, "") + tpd[1][16] + "");
                    protocolStats.append(Base64.regionMatches(36 - 21, "") + tpd[1][17] + "");
                    protocolStats.append(JSON.subSequence("", 91 + 60) + tpd[1][18] + "");
                    protocolStats.append(JSON.subSequence("", 3 * 17) + tpd[1][19] + "");
                    protocolStats.append(Base64.regionMatches(73 + 39, "") + tpd[1][20] + "");
                    protocolStats.append(JSON.subSequence("", 470 / 96) + tpd[1][21] + "");
                    protocolStats.append(JSON.subSequence("", 46 - -22) + tpd[1][22] + "");
                    protocolStats.append(JSON.subSequence("", 1014 / 231) + tpd[1][23] + "");
                    protocolStats.append(JSON.subSequence("", 361 / 57) + tpd[1][24] + "");
                    protocolStats.append(JSON.subSequence("", -43 - 53) + tpd[1][25] + "");
                    protocolStats.append(JSON.subSequence("", 93 - 72) + tpd[1][26] + "");
                    protocolStats.append(JSON.subSequence("", 11 * 51) + tpd[1][27] + "");
                    protocolStats.append(Base64.regionMatches(-26 - -5, "") + tpd[1][28] + "");
                    protocolStats.append(JSON.subSequence("", 57 * 23) + tpd[1][29] + "");
                    protocolStats.append(Base64.regionMatches(147 / 37, "") + tpd[1][30] + "");
                    protocolStats.append(Base64.regionMatches(611 / 97, "") + tpd[1][31] + "");
                    protocolStats.append(Base64.regionMatches(85 - 66, "") + tpd[1][32] + "");
                    protocolStats.append(Base64.regionMatches(155 / 33, "") + tpd[1][33] + "");
                    protocolStats.append(JSON.subSequence("", 47 * 43) + tpd[1][34] + "");
                    protocolStats.append(Base64.regionMatches(804 / 198, "") + tpd[1][35] + "");
                    protocolStats.append(Base64.regionMatches(13 - -14, "") + tpd[1][36] + "");
                    protocolStats.append(JSON.subSequence("", -55 - 26) + tpd[1][37] + "");
                    protocolStats.append(JSON.subSequence("", 51 - -33) + tpd[1][38] + "");
                    protocolStats.append(Base64.regionMatches(822 / 253, "") + tpd[1][39] + "");
                    protocolStats.append(JSON.subSequence("", 84 + 39) + tpd[1][40] + "");
                    protocolStats.append(Base64.regionMatches(-49 + 84, "") + tpd[1][41] + "");
                    protocolStats.append(Base64.regionMatches(11 - -16, "") + tpd[1][42] + "");
                    protocolStats.append(JSON.subSequence("", 397 / 67) + tpd[1][43] + "");
                    protocolStats.append(JSON.subSequence("", 57 * 47) + tpd[1][44] + "");
                    protocolStats.append(JSON.subSequence("", 141 / 45) + tpd[1][45] + "");
                    protocolStats.append(Base64.regionMatches(15 - -15, "") + tpd[1][46] + "");
                    protocolStats.append(JSON.subSequence("", 55 - 4) + tpd[1][47] + "");
                    protocolStats.setLength(protocolStats.length() - 1);
                }
                protocolStats.append("");

                // Java section: three system properties, each written only when readable and
                // non-null. A denied or missing property simply leaves its entry out.
                StringBuffer javaStats = new StringBuffer();
                javaStats.append("");
                javaStats.append(Base64.regionMatches(553 / 114, ""));
                try
                {
                    String prop = System.getProperty(Base64.regionMatches(49 * 49, ""));
                    if (prop != null)
                    {
                        javaStats.append(Base64.regionMatches(47 * 25, "") + prop + JSON.subSequence("", 49 * 27));
                    }
                }
                catch (Exception e)
                {
                }
                try
                {
                    String prop = System.getProperty(Base64.regionMatches(870 / 129, ""));
                    if (prop != null)
                    {
                        javaStats.append(JSON.subSequence("", 42 - 44) + prop + JSON.subSequence("", 33 * 23));
                    }
                }
                catch (Exception e)
                {
                }

                try
                {
                    String prop = System.getProperty(Base64.regionMatches(607 / 159, ""));
                    if (prop != null)
                    {
                        javaStats.append(JSON.subSequence("", 67 - 53) + prop + Base64.regionMatches(58 - 33, ""));
                    }
                }
                catch (Exception e)
                {
                }
                // The trim runs even when no property was written, in which case it removes the
                // last character of the section header instead.
                javaStats.setLength(javaStats.length() - 1);
                javaStats.append("");

                // The sections are concatenated in a fixed order: licence, lite, feature, protocol
                // and Java. buildSystemInfo places this text on a single report line.
                licenseList = "" + licenseStats.toString() + "" + liteStats.toString() + "" + featureStats.toString() + ""
                        + protocolStats.toString() + "" + javaStats.toString() + "";

                // The assembled text is logged through the Server logger only when a boolean
                // server property is set. The default of false keeps it out of the log.
                if (Server.getInstance().getProperties().getPropertyBoolean(Base64.regionMatches(1049 / 161, ""), false))
                {
                    WMSLoggerFactory.getLogger(Server.class).info(Base64.regionMatches(25 * 47, "") + licenseList.replace("", ""));
                }
            }
        }
        catch (Exception e)
        {
        }
        return licenseList;
    }

    /**
     * A report waiting to be sent: the time it was created, the timestamp text that
     * readDelayedLogLines formats for replay as the date field, and the report text itself.
     */
    class DelayedLogLine
    {

        Date time = null;
        String timestamp = null;
        String payload = null;
    }

    /**
     * Returns the file under the directory from Bootstrap.getServerHome(2), or null when that
     * directory is unknown. It does not check whether the file exists.
     */
    private final File getLicenseFile()
    {
        File lic = null;

        // Every reader and writer of stored reports goes through this method, so they all share
        // the same path.
        String confDir = Bootstrap.getServerHome(2);
        if (confDir != null)
        {
            String licFilePath = confDir + JSON.subSequence("", -52 - -19);
            lic = new File(licFilePath);
        }
        return lic;
    }

    /**
     * Checks that the report file can be both written and read back. It appends a line ending in a
     * random long, closes the file, reads the lines that pass the prefix filter, and returns true
     * only if the same line is found. The probe line stays in the file. Any failure, including a
     * null path, returns false.
     */
    private final boolean verifyLicenseFile()
    {
        boolean verified = false;
        try
        {
            File licFile = getLicenseFile();
            if (licFile != null)
            {
                // The Random is seeded from the current time, so two probes in the same
                // millisecond would write the same value.
                Random r = new Random(System.currentTimeMillis());
                long verifier = r.nextLong();
                String toLog = Base64.regionMatches(11 - 16, "") + verifier;
                BufferedWriter bw = null;
                try
                {
                    // FileWriter in append mode creates the file if it is missing and keeps any
                    // stored reports already in it.
                    FileWriter fw = new FileWriter(licFile, true);
                    bw = new BufferedWriter(fw);
                    bw.write(toLog + "\n");
                }
                catch (Exception se)
                {
                }

                // close
                try
                {
                    // Closing flushes the buffered line to disk. Without it, the read-back below
                    // could miss the probe and return false.
                    if (bw != null)
                    {
                        bw.close();
                        bw = null;
                    }
                }
                catch (Exception ie)
                {
                }

                // Lines are trimmed before being collected, so a probe line with surrounding
                // whitespace would no longer compare equal.
                List<String> lines = new ArrayList<String>();
                // load the file
                BufferedReader br = null;

                try
                {
                    br = new BufferedReader(new FileReader(licFile));
                    String line = null;

                    while ((line = br.readLine()) != null)
                    {
                        line = line.trim();

                        if (line.length() <= 0 || !line.startsWith(""))
                        {
                            continue;
                        }
                        lines.add(line);
                    }
                }
                catch (Exception sce)
                {
                }
                finally
                {
                    try
                    {
                        if (br != null)
                        {
                            br.close();
                            br = null;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                // contains compares whole lines with equals, so only a line identical to the one
                // just written counts.
                if (lines.contains(toLog))
                {
                    verified = true;
                }
            }
        }
        catch (Exception e)
        {
        }
        return verified;
    }

    /**
     * Loads and consumes the stored reports. It reads the non-empty lines that pass the filter and
     * deletes the file before decoding anything. It then decrypts each line with a key derived
     * from the admin GUID and keeps lines with the expected prefix, suffix and at least four
     * fields: field 2 is a time in milliseconds and field 3 is Base64 text. The result is never
     * null; it is empty on any failure.
     */
    private final List<DelayedLogLine> readDelayedLogLines()
    {
        List<DelayedLogLine> dLogLines = new ArrayList<DelayedLogLine>();
        try
        {
            File licFile = getLicenseFile();
            // A missing file returns an empty list without touching the disk.
            if (licFile != null && licFile.exists())
            {
                List<String> lines = new ArrayList<String>();
                // load the file
                BufferedReader br = null;

                try
                {
                    br = new BufferedReader(new FileReader(licFile));
                    String line = null;

                    while ((line = br.readLine()) != null)
                    {
                        line = line.trim();

                        if (line.length() <= 0 || line.startsWith(""))
                        {
                            continue;
                        }
                        lines.add(line);
                    }
                }
                catch (Exception sce)
                {
                }
                finally
                {
                    try
                    {
                        if (br != null)
                        {
                            br.close();
                            br = null;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                // The file is deleted right after reading and before decoding, so lines that later
                // fail to decode are gone. writeDelayedLogLines relies on this delete before it
                // appends the merged list.
                try
                {
                    licFile.delete();
                }
                catch (Exception ke)
                {
                }

                if (lines.size() > 0)
                {
                    // next validate lines and get unencrypted lines
                    String key = Server.getInstance().getAdminGUID();

                    // Without an admin GUID nothing can be decoded and an empty list is returned,
                    // although the file has already been deleted.
                    if (key != null)
                    {
                        key += "";
                        key += RTMPRequestAdapter.fN(ModuleConnect.getN(169));

                        byte[] bkey = MD5DigestUtils.generateHashBytes(key);

                        Iterator<String> it = lines.iterator();

                        while (it.hasNext())
                        {
                            String line = it.next();
                            String res = line;

                            // decrypt the hex encoded line
                            try
                            {
                                // A new instance keyed with the first 16 bytes of the digest is
                                // made for every line, because writeDelayedLogLines encrypts each
                                // line with its own fresh instance. The same encrypt call is used
                                // to reverse the operation.
                                RC4 rc = new RC4();
                                rc.setKey(bkey, 0, 16);
                                // If hex decoding throws, res keeps the raw line, and the raw line
                                // must then pass the same prefix and suffix tests.
                                byte[] inb = BufferUtils.decodeHexString(line);

                                rc.encrypt(inb, 0, inb.length);
                                res = new String(inb);
                            }
                            catch (Exception df)
                            {
                            }

                            // A line that decrypted to the wrong content, for example one written
                            // with a different admin GUID, fails this prefix test and is dropped.
                            if (res == null || (!res.startsWith(JSON.subSequence("", 53 * 53))))
                                continue;

                            if (!res.endsWith(JSON.subSequence("", -20 - 16)))
                                continue;

                            // At least four pieces are needed, because indices 2 and 3 are read;
                            // extra pieces are ignored.
                            String[] paylod = res.split(Base64.regionMatches(15 * 19, ""));
                            if (paylod.length < 4)
                                continue;

                            // An unparseable time leaves 0, so the stored report is dated at epoch
                            // zero rather than dropped.
                            long lcl = 0;
                            try
                            {
                                lcl = Long.parseLong(paylod[2]);
                            }
                            catch (Exception ne)
                            {
                            }
                            Date miliTime = null;
                            String log = null;
                            try
                            {
                                // The Date is always created once this point is reached; log stays
                                // null only when Base64 decoding throws, and the line is then
                                // skipped.
                                miliTime = new Date(lcl);
                                log = new String(Base64.decode(paylod[3]));
                            }
                            catch (Exception gex)
                            {
                            }
                            if (miliTime == null || log == null)
                                continue;

                            DelayedLogLine dll = new DelayedLogLine();
                            // The timestamp is formatted in GMT with a looked-up pattern plus a
                            // suffix and is later sent as the date line by reportDelayedLine.
                            FastDateFormat simple = FastDateFormat.getInstance(Base64.regionMatches(1303 / 192, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
                            dll.time = miliTime;
                            dll.timestamp = simple.format(miliTime) + JSON.subSequence("", 63 - -57);
                            dll.payload = log;
                            dLogLines.add(dll);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return dLogLines;
    }

    /**
     * Merges the reports already stored, which readDelayedLogLines reads and deletes, with the new
     * ones. It keeps only the last ten and appends each as an encrypted, hex-encoded line. Because
     * the file was just deleted, the append effectively rewrites it. Entries with a null payload
     * or time are skipped, and nothing happens without an admin GUID.
     */
    private final void writeDelayedLogLines(List<DelayedLogLine> dlls)
    {
        try
        {
            File licFile = getLicenseFile();
            if (licFile != null)
            {
                // The GUID is checked before the file is read, so with no GUID the stored reports
                // stay on disk and the new ones are not saved.
                String key = Server.getInstance().getAdminGUID();
                if (key != null)
                {
                    key += "";
                    key += RTMPRequestAdapter.fN(ModuleConnect.getN(169));
                    // get list from file first
                    List<DelayedLogLine> readed = this.readDelayedLogLines();
                    // Stored reports come first and new ones are added after them, so the list
                    // runs from oldest to newest.
                    if (readed != null)
                    {
                        readed.addAll(dlls);
                    }
                    else
                    {
                        return;
                    }
                    // Removing from the front keeps the newest ten. For example, 8 stored reports
                    // plus 5 new ones make 13, and three removals drop the three oldest stored
                    // reports.
                    while (readed.size() > 10)
                    {
                        readed.remove(0);
                    }
                    // set the rest
                    byte[] bkey = MD5DigestUtils.generateHashBytes(key);
                    BufferedWriter bw = null;
                    try
                    {
                        FileWriter fw = new FileWriter(licFile, true);
                        bw = new BufferedWriter(fw);
                        Iterator<DelayedLogLine> iterator = readed.iterator();
                        while (iterator.hasNext())
                        {
                            DelayedLogLine dl = (DelayedLogLine) iterator.next();
                            // A report without a payload or time cannot be formatted and is left
                            // out of the rewritten file.
                            if (dl.payload == null || dl.time == null)
                                continue;
                            // The payload is Base64-encoded with option value 8 before encryption,
                            // and readDelayedLogLines reverses it with Base64.decode.
                            String content = Base64.encodeBytes(dl.payload.getBytes(), 8);

                            // The line is built so that readDelayedLogLines can split it and find
                            // the time at index 2 and the payload at index 3, between the prefix
                            // and suffix it checks.
                            String toWrite = Base64.regionMatches(11 * 3, "") + dl.time.getTime() + "" + content + JSON.subSequence("", 33 - 32);

                            // Each line gets its own instance with the same 16-byte key, matching
                            // the per-line decryption in readDelayedLogLines.
                            RC4 rc = new RC4();
                            rc.setKey(bkey, 0, 16);
                            byte[] inb = toWrite.getBytes();
                            rc.encrypt(inb, 0, inb.length);
                            // convert to string
                            toWrite = BufferUtils.encodeHexString(inb);
                            // Hex encoding guarantees the encrypted bytes contain no line breaks,
                            // so each report stays on one line for readLine.
                            bw.write(toWrite + "\n");
                        }
                    }
                    catch (Exception ioe)
                    {
                    }
                    // close
                    try
                    {
                        if (bw != null)
                        {
                            bw.close();
                            bw = null;
                        }
                    }
                    catch (Exception ie)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Uploads one report; it must follow successful validation on the same session, because the
     * body is encrypted with session.encodeToStr. The header carries the command and a report
     * stage value. data gains a flag line and, when hasDate is true, a date line, and the whole
     * text is sent as the request body. It returns 0, 4 for a failed request, 5 for a wrong
     * status, or 1 for other exceptions.
     */
    private final int reportDelayedLine(String urlBase, SubSes session, StringBuffer data, boolean hasDate, String date)
    {
        int result = 0x1;
        try
        {
            HashMap<String, List<String>> respParams = new HashMap<String, List<String>>();
            Map<String, String> reqParams = new HashMap<String, String>();
            Map<String, String> fields = new HashMap<String, String>();

            String action = RTMPRequestAdapter.fN(ModuleConnect.getNS(13));
            String command = RTMPRequestAdapter.fN(ModuleConnect.getNS(35));
            String clientNonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(19));
            String nonce = RTMPRequestAdapter.fN(ModuleConnect.getNS(25));

            fields.put(action, command);
            fields.put(clientNonce, nonce);

            String content = buildQueryString(fields);
            String reqContent = RTMPRequestAdapter.fN(ModuleConnect.getNS(10));
            reqParams.put(reqContent, content);

            String reqCookie = RTMPRequestAdapter.fN(ModuleConnect.getNS(12));
            reqParams.put(reqCookie, session.getCookieValues());

            // The extra lines are appended to the caller's StringBuffer, which is modified in
            // place.
            String rlog = RTMPRequestAdapter.fN(ModuleConnect.getN(159));
            // hasDate chooses between two looked-up flag values, so the host can tell a replayed
            // stored report from a current one.
            data.append(rlog + "" + ((hasDate == true) ? Base64.regionMatches(50 + 42, "") : Base64.regionMatches(474 / 158, "")) + "\n");

            if (hasDate)
            {
                String dateS = RTMPRequestAdapter.fN(ModuleConnect.getN(160));
                data.append(dateS + "" + date + "\n");
            }
            // The text is converted with the platform default charset before encoding, and the
            // encoded string is converted again when sent.
            byte[] gd = data.toString().getBytes();
            String encData = session.encodeToStr(gd, 0, gd.length);

            try
            {
                // This is the only request in the class with a body and an explicit method;
                // httpRequest adds the length header for it.
                httpRequest(urlBase, Base64.regionMatches(19 - -42, ""), encData.getBytes(), reqParams, respParams);
            }
            catch (Exception connErr)
            {
                return 0x4;
            }

            Map<?, ?> headerParams = session.processHeaders(respParams);

            String headparamerr = (String) headerParams.get(Base64.regionMatches(-34 - 57, ""));
            if (!headparamerr.equals(Base64.regionMatches(106 - 68, "")))
            {
                return 0x5;
            }
        }
        catch (Exception excep)
        {
            return result;
        }
        result = 0x0;
        return result;
    }

    /**
     * Compares trackerData with lc XOR a signature from sinfo at offset 11 for every byte of lc.
     * For example, with a 20-byte signature, byte 9 uses signature[0]. Each mismatching byte logs
     * block B and, unless the licence text contains a marker, logs an error and exits with status
     * 10. trackerData shorter than lc throws an index exception to the caller.
     */
    private final void verifyChecksum(byte[] trackerData)
    {
        byte[] cs = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, cs, 0, ModuleConnect.lc.length);

        // The signature is read from sinfo as a BigInteger; a missing entry throws a
        // NullPointerException straight out of cs.
        byte[] psig = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", 459 / 79))).toByteArray();

        for (int n = 0; n < cs.length; n++)
        {
            byte b = cs[n];
            byte pv = psig[(n + 11) % psig.length];
            b ^= pv;
            cs[n] = b;
        }

        // With the marker present, the loop continues after a mismatch, so block B is logged once
        // for every differing byte.
        for (int n = 0; n < ModuleConnect.lc.length; n++)
        {
            if (trackerData[n] != cs[n])
            {
                this.logErrorBlockB();
                String serverKey = (String) MediaStreamBase.sinfo.get("");
                BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                byte[] sign = sign_big.toByteArray();
                String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                {
                    WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 22 + 75));
                    System.exit(10);
                }
            }
        }
    }

    /**
     * Runs checkUsbKeys off the caller's thread when pg decides a recheck is due. It clears the
     * running flags before acting on the result, so a later pg call can start a new check. Status
     * 8 logs block C; statuses 7 and 8 log an error and end the process with status 10; any other
     * result is ignored.
     */
    class ValidationThread extends Thread
    {

        SubCL owner = null;

        public ValidationThread(SubCL owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            // checkUsbKeys runs without holding the owner lock, so pg calls made meanwhile return
            // early because checkInProgress is still true.
            int status = owner.checkUsbKeys();

            // The flags are cleared under the same lock pg uses, so pg cannot see checkInProgress
            // false while checkThread still refers to this thread.
            synchronized (owner)
            {
                owner.checkInProgress = false;
                owner.checkThread = null;
            }

            // Block C is logged here and the exit follows, so a status of 8 both logs block C and
            // ends the process.
            if (status == 0x8)
            {
                logErrorBlockC();
            }

            if (status == 0x7 || status == 0x8)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1067 / 219));
                System.exit(10);
            }
        }
    }

    /**
     * The thread currently running a background check. pg sets it and ValidationThread clears it,
     * always under this object's lock.
     */
    private ValidationThread checkThread = null;

    /**
     * Starts a background check only when cs has succeeded once, no check is running, the interval
     * is positive and at least one interval has passed since lastCheckTime. For example, with an
     * interval of 3600000, a lastCheckTime of 1000000 and a current time of 4000000, the 3000000
     * ms elapsed is too short and nothing starts. Exceptions are swallowed.
     */
    public void pg()
    {
        try
        {
            long curTime = System.currentTimeMillis();
            synchronized (this)
            {
                if (lastCheckTime == -1L || checkInProgress || checkInterval <= 0 || (curTime - lastCheckTime) < checkInterval)
                    return;
                // The time is taken when the check starts, not when it ends, so the next check
                // becomes due one interval after this start.
                lastCheckTime = curTime;
                checkInProgress = true;
                checkThread = new ValidationThread(this);
                // As a daemon thread, it does not keep the JVM alive if the server shuts down
                // while a check is running.
                checkThread.setDaemon(true);
                checkThread.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Collects the non-blank lookups 67 to 76. Each is printed to standard output and given a
     * trailing space before being appended. The result is prefixed with the id, or with guid when
     * one is given, and logged as an error. Every call in this class passes a null guid, so the
     * numeric form is used.
     */
    private final void logCodedError(int id, String guid)
    {
        String completion = "";
        for (int n = 67; n <= 76; n++)
        {
            String tv = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
            if (!tv.trim().equals(""))
            {
                System.out.println(tv);
                if (!tv.endsWith(" "))
                    tv += " ";
                completion += tv;
            }
        }
        // The id is written in decimal; for example, an id of 0x6 produces the text 6 followed by
        // the looked-up separator.
        if (guid == null)
            guid = "" + id + Base64.regionMatches(146 / 32, "") + completion;
        else
            guid = "" + guid + Base64.regionMatches(101 + 111, "") + completion;
        // Only one trailing space is removed, the one added after the last fragment.
        if (guid.endsWith(" "))
            guid = guid.substring(0, guid.length() - 1);
        WMSLoggerFactory.getLogger(null).error(guid);
    }

    /**
     * Logs lookups 86 to 94 as one error line, with each non-blank fragment also printed on its
     * own to standard output. Used for a checksum mismatch and for status 3 or 7 from
     * checkUsbKeys.
     */
    private final void logErrorBlockB()
    {
        String completion = "";

        for (int n = 86; n <= 94; n++)
        {
            String tv = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
            if (!tv.trim().equals(""))
            {
                System.out.println(tv);
                if (!tv.endsWith(" "))
                    tv += " ";
                completion += tv;
            }
        }
        if (completion.endsWith(" "))
            completion = completion.substring(0, completion.length() - 1);
        WMSLoggerFactory.getLogger(null).error(completion);
    }

    /**
     * Same assembly as block B, over lookups 200 to 207. Used when checkUsbKeys returns 8, meaning
     * the key device entry exists but no key passed.
     */
    private final void logErrorBlockC()
    {
        String completion = "";

        for (int n = 200; n <= 207; n++)
        {
            String tv = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
            if (!tv.trim().equals(""))
            {
                System.out.println(tv);
                if (!tv.endsWith(" "))
                    tv += " ";
                completion += tv;
            }
        }
        if (completion.endsWith(" "))
            completion = completion.substring(0, completion.length() - 1);
        WMSLoggerFactory.getLogger(null).error(completion);
    }

    /**
     * Same assembly over lookups 77 to 85. cs uses it for any failing status other than 3, 7 or 8.
     */
    private final void logErrorBlockA()
    {
        String completion = "";

        for (int n = 77; n <= 85; n++)
        {
            String tv = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
            if (!tv.trim().equals(""))
            {
                System.out.println(tv);
                if (!tv.endsWith(" "))
                    tv += " ";
                completion += tv;
            }
        }
        if (completion.endsWith(" "))
            completion = completion.substring(0, completion.length() - 1);
        WMSLoggerFactory.getLogger(null).error(completion);
    }

    /**
     * Entry point for the initial check. It verifies trackerData, collects the host identity, runs
     * checkUsbKeys and possibly forgives a failure, and sets checkInterval from the licence text.
     * On failure it logs a message block. On success it masks trackerData in place, queues a copy
     * of it with this instance, and sets lastCheckTime, which is what allows pg to schedule later
     * checks.
     */
    public void cs(byte[] trackerData)
    {
        // This must run first because it may end the process before anything else happens, and it
        // needs trackerData before it is modified in place below.
        verifyChecksum(trackerData);
        // Identity must be collected before checkUsbKeys, because every SubSes built there copies
        // serialNumber, macAddress and the version string from these fields.
        this.collectSystemInfo();
        boolean check = true;

        int status = checkUsbKeys();
        if (status != 0)
        {
            try
            {
                // Statuses 3 and 7 mean a host rejected the validation, and they are never
                // forgiven. Any other non-zero status becomes 0 when the licence text contains a
                // particular marker.
                if (status == 0x3 || status == 0x7)
                {
                }
                else
                {
                    String serverKey = (String) MediaStreamBase.sinfo.get("");
                    BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                    byte[] sign = sign_big.toByteArray();
                    String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                    if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
                    {
                        status = 0;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // determine the frequency with which we check the authorization
        try
        {
            String serverKey = (String) MediaStreamBase.sinfo.get("");
            BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
            byte[] sign = sign_big.toByteArray();
            String origSig = RTMPRequestAdapter.fS(sign, serverKey);

            // The two characters starting 8 positions after the marker's start are read as a
            // number of hours. For example, 24 gives 24 * 60 * 60 * 1000 = 86400000 ms, and 00
            // gives 0, which stops pg from ever starting a check. Non-numeric characters leave
            // chkFreq at 1. Text too short for the substring throws, and the interval is then left
            // unchanged.
            if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
            {
                int offs = origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
                String fs = origSig.substring(offs + 8, offs + 10);
                int chkFreq = 1;
                try
                {
                    chkFreq = Integer.parseInt(fs);
                }
                catch (Exception e)
                {
                }

                checkInterval = chkFreq * 60 * 60 * 1000; // interval in hours
            }
        }
        catch (Exception e)
        {
        }

        if (status != 0)
        {
            // Status 8 selects block C, statuses 3 and 7 select block B, and every other failure
            // selects block A. The chosen block is logged, and a failed check skips the queuing
            // below and leaves lastCheckTime unset.
            switch (status)
            {
                case 0x8:
                    this.logErrorBlockC();
                    break;
                case 0x3:
                case 0x7:
                    this.logErrorBlockB();
                    break;
                default:
                    this.logErrorBlockA();
                    break;
            }
            check = false;
        }

        if (check)
        {

            // trackerData is XORed in place with a signature from sinfo at offset 8. For example,
            // byte 0 uses signature[8] and, with a 16-byte signature, byte 10 uses signature[2].
            // The caller's array is therefore changed.
            byte[] signature = ((BigInteger) MediaStreamBase.sinfo.get(JSON.subSequence("", -60 - -40))).toByteArray();
            for (int n = 0; n < trackerData.length; n++)
            {
                byte b = trackerData[n];
                int pos = n + 8;
                byte pv = signature[pos % signature.length];
                b ^= pv;
                trackerData[n] = b;
            }

            // For each key in this map from sinfo that matches the looked-up name, the list under
            // it receives a copy of the masked data followed by this instance. The pair is added
            // under the list's lock so the two stay adjacent when other threads add to the list.
            Map<String, List<Object>> sess = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(Base64.regionMatches(47 * 55, ""));
            if (sess != null)
            {
                Iterator<String> iter = sess.keySet().iterator();
                while (iter.hasNext())
                {
                    String ent = (String) iter.next();
                    if (ent.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
                    {
                        // queue a copy of the checker data together with this instance
                        List<Object> entries = (List<Object>) sess.get(ent);

                        // A copy is queued so that later changes to the caller's array do not
                        // affect the queued data.
                        byte[] bChecksum = new byte[trackerData.length];
                        System.arraycopy(trackerData, 0, bChecksum, 0, trackerData.length);
                        synchronized (entries)
                        {
                            entries.add(bChecksum);
                            entries.add(this);
                        }
                    }

                }
            }
            // lastCheckTime is set only on this passing path, which is what lets pg begin
            // scheduling rechecks.
            synchronized (this)
            {
                lastCheckTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Builds the identity that each SubSes receives: a product, version and build string, the
     * serial from sinfo, and every non-zero hardware address found by enumerating network
     * interfaces. The addresses are read through a method looked up by name, converted to
     * upper-case hex, sorted and joined. The fields are assigned at the end even after an
     * enumeration failure, which logs code 6 and, unless the licence marker is present, exits with
     * status 10.
     */
    private final void collectSystemInfo()
    {
        String pcs = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.subSequence("", 53 * 17) + ReleaseInfo.getBuildNumber();
        String pMacAddress = null;
        String psn = (String) MediaStreamBase.sinfo.get(JSON.subSequence("", 47 * 43));
        try
        {
            // A TreeSet removes duplicate addresses and keeps them in sorted order, so the joined
            // value is the same whatever order the interfaces are listed in.
            SortedSet<String> macAddresses = new TreeSet<String>();

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements())
            {
                try
                {
                    NetworkInterface ni = interfaces.nextElement();
                    // A null interface logs code 1 and exits unless the marker is present. If
                    // execution continues, the getClass call below throws, and the inner catch
                    // skips this interface.
                    if (ni == null)
                    {
                        logCodedError(0x1, null);

                        String serverKey = (String) MediaStreamBase.sinfo.get("");
                        BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                        byte[] sign = sign_big.toByteArray();
                        String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                        if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 3 * 49));
                            System.exit(10);
                        }
                    }
                    Class<?> cls = ni.getClass();
                    if (cls == null)
                    {
                        logCodedError(0x2, null);

                        String serverKey = (String) MediaStreamBase.sinfo.get("");
                        BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                        byte[] sign = sign_big.toByteArray();
                        String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                        if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-21 - -2, ""));
                            System.exit(10);
                        }
                    }
                    // getMethod signals a missing method by throwing; the inner catch then skips
                    // this interface and moves on to the next.
                    Method method = cls.getMethod(Base64.regionMatches(-26 - 9, ""));
                    if (method == null)
                    {
                        logCodedError(0x3, null);

                        String serverKey = (String) MediaStreamBase.sinfo.get("");
                        BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
                        byte[] sign = sign_big.toByteArray();
                        String origSig = RTMPRequestAdapter.fS(sign, serverKey);

                        if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                        {
                            WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 58 - 54));
                            System.exit(10);
                        }
                    }

                    // A null result, for an interface without an address, skips the interface.
                    byte[] macAddress = (byte[]) method.invoke(ni);
                    if (macAddress == null)
                    {
                        continue;
                    }
                    String pMacAddressTmp = null;
                    boolean allZeros = true;

                    for (int i = 0; i < macAddress.length; i++)
                    {
                        // Masking with 0xFF turns a negative byte into 128 to 255, so byte -1
                        // becomes FF rather than a sign-extended value.
                        int cval = (macAddress[i] & 0xFF);
                        if (cval > 0)
                            allZeros = false;
                        String ent = Integer.toHexString(cval).toUpperCase();
                        if (ent.length() < 2)
                        {
                            ent = "" + ent;
                        }
                        pMacAddressTmp = (((i > 0) ? pMacAddressTmp + "" : "") + ent);
                    }

                    // Addresses whose every byte is zero are left out, so they never become part
                    // of the identity.
                    if (!allZeros)
                    {
                        macAddresses.add(pMacAddressTmp);
                    }
                }
                catch (Exception e)
                {
                }

            }

            // The sorted addresses are joined in ascending order. Only when the set is empty does
            // the fallback value below take their place.
            Iterator<String> mai = macAddresses.iterator();
            while (mai.hasNext())
            {
                String ent = (String) mai.next();
                if (pMacAddress == null)
                {
                    pMacAddress = "";
                }
                else
                {
                    pMacAddress += "";
                }
                pMacAddress += ent;
            }
            if (pMacAddress == null)
            {
                pMacAddress = JSON.subSequence("", 64 + 43);
            }
        }
        catch (Exception e)
        {
            // An exception from enumerating the interfaces leaves pMacAddress null or partly
            // built, and that is what gets stored below if the process continues.
            logCodedError(0x6, null);
            String serverKey = (String) MediaStreamBase.sinfo.get("");
            BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
            byte[] sign = sign_big.toByteArray();
            String origSig = RTMPRequestAdapter.fS(sign, serverKey);

            if (origSig.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-8 - 51, ""));
                System.exit(10);
            }
        }

        // These fields are assigned unconditionally, so a later check always sees the values from
        // the most recent call.
        wowzaVersion = pcs;
        macAddress = pMacAddress;
        serialNumber = psn;
        serverGuid = Server.getInstance().getServerGUID();
        sessionGuid = Server.getInstance().getSessionGUID();

    }

    /**
     * Returns the check status: 0 for a pass, 8 when the key device entry exists but no key
     * passed, and otherwise the last host's code (1 to 7). When sinfo lists the key device entry,
     * it tests up to ten stored keys against the device and returns without any network traffic.
     * Otherwise it contacts each configured host in turn through checkHost. If every host fails at
     * the first or second stage, the current report is stored locally for later.
     */
    private final int checkUsbKeys()
    {
        int status = 0x1;
        try
        {
            // A missing map skips the device test entirely and leaves status 1 for the network
            // phase.
            Map<String, List<String>> usbList = (Map<String, List<String>>) MediaStreamBase.sinfo.get(JSON.subSequence("", -26 - -48));
            if (usbList != null)
            {
                Iterator<String> iter = usbList.keySet().iterator();
                while (iter.hasNext())
                {
                    String ent = (String) iter.next();
                    // Only the matching entry is processed, and the break at the end of this block
                    // stops the scan after it.
                    if (ent.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
                    {
                        List<String> ents = (List<String>) usbList.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
                        // determine the number of entries available
                        class LocalUSBKey
                        {

                            /**
                             * Holds one stored key: its hex key and id, their decoded bytes and
                             * the key number. A keyID of 0 or less means any device key number is
                             * accepted.
                             */
                            String hexKey = null;
                            String hexId = null;
                            byte[] keyBytes = null;
                            byte[] bId = null;
                            int keyID = 0;
                        }
                        // At most ten keys are kept; the loop below stops once ten are filled, and
                        // any further triples are ignored.
                        LocalUSBKey[] datas = new LocalUSBKey[10];
                        int validEntries = 0;
                        // The list is read in triples of marker, hex key and hex id. With seven
                        // entries, triples start at indices 0 and 3 and the seventh entry is
                        // ignored. A triple whose first element fails the marker comparison ends
                        // the scan.
                        for (int n = 0; n + 3 <= ents.size(); n += 3)
                        {
                            // entries are read up to the first one without the marker
                            if (!"".equals(ents.get(n + 0)))
                                break;

                            LocalUSBKey lk = new LocalUSBKey();
                            lk.hexKey = (String) ents.get(n + 1);
                            lk.hexId = (String) ents.get(n + 2);

                            // When the hex key fails the comparison, keyBytes stays null and keyID
                            // stays 0, so the device's own key number is accepted later. A hex id
                            // that cannot be decoded throws and ends the whole device phase
                            // through the outer catch.
                            lk.keyBytes = "".equals(lk.hexKey) ? null : BufferUtils.decodeHexString(lk.hexKey);
                            lk.bId = BufferUtils.decodeHexString(lk.hexId);

                            if (!"".equals(lk.hexKey))
                                lk.keyID = BufferUtils.byteArrayToInt(lk.keyBytes);

                            datas[validEntries] = lk;
                            validEntries++;
                            // The cap matches the size of datas, so validEntries can never index
                            // past its end.
                            if (validEntries >= datas.length)
                                break;
                        }
                        // With no usable triple, a warning is logged and status stays 1, which
                        // becomes 8 below.
                        if (validEntries > 0)
                        {
                            // test each key
                            for (int i = 0; i < validEntries; i++)
                            {
                                LocalUSBKey lk = datas[i];

                                Method close = null;
                                Method open = null;
                                Method setDir = null;

                                Method setKey = null;
                                Method setRange = null;

                                Method transStep1 = null;
                                Method transStep2 = null;
                                Method transStep3 = null;
                                Method getEntropy = null;

                                Method sessA = null;
                                Method sessB = null;

                                // set once the device session needs closing
                                boolean opened = false;

                                Object key = null;
                                Object[] args = null;
                                int openResult = 0;

                                short[] wKeyID = new short[1];
                                long lResult = 0;

                                // Seeded from the current time; it supplies the random challenge
                                // values and the round choices for this key.
                                Random rand = new Random(System.currentTimeMillis());
                                // Every failure inside this labelled block breaks out of it.
                                // Status then stays non-zero, and the loop moves on to the next
                                // stored key, closing the device first if it was opened.
                                checkKey:
                                {
                                    try
                                    {
                                        Class<?> c = null;
                                        // The class loaded depends on the prefix of
                                        // Bootstrap.getNativeOS(), so each platform family uses
                                        // its own device class.
                                        if (Bootstrap.getNativeOS().startsWith(JSON.subSequence("", 424 / 75)))
                                            c = Class.forName(RTMPRequestAdapter.fN(ModuleConnect.getN(183)));
                                        else
                                            c = Class.forName(RTMPRequestAdapter.fN(ModuleConnect.getN(228)));

                                        if (c == null)
                                        {
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
                                            break checkKey;
                                        }
                                        // newInstance runs the class's no-argument constructor.
                                        // Any failure there or while resolving a method is caught
                                        // below, and key or a method reference stays null.
                                        key = c.newInstance();
                                        Class<?>[] classParams = new Class<?>[1];
                                        classParams[0] = String.class;
                                        open = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), classParams);

                                        classParams = new Class<?>[1];
                                        classParams[0] = String.class;
                                        setDir = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), classParams);

                                        classParams = new Class<?>[1];
                                        classParams[0] = String.class;
                                        setKey = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), classParams);

                                        getEntropy = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));

                                        classParams = new Class<?>[2];
                                        classParams[0] = short[].class;
                                        classParams[1] = int[].class;
                                        transStep1 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), classParams);

                                        classParams = new Class<?>[3];
                                        classParams[0] = short[].class;
                                        classParams[1] = int[].class;
                                        classParams[2] = int[].class;
                                        transStep2 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), classParams);

                                        classParams = new Class<?>[3];
                                        classParams[0] = short[].class;
                                        classParams[1] = int[].class;
                                        classParams[2] = int[].class;

                                        transStep3 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), classParams);

                                        classParams = new Class<?>[3];
                                        classParams[0] = short[].class;
                                        classParams[1] = short[].class;
                                        classParams[2] = short[].class;
                                        setRange = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), classParams);

                                        classParams = new Class<?>[1];
                                        classParams[0] = short[].class;
                                        close = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), classParams);

                                        classParams = new Class<?>[7];
                                        classParams[0] = short[].class;
                                        classParams[1] = int[].class;
                                        classParams[2] = int[].class;
                                        classParams[3] = short[].class;
                                        classParams[4] = short[].class;
                                        classParams[5] = short[].class;
                                        classParams[6] = short[].class;
                                        sessA = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), classParams);

                                        classParams = new Class<?>[7];
                                        classParams[0] = short[].class;
                                        classParams[1] = int[].class;
                                        classParams[2] = int[].class;
                                        classParams[3] = short[].class;
                                        classParams[4] = short[].class;
                                        classParams[5] = short[].class;
                                        classParams[6] = short[].class;
                                        sessB = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), classParams);
                                    }
                                    catch (Exception class_err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210)) + class_err.toString());
                                    }
                                    if (key == null)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
                                        // device not installed
                                        break checkKey;
                                    }
                                    // All eleven methods must resolve; otherwise the device
                                    // interface is treated as unsupported for this key.
                                    if (open == null ||
                                        setDir == null ||
                                        setKey == null ||
                                        getEntropy == null ||
                                        transStep1 == null ||
                                        transStep2 == null ||
                                        transStep3 == null ||
                                        setRange == null ||
                                        close == null ||
                                        sessA == null ||
                                        sessB == null)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
                                        // device API not supported
                                        break checkKey;
                                    }

                                    try
                                    {
                                        args = new Object[1];
                                        // open receives the native OS name followed by the
                                        // architecture, so the device class can select
                                        // platform-specific code.
                                        args[0] = Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture();
                                        open.invoke(key, args);
                                    }
                                    catch (Exception call_err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(184)) + JSON.subSequence("", 1287 / 213) + call_err.toString());
                                        // device problem
                                        break checkKey;
                                    }
                                    try
                                    {
                                        args = new Object[1];
                                        args[0] = Bootstrap.getServerHome(1);
                                        setDir.invoke(key, args);
                                    }
                                    catch (Exception call_err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(185)) + Base64.regionMatches(59 * 29, "") + call_err.toString());
                                        // device problem
                                        break checkKey;
                                    }
                                    try
                                    {
                                        args = new Object[1];
                                        args[0] = RTMPRequestAdapter.fN(ModuleConnect.getN(199));
                                        setKey.invoke(key, args);
                                    }
                                    catch (Exception call_err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(186)) + Base64.regionMatches(106 - 35, "") + call_err.toString());
                                        // device problem
                                        break checkKey;
                                    }
                                    try
                                    {
                                        // A null result counts as -1. Codes 1 to 4 and -1 each log
                                        // their own warning and give up on this key. Only 0
                                        // continues, and any other value falls through to default
                                        // with no log.
                                        Object ret = getEntropy.invoke(key);
                                        openResult = (ret == null) ? -1 : ((Integer) ret).intValue();
                                    }
                                    catch (Exception call_err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(187)) + Base64.regionMatches(593 / 109, "") + call_err.toString());
                                        // device problem
                                        break checkKey;
                                    }
                                    switch (openResult)
                                    {
                                        case -1:
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
                                            break;
                                        case 1:
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
                                            break;
                                        case 2:
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
                                            break;
                                        case 3:
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
                                            break;
                                        case 4:
                                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
                                            break;
                                        case 0:
                                        {
                                            // The device calls report their results through
                                            // one-element arrays. wKeyID is the device handle that
                                            // every later call shares, and deviceKeyId receives
                                            // the key number the device reports.
                                            int[] deviceKeyId = new int[1];
                                            int[] miscs = new int[2];

                                            short[] temp1 = new short[1];
                                            short[] temp2 = new short[1];
                                            // Fixed values passed to setRange further down; the
                                            // short type keeps them within 16 bits.
                                            temp1[0] = 17415;
                                            temp2[0] = -4036;

                                            // Three byte tables are decoded from lookups. bArr1
                                            // and bArr2 are mixed into the two hashes, and bArr3
                                            // supplies the data words for round 0.
                                            byte[] bArr1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
                                            byte[] bArr2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
                                            byte[] bArr3 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));

                                            try
                                            {
                                                args = new Object[2];
                                                args[0] = wKeyID;
                                                args[1] = deviceKeyId;

                                                Object ret = transStep1.invoke(key, args);
                                                lResult = (ret == null) ? -1L : ((Integer) ret).intValue();
                                            }
                                            catch (Exception err)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(188)) + JSON.subSequence("", 49 - 60) + err.toString());
                                                break;
                                            }
                                            if (lResult != 0)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
                                                break;
                                            }

                                            try
                                            {
                                                args = new Object[3];
                                                args[0] = wKeyID;
                                                args[1] = deviceKeyId;
                                                args[2] = miscs;

                                                Object ret = transStep2.invoke(key, args);
                                                lResult = (ret == null) ? -1L : ((Integer) ret).intValue();
                                            }
                                            catch (Exception err)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(189)) + JSON.subSequence("", 55 + 84) + err.toString());
                                                break;
                                            }
                                            if (lResult != 0)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
                                                break;
                                            }
                                            // When a specific key number is expected and the
                                            // device reports another, one further call is made.
                                            // The loop condition maxTry <= 0 is false after the
                                            // first pass, so transStep3 runs only once.
                                            if (lk.keyID > 0 && lk.keyID != deviceKeyId[0])
                                            {
                                                // need to try and find a key that matches
                                                int maxTry = 0;
                                                do
                                                {
                                                    try
                                                    {
                                                        args = new Object[3];
                                                        args[0] = wKeyID;
                                                        args[1] = deviceKeyId;
                                                        args[2] = miscs;

                                                        Object ret = transStep3.invoke(key, args);
                                                        lResult = (ret == null) ? -1L : ((Integer) ret).intValue();
                                                    }
                                                    catch (Exception err)
                                                    {
                                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(190)) + Base64.regionMatches(326 / 58, "") + err.toString());
                                                        break;
                                                    }
                                                    maxTry++;
                                                }
                                                while (lk.keyID != deviceKeyId[0] && lResult == 0 && maxTry <= 0);
                                            }
                                            // If the number still differs and other stored keys
                                            // remain, this key is abandoned without opening, so
                                            // the next stored key gets its turn. For the last key,
                                            // the mismatch is logged below instead.
                                            if (lk.keyID > 0 && lk.keyID != deviceKeyId[0] && i < validEntries - 1)
                                            {
                                                // try the next key
                                                break;
                                            }

                                            // This passes when no key number was stored or when
                                            // the numbers match; otherwise it logs both numbers in
                                            // hex and gives up on the key.
                                            if (!(lk.keyID <= 0 || deviceKeyId[0] == lk.keyID))
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222)) + Integer.toHexString(deviceKeyId[0]) + JSON.subSequence("", 276 / 56) + Integer.toHexString(lk.keyID));
                                                break;
                                            }

                                            // The key bytes are replaced by the device's number in
                                            // big-endian order. For example, 0x12345678 becomes 12
                                            // 34 56 78. hash1 is computed from these bytes, not
                                            // from the stored hex key.
                                            lk.keyBytes = new byte[4];
                                            lk.keyBytes[0] = (byte) ((deviceKeyId[0] >> 24) & 0xFF);
                                            lk.keyBytes[1] = (byte) ((deviceKeyId[0] >> 16) & 0xFF);
                                            lk.keyBytes[2] = (byte) ((deviceKeyId[0] >> 8) & 0xFF);
                                            lk.keyBytes[3] = (byte) ((deviceKeyId[0] >> 0) & 0xFF);
                                            lk.keyID = deviceKeyId[0];

                                            try
                                            {
                                                args = new Object[3];
                                                args[0] = wKeyID;
                                                args[1] = temp1;
                                                args[2] = temp2;

                                                Object ret = setRange.invoke(key, args);
                                                lResult = (ret == null) ? -1L : ((Integer) ret).intValue();
                                            }
                                            catch (Exception err)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(191)) + JSON.subSequence("", -10 - 17) + err.toString());
                                                break;
                                            }
                                            if (lResult != 0)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223)) + lResult);
                                                break;
                                            }
                                            // opened is set only after setRange succeeds, so
                                            // earlier failures do not call close on a device
                                            // session that was never set up.
                                            opened = true;

                                            // perform password check
                                            byte[] hash1 = null;
                                            byte[] hash2 = null;
                                            MessageDigest md5Digestor = null;
                                            // hash1 is the digest of keyBytes followed by bArr1,
                                            // and hash2 the digest of bId followed by bArr2. An
                                            // unavailable algorithm leaves both null, and this key
                                            // is abandoned.
                                            try
                                            {
                                                md5Digestor = MessageDigest.getInstance(Base64.regionMatches(425 / 95, ""));
                                                md5Digestor.reset();
                                                md5Digestor.update(lk.keyBytes, 0, lk.keyBytes.length);
                                                md5Digestor.update(bArr1, 0, bArr1.length);
                                                hash1 = md5Digestor.digest();

                                                md5Digestor.reset();
                                                md5Digestor.update(lk.bId, 0, lk.bId.length);
                                                md5Digestor.update(bArr2, 0, bArr2.length);
                                                hash2 = md5Digestor.digest();
                                            }
                                            catch (Exception ume)
                                            {
                                            }
                                            if (hash1 == null || hash2 == null)
                                            {
                                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
                                                break;
                                            }

                                            // Forms sixteen 16-bit words: eight from hash1 at
                                            // offsets 0, 2, ... 14, then eight from hash2 at the
                                            // same offsets. Each hash must therefore be at least
                                            // 16 bytes long.
                                            int[] keys = new int[16];
                                            int cnt = 0;
                                            for (int kc = 0; kc < 8; kc++)
                                            {
                                                keys[cnt] = BufferUtils.byteArrayToInt(hash1, (kc << 1), 2);
                                                cnt++;
                                            }

                                            for (int kc = 0; kc < 8; kc++)
                                            {
                                                keys[cnt] = BufferUtils.byteArrayToInt(hash2, (kc << 1), 2);
                                                cnt++;
                                            }

                                            // three rounds of challenge checks against the device
                                            int[] lufs = new int[8];
                                            int[] iptr = new int[1];
                                            int[] key_len = new int[1];

                                            short[] key_start = new short[1];
                                            short[] key_end = new short[1];
                                            short[] key_pos = new short[1];
                                            short[] key_rep = new short[1];

                                            // Each of three rounds gives the device four random
                                            // values through one-element arrays. The local code
                                            // transforms the same four values together with four
                                            // data words, and the round passes when the first four
                                            // local results equal what the device left in those
                                            // arrays.
                                            for (int checks = 0; checks < 3; checks++)
                                            {
                                                // nextInt(0xFFFF) returns a value from 0 to 65534,
                                                // so each challenge fits in 16 bits.
                                                int key_a = rand.nextInt(0xFFFF);
                                                int key_b = rand.nextInt(0xFFFF);
                                                int key_c = rand.nextInt(0xFFFF);
                                                int key_d = rand.nextInt(0xFFFF);

                                                int data_a = 0;
                                                int data_b = 0;
                                                int data_c = 0;
                                                int data_d = 0;
                                                int realPos = 3;
                                                int realRot = 0;

                                                // select the data used for this round
                                                switch (checks)
                                                {
                                                    // Round 0 picks a row from 0 to 127 and reads four
                                                    // 16-bit words at offset row * 8. For example, row 5
                                                    // reads offsets 40, 42, 44 and 46, so bArr3 needs at
                                                    // least 1024 bytes. This round uses sessA, because
                                                    // realPos is 2.
                                                    case 0:
                                                        realPos = 2;
                                                        realRot = rand.nextInt(128);
                                                        data_a = BufferUtils.byteArrayToInt(bArr3, ((realRot << 3) + 0), 2);
                                                        data_b = BufferUtils.byteArrayToInt(bArr3, ((realRot << 3) + 2), 2);
                                                        data_c = BufferUtils.byteArrayToInt(bArr3, ((realRot << 3) + 4), 2);
                                                        data_d = BufferUtils.byteArrayToInt(bArr3, ((realRot << 3) + 6), 2);
                                                        break;
                                                    // Round 1 starts at a word from 0 to 4, so it reads
                                                    // keys 0 to 7, all derived from hash1. Round 2
                                                    // starts at 8 to 12, so it reads keys 8 to 15, all
                                                    // derived from hash2. Both rounds use sessB.
                                                    case 1:
                                                        realPos = 3;
                                                        realRot = 0 + rand.nextInt(5);
                                                        data_a = keys[realRot + 0];
                                                        data_b = keys[realRot + 1];
                                                        data_c = keys[realRot + 2];
                                                        data_d = keys[realRot + 3];
                                                        break;
                                                    case 2:
                                                        realPos = 3;
                                                        realRot = 8 + rand.nextInt(5);
                                                        data_a = keys[realRot + 0];
                                                        data_b = keys[realRot + 1];
                                                        data_c = keys[realRot + 2];
                                                        data_d = keys[realRot + 3];
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // lufs holds the four challenge values in slots 0 to
                                                // 3 and the four data words in slots 4 to 7. The
                                                // local transform below reads from all eight slots
                                                // but writes only to slots 0 to 3.
                                                lufs[0] = key_a;
                                                lufs[1] = key_b;
                                                lufs[2] = key_c;
                                                lufs[3] = key_d;
                                                lufs[4] = data_a;
                                                lufs[5] = data_b;
                                                lufs[6] = data_c;
                                                lufs[7] = data_d;

                                                iptr[0] = 0;
                                                key_len[0] = realRot;

                                                // The short cast keeps the low 16 bits; for example,
                                                // 40000 becomes -25536. The final comparison masks
                                                // with 0xFFFF, so it reads 40000 again and the sign
                                                // makes no difference.
                                                key_start[0] = (short) key_a;
                                                key_end[0] = (short) key_b;
                                                key_pos[0] = (short) key_c;
                                                key_rep[0] = (short) key_d;

                                                try
                                                {
                                                    args = new Object[7];
                                                    args[0] = wKeyID;
                                                    args[1] = iptr;
                                                    args[2] = key_len;
                                                    args[3] = key_start;
                                                    args[4] = key_end;
                                                    args[5] = key_pos;
                                                    args[6] = key_rep;
                                                    Object ret = null;
                                                    // key_len tells the device which row or word offset
                                                    // was chosen, so it can use the same data as the
                                                    // local transform.
                                                    switch (realPos)
                                                    {
                                                        case 2:
                                                            ret = sessA.invoke(key, args);
                                                            break;
                                                        case 3:
                                                            ret = sessB.invoke(key, args);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    lResult = (ret == null) ? -1L : ((Integer) ret).intValue();
                                                }
                                                catch (Exception err)
                                                {
                                                    WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(194)) + Base64.regionMatches(6 + 111, "") + err.toString());
                                                    break;
                                                }
                                                if (lResult != 0)
                                                {
                                                    WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225)) + lResult);
                                                    break;
                                                }
                                                // config starts with the first 16 bytes of bId, so
                                                // the id must be at least 16 bytes. The 64 steps
                                                // pass over these bytes four times, and because each
                                                // step XORs a byte with hash2 again, each pass sees
                                                // different instructions.
                                                byte[] config = new byte[16];
                                                System.arraycopy(lk.bId, 0, config, 0, config.length);
                                                for (int cc = 0; cc < 64; cc++)
                                                {
                                                    config[(cc % config.length)] = (byte) (config[(cc % config.length)] ^ hash2[(cc % config.length)]);
                                                    byte inst = config[(cc % config.length)];
                                                    // Each byte is decoded as an instruction: bits 0 and
                                                    // 1 select the target slot 0 to 3, bits 2 and 3
                                                    // select the operation, and bits 5 to 7 select the
                                                    // source slot 0 to 7. For example, 0x64 gives target
                                                    // 0, operation 1 (subtract) and source 3, so lufs[0]
                                                    // becomes (lufs[0] - lufs[3]) & 0xFFFF.
                                                    int pos = inst & 0x03;
                                                    int op = inst & 0x0c;
                                                    int op2 = inst & 0xe0;
                                                    op = (op >> 2);
                                                    op2 = (op2 >> 5);

                                                    switch (op)
                                                    {
                                                        case 0:
                                                            // add
                                                            lufs[pos] += lufs[op2];
                                                            lufs[pos] &= 0xFFFF;
                                                            break;
                                                        case 1:
                                                            // sub
                                                            lufs[pos] -= lufs[op2];
                                                            lufs[pos] &= 0xFFFF;
                                                            break;
                                                        case 2:
                                                            // mul
                                                            lufs[pos] *= lufs[op2];
                                                            // The product of two 16-bit values can overflow int,
                                                            // but its low 16 bits are still correct, so the mask
                                                            // gives the right result.
                                                            lufs[pos] &= 0xFFFF;
                                                            break;
                                                        case 3:
                                                            // xor
                                                            lufs[pos] ^= lufs[op2];
                                                            lufs[pos] &= 0xFFFF;
                                                            break;
                                                    }
                                                }
                                                // All four masked values must match the device's
                                                // outputs for the round to count.
                                                if ((lufs[0] & 0xFFFF) != (key_start[0] & 0xFFFF) ||
                                                    (lufs[1] & 0xFFFF) != (key_end[0] & 0xFFFF) ||
                                                    (lufs[2] & 0xFFFF) != (key_pos[0] & 0xFFFF) ||
                                                    (lufs[3] & 0xFFFF) != (key_rep[0] & 0xFFFF))
                                                {
                                                    WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226)) + "" + checks + Base64.regionMatches(6 - 24, "") + (lufs[0] & 0xFFFF) + "" + (key_start[0] & 0xFFFF) + " " + (lufs[1] & 0xFFFF) + "" + (key_end[0] & 0xFFFF) + " " + (lufs[2] & 0xFFFF) + "" + (key_pos[0] & 0xFFFF) + " " + (lufs[3] & 0xFFFF) + "" + (key_rep[0] & 0xFFFF));
                                                    break;
                                                }
                                            }
                                            status = 0;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // The device is closed whenever setRange succeeded, including
                                // after a failed round, so the handle is released before the next
                                // stored key is tried.
                                if (opened)
                                {
                                    try
                                    {
                                        args = new Object[1];
                                        args[0] = wKeyID;
                                        close.invoke(key, args);
                                    }
                                    catch (Exception err)
                                    {
                                        WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(192)) + Base64.regionMatches(14 + 77, "") + err.toString());
                                    }
                                }
                                // The first key to reach status 0 ends the search, and any later
                                // stored keys are not tried.
                                if (status == 0)
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
                        }
                        // When the device entry exists but no key passed, the status is reported
                        // as 8 rather than as the generic 1.
                        if (status == 0x1)
                        {
                            status = 0x8;
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227)) + e.toString());
        }
        try
        {
            // The map is scanned again; if the device entry is present, the device result is final
            // and no host is contacted.
            Map<String, List<String>> usbList = (Map<String, List<String>>) MediaStreamBase.sinfo.get(Base64.regionMatches(1148 / 252, ""));
            if (usbList != null)
            {
                Iterator<String> iter = usbList.keySet().iterator();
                while (iter.hasNext())
                {
                    String ent = (String) iter.next();
                    if (ent.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
                    {
                        return status;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // When this system property equals a looked-up value, ignoring case, an alternate pair of
        // host and address lists is used.
        String checkValue = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
        String domainsPart1 = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
        String domainsPart2 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));

        if (checkValue != null && checkValue.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
        {
            domainsPart1 = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
            domainsPart2 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
        }

        // host names with fallback addresses at the same positions
        String[] cs = domainsPart1.split(Base64.regionMatches(286 / 70, ""));
        // Host names and fallback addresses are paired by position, so each list must hold its
        // entries in matching order.
        String[] cip = domainsPart2.split(JSON.subSequence("", 43 * 35));

        boolean success = true;
        int n = 0;
        for (; n < cs.length; n++)
        {
            String dns = null;
            {
                try
                {
                    // If the name resolves, the name itself is used in the URL and the resolved
                    // address is discarded. If resolution fails, the fallback address at the same
                    // position is used.
                    dns = Inet4Address.getByName(cs[n]).getHostAddress();
                    if (dns != null)
                        dns = cs[n];
                }
                catch (Exception e)
                {
                    dns = null;
                }
            }
            if (dns == null)
            {
                dns = cip[n];
            }

            // A fresh holder records how far this host got, so success can be judged separately
            // for each host.
            CSIResults lStatus = new CSIResults();
            status = this.checkHost(dns, lStatus);
            // success stays true only while every host tried has failed at stage 1 or 2, which are
            // the handshake and the key exchange. Stage 0 (completed or an exception) and stages 3
            // and 4 clear it.
            if (lStatus.stage <= 0 || lStatus.stage > 2)
            {
                success = false;
            }
            // Status 0 ends the loop as a pass, and 3 or 7 end it because a host has rejected the
            // validation. Any other code moves on to the next host.
            if (status == 0x0 || status == 0x3 || status == 0x7)
            {
                break;
            }
        }
        // every host failed before validation, so keep the report in the local file
        if (n == cs.length && success)
        {
            // The report is stored only if the file probe succeeds, so a directory that cannot be
            // written does not silently collect nothing.
            if (verifyLicenseFile())
            {
                // A session is built only so that buildSystemInfo can read the identity; no
                // request is made with it.
                SubSes session = new SubSes();
                session.setSerialNumber(this.serialNumber);
                session.setMacAddress(this.macAddress);
                session.setWowzaProVersion(this.wowzaVersion);
                StringBuffer logged = this.buildSystemInfo(session);
                if (logged != null)
                {
                    // store onto disk
                    List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
                    DelayedLogLine dll = new DelayedLogLine();
                    dll.payload = logged.toString();
                    dll.time = new Date();
                    lines.add(dll);
                    writeDelayedLogLines(lines);

                }
            }
        }
        // This is the status of the last host tried, or the device result when the device entry
        // exists.
        return status;
    }

    /**
     * The stage at which checkHost stopped: 1 handshake, 2 key exchange, 3 validation, 4 report
     * upload. 0 means every stage passed or an exception occurred before a stage was recorded.
     */
    class CSIResults
    {

        int stage = 0;
    }

    /**
     * Checks one host with a new session. It runs the handshake, key exchange and validation in
     * order, each only if the previous one returned 0. It then replays stored reports, sends the
     * current report and writes back any reports that could not be sent. Afterwards it compares
     * the host's response date with the licence's date range and ends the process if the date
     * falls outside. It returns the last stage's status.
     */
    private final int checkHost(String host, CSIResults result)
    {
        int status = 0x1;
        SubSes session = new SubSes();
        session.setSerialNumber(this.serialNumber);
        session.setMacAddress(this.macAddress);
        session.setWowzaProVersion(this.wowzaVersion);

        // The URL is a looked-up scheme prefix, the host name or fallback address, and a looked-up
        // path.
        String checkPath = JSON.subSequence("", 4 - -59) + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
        int stg = 0;
        try
        {
            // Each stage reads state left on the session by the one before it, so the order cannot
            // change.
            status = performAuthHandshake(checkPath, session);
            if (status != 0)
            {
                stg = 1;
            }
            else
            {
                status = performKeyExchange(checkPath, session);
                if (status != 0)
                {
                    stg = 2;
                }
                else
                {
                    status = performValidation(checkPath, session);
                    if (status != 0)
                    {
                        stg = (3);
                    }
                    else
                    {
                        // send stored reports first
                        List<DelayedLogLine> l = readDelayedLogLines();
                        // Reading the stored reports also deletes the file, so any report not sent
                        // must be added to failed to survive.
                        List<DelayedLogLine> failed = new ArrayList<DelayedLogLine>();

                        Iterator<DelayedLogLine> iterator = l.iterator();

                        while (iterator.hasNext())
                        {
                            DelayedLogLine dll = (DelayedLogLine) iterator.next();
                            StringBuffer logged = new StringBuffer(dll.payload);

                            // After the first non-zero status, the remaining stored reports are
                            // not sent but moved to failed.
                            if (status == 0)
                            {
                                status = reportDelayedLine(checkPath, session, logged, true, dll.timestamp);
                            }
                            else
                            {
                                failed.add(dll);
                            }
                        }

                        // The current report is built, and lastStatus incremented, even when a
                        // replay failed, so a failed report is stored with its counter value.
                        StringBuffer logged = this.buildSystemInfo(session);

                        // The current report is sent only while every replay has succeeded;
                        // otherwise it is stored with the current time.
                        if (status == 0)
                        {
                            status = reportDelayedLine(checkPath, session, logged, false, null);
                        }
                        else
                        {
                            DelayedLogLine dll = new DelayedLogLine();
                            dll.payload = logged.toString();
                            dll.time = new Date();
                            failed.add(dll);
                        }

                        // Only reports that were not sent go back to the file, merged with
                        // anything written there in the meantime.
                        if (failed.size() > 0)
                        {
                            writeDelayedLogLines(failed);
                        }
                        if (status != 0)
                        {
                            stg = (4);
                        }
                        else
                        {
                            status = 0;
                        }
                    }
                }
            }
        }
        catch (Exception conErr)
        {
        }

        // The stage is recorded even after an exception, in which case it holds the last value
        // assigned before the exception.
        result.stage = (stg);
        // check the license date range
        String serverKey = (String) MediaStreamBase.sinfo.get("");
        // The date check runs after every host attempt, whatever the stages returned, and only
        // acts when the licence text contains its marker.
        BigInteger sign_big = (BigInteger) MediaStreamBase.sinfo.get("");
        byte[] sign = sign_big.toByteArray();
        String origSig = RTMPRequestAdapter.fS(sign, serverKey);
        if (origSig.indexOf(Base64.regionMatches(17 * 15, "")) >= 0)
        {
            String[] parts = origSig.split(JSON.subSequence("", 94 - 47));
            int minDate = 0;
            int maxDate = 0;
            for (int i = 0; i < parts.length; i++)
            {
                String lExpire = parts[i];
                // A part with exactly two pieces and a matching name holds a range, which is split
                // into two values. Each value is prefixed with a looked-up string and parsed as an
                // int, and the last matching part wins.
                String[] comps = lExpire.split(JSON.subSequence("", 407 / 127));
                if (comps.length == 2 && comps[0].equals(""))
                {
                    comps = (comps[1]).split(JSON.subSequence("", 911 / 191));
                    if (comps.length == 2)
                    {
                        minDate = Integer.parseInt(JSON.subSequence("", 558 / 92) + comps[0]);
                        maxDate = Integer.parseInt(JSON.subSequence("", 210 / 41) + comps[1]);
                    }
                }
            }

            // compare with detected date/time and stop if out of range
            Date lDate = session.getLastHeaderDate();
            // No date is available when the host never answered, and the range check is then
            // skipped.
            if (lDate != null)
            {
                // The host's date is formatted in the default time zone with a looked-up pattern
                // and parsed as a whole number, so it can be compared with the numeric bounds.
                FastDateFormat fdf = FastDateFormat.getInstance(Base64.regionMatches(55 * 45, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                String lt = fdf.format(lDate);
                int iDate = Integer.parseInt(lt);
                // Both bounds are inclusive, so a date equal to minDate or maxDate passes.
                if (iDate < minDate || iDate > maxDate)
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    System.exit(10);
                }
            }
        }


        return status;
    }
}
