/*
 * One static registry, keyed by "kind/codec/implementation" and guarded by synchronizing on the
 * map itself, backs all public methods. The get...ListByImplementation methods return a fresh list
 * of that key's holders, either shared or deep-copied. The resolve... methods look up each
 * template entry among the shared holders and convert its string with the holder's toParamValue.
 * Video decode always uses codec 0 in the key, so its lists vary only by implementation.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tunable parameters each native decoder/encoder implementation declares, by kind, codec and
 * implementation, and the translation of a template's "group.name" = value parameters into the
 * typed values the native set calls take. The stand-in native engine of this build (stubs/native)
 * declares none, so its lists stay empty and template parameters are reported as unknown.
 */
public class TranscoderNativeParameterInfo
{
	private static final String KIND_VIDEODECODE = "videoDecode";
	private static final String KIND_VIDEOENCODE = "videoEncode";
	private static final String KIND_AUDIOENCODE = "audioEncode";

	/**
	 * Every access in this class holds this map's monitor.
	 */
	private static Map<String, List<TranscoderNativeParameterHolder>> parameters = new HashMap<String, List<TranscoderNativeParameterHolder>>();

	/**
	 * E.g. kind "videoEncode", codec 3, implementation 1 gives "videoEncode/3/1".
	 */
	private static String key(String kind, int codec, int implementation)
	{
		return kind + "/" + codec + "/" + implementation;
	}

	/**
	 * Always returns a new list, empty for an unknown key and never null. With copy false the list
	 * holds the registry's own holder objects, so changes to them reach every later caller; with
	 * copy true each holder is deep-copied into a new one inside the lock.
	 */
	private static List<TranscoderNativeParameterValue> getParameterList(String kind, int codec, int implementation, boolean copy)
	{
		List<TranscoderNativeParameterValue> result = new ArrayList<TranscoderNativeParameterValue>();
		synchronized(parameters)
		{
			List<TranscoderNativeParameterHolder> list = parameters.get(key(kind, codec, implementation));
			if (list != null)
			{
				for (TranscoderNativeParameterHolder holder : list)
				{
					if (copy)
					{
						TranscoderNativeParameterHolder holderCopy = new TranscoderNativeParameterHolder();
						holder.deepCopy(holderCopy);
						result.add(holderCopy);
					}
					else
						result.add(holder);
				}
			}
		}
		return result;
	}

	/**
	 * For each template entry, the first holder whose group name, ".", and variable name equals
	 * the key wins; e.g. the key "rc.mode" matches group "rc" with variable "mode". Unmatched keys
	 * are warned about and skipped. Values that convert to PARAMETERTYPE_UNKNOWN are dropped
	 * without a log, so the result can be shorter than the input.
	 */
	private static List<TranscoderNativeParameterValue> resolveParameters(String kind, Map<String, String> values, int codec, int implementation)
	{
		List<TranscoderNativeParameterValue> result = new ArrayList<TranscoderNativeParameterValue>();
		List<TranscoderNativeParameterValue> known = getParameterList(kind, codec, implementation, false);
		for (Map.Entry<String, String> entry : values.entrySet())
		{
			TranscoderNativeParameterValue value = null;
			for (TranscoderNativeParameterValue parameter : known)
			{
				// The cast holds because the registry lists are typed as
				// TranscoderNativeParameterHolder.
				TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)parameter;
				if (entry.getKey().equals(holder.getGroupName() + "." + holder.getVariableName()))
				{
					// A null template value is passed on as an empty string.
					value = holder.toParamValue(entry.getValue() == null ? "" : entry.getValue());
					break;
				}
			}
			if (value == null)
				WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn("Unknown " + kind + " parameter for codec " + codec + ", implementation " + implementation + ": " + entry.getKey());
			else if (value.dataType != TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
				result.add(value);
		}
		return result;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> values, int implementation)
	{
		return resolveParameters(KIND_VIDEODECODE, values, 0, implementation);
	}

	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int implementation, boolean copy)
	{
		return getParameterList(KIND_VIDEODECODE, 0, implementation, copy);
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> values, int codec, int implementation)
	{
		return resolveParameters(KIND_VIDEOENCODE, values, codec, implementation);
	}

	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codec, int implementation, boolean copy)
	{
		return getParameterList(KIND_VIDEOENCODE, codec, implementation, copy);
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> values, int codec, int implementation)
	{
		return resolveParameters(KIND_AUDIOENCODE, values, codec, implementation);
	}

	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int codec, int implementation, boolean copy)
	{
		return getParameterList(KIND_AUDIOENCODE, codec, implementation, copy);
	}
}
