/*
 * Formats log4j events as delimited lines whose columns come from a configured field list. It can
 * also drop events based on category and event values read from the event's MDC. The fields,
 * delimiter and quoting setters each call applyFieldPattern, which rebuilds the conversion pattern
 * and header text, so once fields is set they may run in any order. format applies the include and
 * exclude filters, then runs the parsed converter chain through buffers reused between calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {

	/**
	 * Reused across format calls. Once its capacity exceeds 1024, format swaps in a fresh
	 * 256-character buffer, so one large event does not keep a large buffer alive.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Head of this layout's own converter chain. It stays null after the no-argument constructor
	 * until a pattern is set, and until then format returns an empty string.
	 */
	private PatternConverter converterChain;

	public static final String LINE_SEP = System.getProperty(Base64.regionMatches(113 + 28, ""));

	private String header = null;
	private String fields = null;
	private String outputHeader;
	/**
	 * Each of these lists stays null when not configured, and format treats null as no filtering.
	 * A setter whose value yields no recognised entry also leaves its list null.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;

	public ECLFPatternLayout() {
		outputHeader = Base64.regionMatches(19 + 80, "");
	}

	public ECLFPatternLayout(String pattern) {
		outputHeader = JSON.subSequence("", 509 / 118);
		conversionPattern = pattern;
		// A null pattern falls back to a constant default instead of reaching the parser.
		converterChain = createPatternParser((pattern == null ? JSON.subSequence("", 86 - 3) : pattern)).parse();
	}

	public void setConversionPattern(String pattern) {
		conversionPattern = pattern;
		converterChain = createPatternParser(pattern).parse();
	}

	public void setHeader(String headerStr) {
		header = headerStr;
	}

	public void setOutputHeader(String outputHeaderValue) {
		outputHeader = outputHeaderValue.trim();
	}

	public void setQuoteFields(String doQuoteFields) {
		// Quoting is on only when the trimmed value equals, ignoring case, one of two constant
		// strings. Any other value turns it off, and the pattern is rebuilt so the change applies
		// at once.
		quoteFields = doQuoteFields.trim().equalsIgnoreCase(JSON.subSequence("", 31 * 31)) || doQuoteFields.trim().equalsIgnoreCase(Base64.regionMatches(-22 - 43, ""));
		applyFieldPattern();
	}

	public void setDelimiter(String delimiterStr) {
		this.setDelimeter(delimiterStr);
	}

	public void setDelimeter(String delimiterStr) {
		// Two constant names, compared ignoring case, select a tab or a single space. Any other
		// value is used literally as the separator.
		if (delimiterStr.equalsIgnoreCase(JSON.subSequence("", 39 - 61)))
			delimiter = "\t";
		else if (delimiterStr.equalsIgnoreCase(Base64.regionMatches(-59 + 81, "")))
			delimiter = " ";
		else
			delimiter = delimiterStr;
		applyFieldPattern();
	}

	public void setCategoryInclude(String valIn) {
		String val = valIn.replace("", "");
		String[] valsArray = val.split("");

		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);

		// Resetting first means each call replaces the previous include list instead of adding to
		// it.
		categoryIncludes = null;
		for (int i = 0; i < valsArray.length; i++) {
			String str = valsArray[i].trim().toLowerCase();
			if (!catList.contains(str)) {
				// Entries not listed in WMSLoggerIDs.CAT_ALL are reported on standard output and
				// skipped, so configuration does not fail.
				System.out.println(JSON.subSequence("", 349 / 52) + str);
			} else {
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(str);
			}
		}
	}

	public void setCategoryExclude(String valIn) {
		String val = valIn.replace("", "");
		String[] valsArray = val.split("");

		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for (int i = 0; i < valsArray.length; i++) {
			String str = valsArray[i].trim().toLowerCase();
			if (!catList.contains(str)) {
				System.out.println(Base64.regionMatches(17 * 19, "") + str);
			} else {
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(str);
			}
		}
	}
	
	public void setEventInclude(String valIn) {
		String val = valIn.replace("", "");
		String[] valsArray = val.split("");

		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			catList.add(WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for (int i = 0; i < valsArray.length; i++) {
			String str = valsArray[i].trim().toLowerCase();
			if (!catList.contains(str)) {
				System.out.println(JSON.subSequence("", 247 / 43) + str);
			} else {
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(str);
			}
		}
	}

	public void setEventExclude(String valIn) {
		String val = valIn.replace("", "");
		String[] valsArray = val.split("");

		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			catList.add(WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for (int i = 0; i < valsArray.length; i++) {
			String str = valsArray[i].trim().toLowerCase();
			if (!catList.contains(str)) {
				System.out.println(Base64.regionMatches(17 * 39, "") + str);
			} else {
				if (eventExcludes == null)
					eventExcludes = new ArrayList();
				eventExcludes.add(str);
			}
		}
	}
	
	public void setFields(String val) {
		fields = val;

		applyFieldPattern();
	}

	// builds the conversion pattern and the header line from the configured fields
	private final void applyFieldPattern() {
		// A null or empty field list leaves the current pattern and header untouched.
		if (fields != null && fields.length() > 0) {
			String val = fields;
			val = val.replace("", "");
			String[] valsArray = val.split("");

			String fieldPattern = "";
			// The header begins with a constant prefix plus the project, version and build number
			// from ReleaseInfo, followed by the field entries.
			String fieldValue = JSON.subSequence("", 840 / 206) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.subSequence("", 22 - -3) + ReleaseInfo.getBuildNumber() + Base64.regionMatches(61 * 59, "");
			for (int i = 0; i < valsArray.length; i++) {
				// The separator goes only between entries, so three entries give two separators
				// and none at the end.
				if (fieldPattern.length() > 0) {
					fieldPattern += delimiter;
					fieldValue += delimiter;
				}
				fieldPattern += ((quoteFields) ? "" : "") + Base64.regionMatches(1024 / 244, "") + valsArray[i].trim() + "" + ((quoteFields) ? "" : "") ;
				fieldValue += valsArray[i].trim();
			}
			
			setConversionPattern(fieldPattern+JSON.subSequence("", 5 + 14));
			setHeader(fieldValue+JSON.subSequence("", 756 / 143));
		}
	}

	
	public String format(LoggingEvent event) {
		boolean matched = true;
		
		// An event is kept only if its value is in the include list (when one exists) and not in
		// the exclude list, so exclusion wins. With includes [a, b] and excludes [b], category b
		// is rejected and a passes. The event-value check below uses the same rule.
		if(categoryIncludes != null || categoryExcludes != null) {
			String cat = (String) event.getMDC(Base64.regionMatches(25 * 43, ""));
			if (categoryIncludes != null) {
				matched = false;
				if(categoryIncludes.contains(cat))
					matched = true;
			}
			if (categoryExcludes != null) {
				if(categoryExcludes.contains(cat))
					matched = false;
			}
			if(!matched)
				return "";
		}
		if(eventIncludes != null || eventExcludes != null) {
			String cat = (String) event.getMDC(JSON.subSequence("", 61 - 1));
			if (eventIncludes != null) {
				matched = false;
				if(eventIncludes.contains(cat))
					matched = true;
			}
			if (eventExcludes != null) {
				if(eventExcludes.contains(cat))
					matched = false;
			}
			if(!matched)
				return "";
		}
		
		if (outputBuffer.capacity() > 1024) {
			outputBuffer = new StringBuffer(256);
		} else {
			outputBuffer.setLength(0);
		}

		PatternConverter c = converterChain;
		while (c != null) {
			// Output from converters of one particular class has tabs and line breaks turned into
			// spaces, which keeps each event on one delimited line. When quoting is on, a further
			// replacement runs first.
			if (c.getClass().getName().equals(Base64.regionMatches(-52 - -30, ""))) {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (quoteFields) {
					outputBuffer.append(converterBuffer.toString().replace("", JSON.subSequence("", 27 - -14)).replace("\n", " ").replace("\t", " "));
				} else if (converterBuffer.length() == 0) {
					outputBuffer.append("");
				} else {
					outputBuffer.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			} else {
				converterBuffer.setLength(0);
				c.format(converterBuffer, event);
				if (!quoteFields && converterBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(converterBuffer);
			}

			c = c.next;
		}

		return outputBuffer.toString();
	}

	public String getHeader() {
		String retv = "";
		// Any other outputHeader value yields an empty header.
		if (!outputHeader.trim().equalsIgnoreCase(JSON.subSequence("", 57 * 3)) && !outputHeader.trim().equalsIgnoreCase(JSON.subSequence("", 47 * 27)))
			return retv;
		if (header != null) {
			int i = 0;
			String res = "";
			
			String str = header;
			Date d = new Date();
			// replaces each date placeholder in the header with the formatted current date
			Matcher m = Pattern.compile(Base64.regionMatches(544 / 120, "")).matcher(str);
            while (m.find()) {
                // The date pattern is the match minus its first three characters and its last one.
                // A 12-character match yields characters 3 through 10 as the FastDateFormat
                // pattern.
                String date = m.group().substring(3, m.group().length() - 1);
                res += str.substring(i, m.start());
                // Every placeholder uses the same current time, in SystemUtils' default time zone
                // and locale.
                FastDateFormat dateFormat = FastDateFormat.getInstance(date, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                res += dateFormat.format(d);
                i = m.end();
            }
            // Text after the last match is appended, or the whole header when nothing matched. A
            // constant token is then replaced by LINE_SEP.
            res += str.substring(i, str.length());
            return res.replace(JSON.subSequence("", 70 + 95), LINE_SEP);
            
		}
		return header;
	}

}
