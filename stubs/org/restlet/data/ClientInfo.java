// Stand-in for Restlet (org.restlet.data.ClientInfo): who sent a request, and which media types it accepts.
package org.restlet.data;

import java.util.List;

import org.restlet.security.User;

public class ClientInfo
{
	private String address;
	private String agent;
	private String accept;
	private User user;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	// name and version of the first product of the User-Agent header ("name/version ...")
	public String getAgentName()
	{
		return agentPart(0);
	}

	public String getAgentVersion()
	{
		return agentPart(1);
	}

	private String agentPart(int index)
	{
		if (agent == null || agent.trim().isEmpty())
			return null;
		String[] product = agent.trim().split("\\s+")[0].split("/", 2);
		return index < product.length ? product[index] : null;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getAccept()
	{
		return accept;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	// the supported type the Accept header rates highest (exact entries before type/* before */*),
	// the first supported one when there is no Accept header, null when none is acceptable
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (accept == null || accept.trim().isEmpty())
			return supported.isEmpty() ? null : supported.get(0);
		MediaType best = null;
		float bestQuality = 0;
		for (MediaType candidate : supported)
		{
			float quality = 0;
			int specificity = -1;
			for (String entry : accept.split(","))
			{
				MediaType range = MediaType.valueOf(entry);
				if (range == null || !range.includes(candidate))
					continue;
				int entrySpecificity = range.getName().equals("*/*") ? 0 : (range.getName().endsWith("/*") ? 1 : 2);
				if (entrySpecificity > specificity)
				{
					specificity = entrySpecificity;
					quality = qualityOf(entry);
				}
			}
			if (quality > bestQuality)
			{
				best = candidate;
				bestQuality = quality;
			}
		}
		return best;
	}

	private static float qualityOf(String entry)
	{
		for (String param : entry.split(";"))
		{
			String[] pair = param.trim().split("=", 2);
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("q"))
			{
				try
				{
					return Float.parseFloat(pair[1].trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			}
		}
		return 1;
	}
}
