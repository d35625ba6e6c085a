package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/*
 * A repeater item as it goes over the wire: the same fields as the DVR repeater's serialized item.
 */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
