/*
 * A live timed text provider is set up by name with its configuration item and live context. It
 * keeps caption renditions by language and fills them from generic captions and from ingested
 * audio/video and data packets. purgeCaptions drops captions older than an expiration time.
 */
package com.lanteza.wms.timedtext.live.model;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	public String getName();
	public String getSourceType();
	public boolean supportsInterface(Class<?> interfaceObj);
	public TimedTextLanguageRendition getLanguageRendition(String lang);
	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> expectedLanguages);
	public void addGenericCaption(String lang, TimedTextEntry caption);
	public void purgeCaptions(long expirationTime);
	public void onIngestAVPacket(AMFPacket packet);
	public void onIngestDataPacket(AMFPacket packet);
}
