// Stand-in for Restlet (org.restlet.routing.Template): a URI template such as /v1/{server}/vhosts/{vhost};
// each {name} takes one path segment.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final List<String> variables = new ArrayList<String>();
	private final Pattern pattern;
	private final int literalLength;
	private int matchingMode;

	public Template(String template, int matchingMode)
	{
		this.matchingMode = matchingMode;
		StringBuilder regex = new StringBuilder();
		Matcher matcher = Pattern.compile("\\{([^}]*)\\}").matcher(template);
		int last = 0;
		int literals = 0;
		while (matcher.find())
		{
			regex.append(Pattern.quote(template.substring(last, matcher.start()))).append("([^/]+)");
			literals += matcher.start() - last;
			variables.add(matcher.group(1));
			last = matcher.end();
		}
		regex.append(Pattern.quote(template.substring(last)));
		this.literalLength = literals + template.length() - last;
		this.pattern = Pattern.compile(regex.toString());
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	// how many template characters are fixed text; the more, the better a match
	public int getLiteralLength()
	{
		return literalLength;
	}

	// the length of the path the template matches (-1 when it does not), its variables put in attributes
	public int parse(String path, Map<String, Object> attributes)
	{
		Matcher matcher = pattern.matcher(path);
		boolean matches = matchingMode == MODE_EQUALS ? matcher.matches() : matcher.lookingAt();
		if (!matches)
			return -1;
		if (attributes != null)
		{
			for (int i = 0; i < variables.size(); i++)
				attributes.put(variables.get(i), matcher.group(i + 1));
		}
		return matcher.end();
	}
}
