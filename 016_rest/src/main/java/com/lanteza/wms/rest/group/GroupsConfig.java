package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	@XStreamOmitField
	protected static long staticVersion = 0l;

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		GroupsConfig.groups = groups;
	}

	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	public static boolean loadGroups()
	{
		boolean success = true;

		groups = new ArrayList<GroupConfig>();

		GroupConfig group = new GroupConfig();
		group.name = Severity.getChars(3, "fr`t~ggo");
		group.accessList.add(Severity.getChars(161, "rgqr`t{z$'"));
		groups.add(group);

		group = new GroupConfig();
		group.name = Severity.getChars(1676 / 276, "gce`d");
		group.accessList.add(Severity.getChars(96, "3$05!7:5?1"));
		groups.add(group);

		group = new GroupConfig();
		group.name = Utils.endsWith("%#&%98&5&", 585);
		group.accessList.add(Severity.getChars(157, "kvpsu8pafiil_bd\u007fyr}=<"));
		group.accessList.add(Utils.endsWith("n`a~zwtb~ww hy~qqdWjlwq<im~\\DHq|\"=", 15));
		group.accessList.add(Utils.endsWith("#34)/$)=#$\"w=*3><7\u0002=9$,c4>+8:8e}p.)", -30));
		groups.add(group);

		return success;
	}

	public static GroupConfig getGroup(String name)
	{
		GroupConfig foundGroup = null;

		if (groups == null || groups.size() == 0)
			loadGroups();

		for (GroupConfig group : groups)
		{
			if (group.getName().equals(name))
			{
				foundGroup = group;
				break;
			}
		}

		return foundGroup;
	}

	public static boolean CanRead(String groupId, String url)
	{
		boolean canAccess = false;
		if (groupId != null)
		{
			GroupConfig group = getGroup(groupId);
			if (group != null)
				canAccess = group.CanRead(url);
		}
		return canAccess;
	}

	public static boolean CanWrite(String groupId, String url)
	{
		boolean canAccess = false;
		if (groupId != null)
		{
			GroupConfig group = getGroup(groupId);
			if (group != null)
				canAccess = group.CanWrite(url);
		}
		return canAccess;
	}

	public static GroupsConfig getObjectFromREST(String host, WMSClientSecurity security)
	{
		return (GroupsConfig) getObjectFromREST(getUrl(Utils.endsWith("gz|ga", 49), host, GroupsConfig.class), GroupsConfig.class, security);
	}
}
