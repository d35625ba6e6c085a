/*
 * Shared integer codes and string tables for the MPEG-DASH streamer. It covers chunk types, chunk
 * formats, chunk sets, manifest kinds and profiles, each numbered from 0 upward with -1 for
 * unknown. It also holds MIME types, XML namespaces and scheme URIs, indentation strings, and the
 * brace-wrapped placeholders that manifest text carries. The string arrays are filled when the
 * class initializes, by calls to JSON.subSequence and Base64.regionMatches. Each array is indexed
 * by its matching code, so an _UNKNOWN code of -1 must be checked before it is used as an index.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static constants and no methods; the codes are plain ints, so the compiler does not
 * stop a code from one group being passed where another group is expected.
 */
public class IMPEGDashConstants
{
    // generic defaults
	public static final int DEFAULT_CHUNKDURATIONTARGET         = 10000; // target duration in ms
	/**
	 * With the 10000 ms target above, five chunks cover roughly 50 seconds of media.
	 */
	public static final int DEFAULT_MAXCHUNKCOUNT               = 5; //number of chunks to maintain in the video chunklist
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT          = 5; //number of chunks to add to a new session's playlist
	public static final int DEFAULT_REPEATERCHUNKCOUNT          = 5; //number of chunks to repeat in live edge chunk sequences
	
	//  chunk type defaults
	public static final int CHUNK_TYPE_UNKNOWN                  = -1;
	/**
	 * Values 0 to 3 double as indexes into CHUNK_TYPE_STRINGS, so the order of these codes and the
	 * order of that array must stay in step.
	 */
	public static final int CHUNK_TYPE_MEDIA                    = 0;
	public static final int CHUNK_TYPE_VIDEO                    = 1;
	public static final int CHUNK_TYPE_AUDIO                    = 2;
	public static final int CHUNK_TYPE_DATA                     = 3;
	
	/**
	 * Built once at class initialization; entry i names chunk type code i, and there is no entry
	 * for CHUNK_TYPE_UNKNOWN.
	 */
	public static final String CHUNK_TYPE_STRINGS[] = {
		JSON.subSequence("+\", +", 39 + 31),
		JSON.subSequence("}eik`", 7 * 61),
		Base64.regionMatches(49 * 39, "6-=34"),
		Base64.regionMatches(1449 / 242, "agsi"),
	};

	// chunk format defaults for each chunk type
	public static final int CHUNK_FORMAT_UNKNOWN                = -1;
	/**
	 * Codes 0 to 2 index CHUNK_FORMAT_STRINGS in this same order.
	 */
	public static final int CHUNK_FORMAT_M4S                    = 0;
	public static final int CHUNK_FORMAT_TS                     = 1;
	public static final int CHUNK_FORMAT_WEBM                   = 2;
	
	/**
	 * Three entries, one per format code from 0 to 2; using CHUNK_FORMAT_UNKNOWN as an index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final String CHUNK_FORMAT_STRINGS[] = {
		Base64.regionMatches(122 / 33, "n0v"),
		JSON.subSequence("51", 53 - -44),
		JSON.subSequence("rcee", 187 / 32),
	};
	
	// defaults for generating chunk sequences
	public static final int INITIALIZATION_CHUNK_INDEX          = -1;

    // supported chunk sequence types
	public static final int CHUNKSET_UNKNOWN                    = -1;
	public static final int CHUNKSET_M4S_AV                 = 0;    // separate audio/video chunk sequences
	public static final int CHUNKSET_M4S_MUXED              = 1;    // single muxed audio/video chunk sequence
	public static final int CHUNKSET_TS                     = 2;    // separate audio/video chunk sequences
	public static final int CHUNKSET_WEBM                 = 3;    // separate audio/video chunk sequences
	/**
	 * Equals the highest chunk set code plus one (3 + 1), so it can size an array indexed by chunk
	 * set codes.
	 */
	public static final int CHUNKSET_TOTAL                  = 4;    // total number of chunk sequences supported

	/**
	 * MP4 has separate video and audio values, while WebM and TS each have a single value.
	 */
	public static final String MIMETYPE_MEDIA_WEBM = "video/webm";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";
	
	// supported manifest types
	public static final int MANIFESTID_UNKNOWN      = -1;
	/**
	 * Codes 0 to 4 index the five entries of MANIFEST_STRINGS.
	 */
	public static final int MANIFESTID_TIMEBASED    = 0;
	public static final int MANIFESTID_NUMBERBASED  = 1;
	public static final int MANIFESTID_LISTBASED    = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	
	/**
	 * Code 0, so the default manifest's string is MANIFEST_STRINGS[0].
	 */
	public static final int MANIFESTID_DEFAULT      = MANIFESTID_TIMEBASED;
    
 	public static final String MANIFEST_STRINGS[] = {
		Base64.regionMatches(111 - 30, "%;>1"),
		JSON.subSequence("c{brt`", 89 + 84),
		JSON.subSequence("z~km", 92 - 70),
		JSON.subSequence("ptmk6(&&+", 26 + 34),
		JSON.subSequence("<8!'5 2>7", 73 + 39),
    };
	
	// indentation defines
	public static final String LEVEL1 = "    ";
	/**
	 * Each level adds four spaces, so LEVELn is 4 x n spaces; for example, LEVEL3 is 12.
	 */
	public static final String LEVEL2 = "        ";
	public static final String LEVEL3 = "            ";
	public static final String LEVEL4 = "                ";
	public static final String LEVEL5 = "                    ";
	
