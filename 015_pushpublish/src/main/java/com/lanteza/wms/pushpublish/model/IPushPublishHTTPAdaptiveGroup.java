/*
 * Declares a member's group id, member name and redundancy pair id, and flags for which kind of
 * group it is in. createGroupPlaylist builds playlist text from lists of member lists, and
 * sendAdaptiveGroupPlaylist sends one named group's playlist.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

// an HTTP push destination that is a member of an adaptive group or of a redundancy pair
public interface IPushPublishHTTPAdaptiveGroup
{
	public String getGroupId();
	public String getGroupMemberName();
	public String getRedundancyPairId();
	public boolean isInAdaptiveGroup();
	public List<String> getAdaptiveGroupItems();
	public boolean isInRedundancyPair();
	public boolean isSendToBackupServer();
	public boolean supportsRedundancyPlaylists();
	public String getPlaylistRenditionDescription();
	public String createGroupPlaylist(String groupName, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> allGroups);
	public String sendAdaptiveGroupPlaylist(String groupName, String playlist);
}
