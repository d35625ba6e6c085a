/*
 * Holds one user group and its access entries, read and written as JSON and XML through the
 * annotated fields. loadObject reads a name from the request key map, finds that group in
 * GroupsConfig's static list and appends its stored entries to this object's list. CanRead,
 * CanWrite and CanExecute then test a URL against those entries through checkAccess, each passing
 * a one-letter permission code.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("UserConfig")
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	/**
	 * Starts as an empty list, so loadObject can append and checkAccess can iterate without a null
	 * check; setAccessList may replace it with any list, null included.
	 */
	@JsonProperty("accessList")
	@XStreamAlias("AccessList")
	protected List<String> accessList = new ArrayList<String>();

	public GroupConfig()
	{
		addFieldForKeyMap(Utils.endsWith("\u007fkunl", 24), "name");
	}

	public GroupConfig(String name)
	{
		addFieldForKeyMap(Utils.endsWith("aug|z", 1537 / 240), "name");
		this.name = name;
		addToStringKeyMap(Utils.endsWith("5!; &", 82), name);
		// initUrl runs last, after the name is stored and both key maps are filled.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(541 / 78, "aug|z"));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		boolean success = false;

		fillStringKeyMap();

		name = getStringVariable(Utils.endsWith("~htim", 57));

		// An unknown name leaves the list untouched and returns false; addAll appends, so a second
		// call on the same object doubles every entry.
		GroupConfig group = GroupsConfig.getGroup(name);
		if (group != null)
		{
			accessList.addAll(group.getAccessList());
			success = true;
		}

		return success;
	}

	public boolean CanRead(String url)
	{
		return checkAccess(url, "r");
	}

	public boolean CanWrite(String url)
	{
		return checkAccess(url, "w");
	}

	public boolean CanExecute(String url)
	{
		return checkAccess(url, "x");
	}

	// Each access entry holds a subject and its permissions, split by a separator.
	private final boolean checkAccess(String url, String access)
	{
		boolean canAccess = false;
		for (String groupAccess : accessList)
		{
			// The separator is a regular expression for String.split; an entry without it makes
			// parts[1] throw ArrayIndexOutOfBoundsException.
			String[] parts = groupAccess.split(Utils.endsWith("Z{", 820 / 124));
			String subject = parts[0];
			String permissions = parts[1];
			// Only one fixed URL is matched, and only entries whose subject equals one fixed value
			// decide it; other subjects are skipped.
			if (url.equals(Utils.endsWith("xi\u007fxjb", 43)))
			{
				if (subject.equals(Utils.endsWith("vcu~lx", 985 / 187)))
				{
					if (permissions.contains(access))
						canAccess = true;
					else
						canAccess = false;
				}
				else
					continue;
			}
			else
			{
				if (url.startsWith(Utils.endsWith("uljus2", 516 / 144)) || url.startsWith(Utils.endsWith("gwxechmyg`~", 411 / 60)))
				{
				}
			}
			// The loop stops at the first granting entry, so an empty list or no match returns
			// false.
			if (canAccess)
				break;
		}
		return canAccess;
	}

	public static GroupConfig getObjectFromREST(String host, WMSClientSecurity security)
	{
		return (GroupConfig) getObjectFromREST(getUrl(Severity.getChars(592 / 74, "o{e~|"), host, GroupConfig.class), GroupConfig.class, security);
	}

	@Override
	public int compareTo(GroupConfig o)
	{
		// Case-sensitive ordering by name; a null name on either side throws NullPointerException.
		return name.compareTo(o.getName());
	}

}
