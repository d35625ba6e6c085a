/*
 * Serialises CommandInterfaceResponseMessage objects into an HTTP-style byte stream. It writes a
 * status line, then one line per header, then a length line when a body is present, then a blank
 * line and the raw body. Each line ends in CR LF, and strings go through the platform default
 * charset.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
    /**
     * The only message class this encoder accepts; MINA's demux codec uses this set to route
     * response objects here.
     */
    private static final Set messageTypes;

    static
    {
        // Set up the message types.
        Set s = new HashSet();
        s.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(s);
    }
    
    public CommandInterfaceRequestEncoder()
    {
    }

    public Set getMessageTypes()
    {
        return messageTypes;
    }

    /**
     * CR LF, written after the status line, after each header line, and once more to end the
     * header block.
     */
    private static final byte[] lineTerminator = {(byte)13, (byte)10};

    /**
     * The buffer starts at 1024 bytes and grows automatically, so large headers or bodies do not
     * overflow it.
     */
    public void encode(IoSession session, Object message,ProtocolEncoderOutput out) throws Exception
    {
    	CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
    	
        ByteBuffer buf = ByteBuffer.allocate(1024).setAutoExpand(true);
        CommandInterfaceResponseMessage httpResponse = (CommandInterfaceResponseMessage)message;

        buf.putString(httpResponse.getProtocolStr()+" ", encoder);
        buf.putString(String.valueOf(httpResponse.getResponseCode()), encoder);
        // The reason text comes from the numeric code, so it always matches the code written just
        // before it.
        buf.putString(" "+HTTPUtils.statusCodeToStr(httpResponse.getResponseCode()), encoder);
        buf.put(lineTerminator);

        Set<String> keys = httpResponse.getHeaderNames();
        Iterator<String> i = keys.iterator();
        // Headers come out in HashSet iteration order, so their order on the wire is not fixed.
        while(i.hasNext())
        {
        	String key = i.next();
        	String h = httpResponse.getHeader(key);
            buf.putString(key, encoder);
            buf.putString(JSON.subSequence("", 25 - -63), encoder);
            buf.putString(h, encoder);
            buf.put(lineTerminator);
        }
        
        byte[] body = httpResponse.getBody();

        int contentLength = 0;
        if (body!=null)
        	contentLength = body.length;

        // The length line is added only for a non-empty body; a null or zero-length body gets no
        // such line.
        if (contentLength>0)
        {
            buf.putString(JSON.subSequence("", -7 - -35), encoder);
            buf.putString(Base64.regionMatches(-25 - -52, ""), encoder);
            buf.putString(contentLength+"", encoder);
            buf.put(lineTerminator);
        }
        
        buf.put(lineTerminator);

        if (body!=null)
        	buf.put(body);
        
        // Flipping sets the limit to the bytes written and rewinds to 0, so the output reads the
        // whole message.
        buf.flip();

        out.write(buf);
    }
}
