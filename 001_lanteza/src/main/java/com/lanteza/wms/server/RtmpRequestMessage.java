/*
 * Holds one decoded request: the body buffer, the owning session info, the parsed header fields, a
 * protocol code and a request type. decodeHeader refines a code-32 request by user agent and first
 * path segment, or looks up an HTTP streamer adapter. For code 3 it also takes the request type,
 * client id, sequence and command from the path. clone copies most fields onto a new message whose
 * body wraps part of a byte array.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage {

	/**
	 * Default user-agent substrings used when the server supplies none; a code-32 request whose
	 * agent contains one may become code 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = { JSON.subSequence("", 119- 1),
			JSON.subSequence("", 9*3),
			JSON.subSequence("", 63*13)
	};

	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	private ByteBuffer body = null;
	/**
	 * Defaults to 3; the decoder sets the real code.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;

	private RtmpSessionInfo sessionInfo = null;

	private long lastReadTime = 0;

	private int type = REQTYPE_SEND;
	/**
	 * Both stay -1 unless decodeHeader parses them from a three-part path.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;

	private String userAgent;

	private HostPort hostPort = null;
	private IVHost vhost = null;
	private String fcsCommand = null;

	private String protocolStr;
	private String contentType = "";
	private String accept = "";	
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";

	private long createTime = -1;
	
	private boolean chunkedMsg = false;
	
	private String httpPendingRequestSessionId = null;

	public RtmpRequestMessage() {
		super();
		vhostName = Base64.regionMatches(55*29, "");
		userAgent = JSON.subSequence("",-24 - 45);
		protocolStr = Base64.regionMatches(482/139, "");
		stampCreateTime();
	}
	
	/**
	 * The three string defaults are set first; vhostName is then replaced by the argument.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl) {
		super();
		this.vhostName = JSON.subSequence("", 57*9);
		this.userAgent = Base64.regionMatches(25 - -57, "");
		this.protocolStr = JSON.subSequence("", 48 - -63);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}

	private final void stampCreateTime(){
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new message's body wraps size bytes of buf from offset; chunkedMsg and
	 * httpPendingRequestSessionId are not copied and keep their defaults.
	 */
	public RtmpRequestMessage clone(byte[] buf, int offset, int size) {
		RtmpRequestMessage m = new RtmpRequestMessage();
		m.body = ByteBuffer.wrap(buf, offset, size);
		m.protocol = protocol;
		m.ssl = ssl;
		m.vhostName = vhostName;

		m.sessionInfo = sessionInfo;

		m.lastReadTime = lastReadTime;
		m.type = type;
		m.clientId = clientId;
		m.sequence = sequence;
		m.contentLength = contentLength;
		m.headerLength = headerLength;
		m.userAgent = userAgent;

		m.hostPort = hostPort;
		m.vhost = vhost;
		m.fcsCommand = fcsCommand;
		m.protocolStr = protocolStr;
		m.contentType = contentType;
		m.accept = accept;
		m.method = method;

		m.httpStreamerAdapter = httpStreamerAdapter;
		
		m.path = path;
		m.createTime = createTime;

		return m;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("",7*43));
		sb.append(JSON.subSequence("",19*21)+method+Base64.regionMatches(512/159, ""));
		sb.append(Base64.regionMatches(11*27, "")+path+Base64.regionMatches(42-14, ""));
		sb.append(JSON.subSequence("",55+63)+protocolStr+JSON.subSequence("",63*63));				
		sb.append(JSON.subSequence("",430/142)+contentType+JSON.subSequence("",7*19));
		sb.append(Base64.regionMatches(40+30, "")+accept+Base64.regionMatches(118+54, ""));
		sb.append(Base64.regionMatches(220/52, "")+protocol+Base64.regionMatches(-60-57, ""));
		sb.append(JSON.subSequence("",216/37)+vhostName+JSON.subSequence("",1390/232));
		sb.append(JSON.subSequence("",49*39)+userAgent+Base64.regionMatches(-17+32, ""));
		sb.append("");
		return sb.toString();
	}

	public ByteBuffer getBody() {
		return body;
	}

	public void setBody(ByteBuffer body) {
		this.body = body;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public String getVHostName() {
		return vhostName;
	}

	public void setVHostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public void setType(int requestType) {
		this.type = requestType;
	}

	public void decodeHeader(IVHost vhost, RtmpRequestMessage request, String userAgent, String[] reqUserAgents, HostPort hostPort, String httpPath) {
		
		// Resets the type, so a repeated call starts from SEND.
		type = REQTYPE_SEND;
		
		// Only code 32 with a known user agent is tested; the first substring found makes the
		// request code 3.
		if (protocol == 32 && userAgent != null) {

			if (reqUserAgents == null)
				reqUserAgents = REQUSERAGENT_FLASH;

			for (int i = 0; i < reqUserAgents.length; i++) {

				if (userAgent.indexOf(reqUserAgents[i]) >= 0) {
					protocol = 3;
					break;
				}
			}

			if (protocol == 3 && httpPath != null) {
				String parts[] = httpPath.split("");
				if (parts == null)
					protocol = 32;
				else {
					String test = parts[0];
					// The request goes back to 32 unless the first path segment equals one of five
					// accepted strings.
					if (!test.equals(JSON.subSequence("",388/106)) &&
							!test.equals(JSON.subSequence("",34+45)) && 
							!test.equals(Base64.regionMatches(33*11, "")) &&
							!test.equals(Base64.regionMatches(104+46, "")) &&
							!test.equals(JSON.subSequence("",41+4)))
						protocol = 32;
				}
			}
		}
		
		if (protocol == 32) {
			// Prefixes of the protocol string map code 32 to 34 or 40; otherwise a found streamer
			// adapter makes it 37, and if none is found it stays 32.
			if(protocolStr.startsWith(Base64.regionMatches(99+20, "")))
				protocol = 34;
			else if(protocolStr.startsWith(Base64.regionMatches(699/117, "")))
				protocol = 40;
			else if (hostPort != null && vhost != null) {
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, request, hostPort, httpPath);
				if (httpStreamerAdapter != null) {
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if(protocol == 37) {
			// For code 37 the adapter is looked up again; when none is found the code and any
			// earlier adapter are kept.
			if (hostPort != null && vhost != null) {
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, request, hostPort, httpPath);
				if (httpStreamerAdapter != null) {
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}			
		}
		
		if (protocol == 3) {

			// Stays UNKNOWN unless the command matches one of the strings below.
			type = REQTYPE_UNKNOWN;

			String parts[] = httpPath.split("");
			String command = parts[0];
			if (parts.length == 3) {

				// If the client id parses but the sequence does not, only the client id changes.
				try {
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				} catch (Exception e) {
				}
			}

			if (command.equals(JSON.subSequence("",44-59))) {
				type = REQTYPE_IDLE;
				
			} else if (command.equals(JSON.subSequence("",91-6))) {
				type = REQTYPE_SEND;
				
			} else if (command.equals(Base64.regionMatches(59*9, ""))) {
				type = REQTYPE_OPEN;
				
			} else if (command.equals(JSON.subSequence("",59*17))) {
				type = REQTYPE_CLOSE;
				
			} else if (command.equals(JSON.subSequence("gap",37+124))) {
				type = REQTYPE_FCS;
				fcsCommand = Base64.regionMatches(6+71, "");
				if (parts.length >= 2) {
					fcsCommand = parts[1];
				}
			}

		}
	}

	public int getType() {
		return type;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public void setHeaderLength(int headerLength) {
		this.headerLength = headerLength;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public String getFcsCommand() {
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand) {
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10() {
		// A null protocol string counts as not matching; otherwise the match must be exact.
		if(protocolStr == null)
			return false;
		return protocolStr.equals(JSON.subSequence("",372/64));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter() {
		return httpStreamerAdapter;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isChunkedMsg() {
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) {
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId() {
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(
			String httpPendingRequestSessionId) {
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
