/*
 * Describes a playlist request by time scale, start and end, defaulting to DVR_TIME, start 0 and
 * end -1. Any end below 0 means none was given, and such a request counts as live; an end of 0 or
 * more makes it bounded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest {

	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = -1;
	 
	public DvrPlaylistRequest() {
		 
	 }
	 
	public DvrPlaylistRequest( IDvrConstants.DvrTimeScale timeScale) {
		 this.timeScale = timeScale;
	}
	 
	 public void setPlaylistStart(long playlistStart) {
		 this.playlistStart = playlistStart;
	 }
	 
	 public long getPlaylistStart() {
		 return playlistStart;
	 }
	 
	 
	 public void setPlaylistEnd(long playlistEnd) {
		 this.playlistEnd = playlistEnd;
	 }
	 
	 public long getPlaylistEnd() {
		 return playlistEnd;
	 }

	 
	 public void setTimeScale(IDvrConstants.DvrTimeScale timeScale) {
		 this.timeScale = timeScale;
	 }
	 
	 public IDvrConstants.DvrTimeScale getTimeScale() {
		 return timeScale;
	 }
	 
	 /**
	  * Live means no end: end -1 gives live, end 0 gives not live.
	  */
	 public final boolean isLiveRequest() {
		 return !hasSpecifiedEnd();
	 }

	 public boolean hasSpecifiedEnd() {
		 return playlistEnd > -1;
	 }
	 
	 @Override
	 public String toString() {
		 // The end value is shown only when one was specified; otherwise a fixed label replaces
		 // it.
		 String desc = String.format(Base64.regionMatches(43 * 15, ""), isLiveRequest() ? JSON.subSequence("", 61 * 57) : Base64.regionMatches(7 - -56, ""), timeScale, playlistStart, hasSpecifiedEnd() ? ""+playlistEnd : JSON.subSequence("", 93 - 39));
		 return desc;
	 }
}
