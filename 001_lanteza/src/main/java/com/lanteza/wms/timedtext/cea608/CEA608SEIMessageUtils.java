/*
 * Recognizes caption SEI messages by payload type, then by the fixed start code bytes, then by the
 * user data type byte, and deletes such messages from a message set.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

// finds the SEI messages that carry CEA-608 captions (user_data_registered_itu_t_t35, ATSC "GA94", cc_data)
public class CEA608SEIMessageUtils
{
	public static final int SEI_PAYLOADTYPE_USERDATA_REGISTERED = 4;
	public static final int USER_DATA_TYPE_CC = 3;

	public static boolean isCEA608Caption(H264SEIMessage message)
	{
		if (message == null || message.getPayloadType() != SEI_PAYLOADTYPE_USERDATA_REGISTERED)
			return false;
		byte[] startCode = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		// The payload must hold the start code plus the type byte, and the offset test keeps the
		// reads below inside the buffer.
		if (buffer == null || message.getPayloadLen() < startCode.length + 1 || offset + startCode.length >= buffer.length)
			return false;
		for (int i = 0; i < startCode.length; i++)
		{
			if (buffer[offset + i] != startCode[i])
				return false;
		}
		return (buffer[offset + startCode.length] & 0xFF) == USER_DATA_TYPE_CC;
	}

	public static void removeCEA608Captions(H264SEIMessages messages)
	{
		// Walking from the end keeps the indexes still to be visited valid after a removal.
		for (int i = messages.getMessageCount() - 1; i >= 0; i--)
		{
			if (isCEA608Caption(messages.getMessage(i)))
				messages.removeMessage(i);
		}
	}
}