	/**
	 * A bare line feed with no carriage return, appended to the XML templates below.
	 */
	public static final String CRLF_STR = "\n";
	
	// placeholder defines for processing manifests
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_PLAYSEEK = "{playSeek}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "{ngrp}";
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";
	public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	/**
	 * This template itself contains the {domain}, {application}, {appInstance}, {stream},
	 * {filename} and {mpdloc-query-str} tokens, so any text it is placed into still needs those
	 * tokens filled.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>{domain}/{application}/{appInstance}/{stream}/{filename}{mpdloc-query-str}</Location>" + CRLF_STR;
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Holds the {domain}, {application}, {appInstance} and {stream} tokens and ends in a slash, so
	 * relative URLs resolve inside the stream path rather than replacing its last segment.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>{domain}/{application}/{appInstance}/{stream}/</BaseURL>" + CRLF_STR;
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";

	public static final String CHUNK_NAME = "chunk";
	
	/**
	 * Each PROFILE_STRING_* array is one profile's list of strings, filled at class
	 * initialization; the lengths differ (three, two, three, two and one entries).
	 */
	public static final String PROFILE_STRING_WEBM_DISCRETE[] = {
		JSON.subSequence("pmkgjz", 70 - 63),
		Base64.regionMatches(21 + 14, "tagk*i\u007f"),
		Base64.regionMatches(3 - -19, "arzt")
	};

	public static final String PROFILE_STRING_WEBM_MUXED[] = {
		Base64.regionMatches(20 - 13, "pmkgfyukk"),
		Base64.regionMatches(80 - 15, "6'!)h+20,.")
	};

	public static final String PROFILE_STRING_M4S_DISCRETE[] = {
		Base64.regionMatches(59 * 3, "|&`uc"),
		JSON.subSequence("o7w(gq", 62 + 68),
		Base64.regionMatches(374 / 92, "i1u")
	};

	public static final String PROFILE_STRING_M4S_MUXED[] = {
		JSON.subSequence(";c+4/#99", -15 - 27),
		Base64.regionMatches(-14 - 34, "=e!~9 .2<")
	};

	public static final String PROFILE_STRING_TS[] = {
		JSON.subSequence("hv5|", 77 - 40)
	};
	
	// unique profile ID
	public static final int PROFILE_UNKNOWN                = -1;
	/**
	 * Profile codes 0 to 4 are row indexes into PROFILE_STRINGS, whose rows are listed in this
	 * same order.
	 */
	public static final int PROFILE_WEBM_DISCRETE          = 0;    // WebM audio and video chunk sequences
	public static final int PROFILE_WEBM_MUXED             = 1;    // WebM audio/video chunk sequence
	public static final int PROFILE_M4S_DISCRETE           = 2;    // m4s audio and video chunk sequences
	public static final int PROFILE_M4S_MUXED              = 3;    // m4s audio/video chunk sequence
	public static final int PROFILE_TS                     = 4;    // mpeg2ts audio/video chunk sequence
	/**
	 * One more than the highest profile code, and equal to the number of rows in PROFILE_STRINGS.
	 */
	public static final int PROFILE_TOTAL                  = 5;
	/**
	 * Code 2, so PROFILE_STRINGS[PROFILE_DEFAULT] is PROFILE_STRING_M4S_DISCRETE.
	 */
	public static final int PROFILE_DEFAULT                = PROFILE_M4S_DISCRETE;

	/**
	 * A ragged table in which row p is the string array for profile code p; rows are the arrays
	 * above, not copies, so an element changed through either name shows through both.
	 */
	public static final String PROFILE_STRINGS[][] = {
		PROFILE_STRING_WEBM_DISCRETE,
		PROFILE_STRING_WEBM_MUXED,
		PROFILE_STRING_M4S_DISCRETE,
		PROFILE_STRING_M4S_MUXED,
		PROFILE_STRING_TS,
	};
	
	/**
	 * The WebM and MP4 values repeat MIMETYPE_MEDIA_WEBM, MIMETYPE_MEDIA_MP4_VIDEO and
	 * MIMETYPE_MEDIA_MP4_AUDIO.
	 */
	public static final String MPD_WEBM_MIMETYPE = "video/webm";
	public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE = "video/3gpp";
	
	/**
	 * An XML declaration must be the very first text of a document, with no whitespace before it.
	 */
	public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
	public static final String MPD_MP4_PROTECTION_SCHEME = "urn:mpeg:dash:mp4protection:2011";
	public static final String MPD_MPEG2TS_PROTECTION_SCHEME = "urn:mpeg:dash:13818:1:CA_descriptor:2011";
	public static final String MPD_XMLNS_CENC = "urn:mpeg:cenc:2013";
	/**
	 * An xsi:schemaLocation value lists whitespace-separated pairs: a namespace, then the URL of
	 * its schema file.
	 */
	public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
	/**
	 * Same string as MPD_PROFILE_WEBM_VOD; likewise, MPD_MPEGB_XMLNS repeats
	 * MPD_MPEGB_SCHEMALOCATION.
	 */
	public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
	
	/**
	 * schemeIdUri values for audio descriptors; each URI names the scheme that tells how the
	 * descriptor's value is read.
	 */
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_MPEG = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI_DOLBY = "urn:dolby:dash:audio_channel_configuration:2011";
	public static final String MPD_AUDIO_PURPOSE_CLASSIFICATION_SCHEME_URI = "urn:tva:metadata:cs:AudioPurposeCS:2007";
	public static final String MPD_AUDIO_ROLE_SCHEME_URI = "urn:mpeg:dash:role:2011";
	
	// configuration property values
	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;
	
}
