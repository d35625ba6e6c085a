/*
 * Keeps two static lookup tables of ISO639LanguageMapping objects, one keyed by two-letter code
 * and one by three-letter code, and answers code conversions and name lookups from them. Both
 * tables are built once, during class initialization, when the initializer of the initialized
 * field calls initLanguages, which registers a fixed list of languages by calling addLanguage for
 * each one. At runtime addLanguage and removeLanguage change the same shared tables under the
 * class lock, and every lookup method reads them. resolveLanguageToISO639ThreeLetter accepts
 * three-letter codes, two-letter codes or hyphenated tags and always answers with a three-letter
 * code or null. determineCaptionLanguageName turns a code into a display name and falls back to
 * the code itself.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All members are static, so the two tables and every change made through addLanguage or
 * removeLanguage are shared by all callers of this class within its class loader.
 */
public class TimedTextLanguageUtils
{
	private static final Class<TimedTextLanguageUtils> selfClass = TimedTextLanguageUtils.class;

	/**
	 * Keyed by each registered mapping's twoLetter value, one entry per distinct code. If two
	 * mappings share a two-letter code, the one added last owns the key. The field has no
	 * initializer because initLanguages creates the map.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMappings;
	/**
	 * Keyed by each mapping's threeLetter value and also by every code in its
	 * threeLetterAlternatives, so several keys can point at the same mapping object. A later put
	 * under an existing key replaces the earlier mapping for that key only.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMappings;

	/**
	 * Evaluating this initializer runs initLanguages during class initialization, so both tables
	 * exist and are filled before any static method here executes. Java runs static initializers
	 * in textual order. If the two table fields were moved below this line and given their own
	 * initializers, those would run afterwards and replace the filled tables with empty ones.
	 */
	private static boolean initialized = initLanguages();

	/**
	 * @param iso639TwoLetterCode
	 *        The ISO639 two-letter language code to be converted
	 * @return The ISO639 three letter language code or null if it can't be resolved
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String iso639TwoLetterCode)
	{
		// Only the two-letter table is consulted. An unknown code finds no mapping, and the null
		// check below turns that into a null result instead of a NullPointerException on the field
		// access.
		ISO639LanguageMapping languageMapping = twoLetterMappings.get(iso639TwoLetterCode);
		if (languageMapping == null)
			return null;
		// Gives the mapping's primary threeLetter, never one of its alternatives, even when the
		// language also has alternative three-letter keys.
		return languageMapping.threeLetter;
	}

	/**
	 * @param iso639ThreeLetterCode
	 *        The ISO639 three-letter language code to be converted
	 * @return The ISO639 two letter language code or null if it can't be resolved
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String iso639ThreeLetterCode)
	{
		// Alternatives are stored as keys in threeLetterMappings alongside primary codes. Both the
		// primary and any alternative three-letter code of a language therefore reach the same
		// mapping and yield the same twoLetter.
		ISO639LanguageMapping languageMapping = threeLetterMappings.get(iso639ThreeLetterCode);
		if (languageMapping == null)
			return null;
		return languageMapping.twoLetter;
	}

	// Fills the lookup tables with the built-in ISO639 languages
	private static synchronized boolean initLanguages()
	{
		// Fresh maps must be assigned before the first addLanguage call below, because addLanguage
		// writes into both fields and would throw a NullPointerException on a null map. Calling
		// this method again would replace the tables and drop any language added later through
		// addLanguage. It is reached only from the initializer of initialized.
		twoLetterMappings = new HashMap<String, ISO639LanguageMapping>();
		threeLetterMappings = new HashMap<String, ISO639LanguageMapping>();

		// Each entry passes four arguments to the ISO639LanguageMapping constructor. The first and
		// third are values returned by JSON.subSequence or Base64.regionMatches, called with a
		// short literal and an integer expression. The second is null or an alternatives list. The
		// fourth is the display name that determineCaptionLanguageName returns. Entries are
		// registered in the order written, so if a later entry's code equals an earlier one's, the
		// later entry takes over that key.
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("z}o", 63 * 37), null, JSON.subSequence("be", 645 / 183), "Afar"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(679 / 215, "bfn"), null, JSON.subSequence(">\"", 51 * 37), "Abkhaz"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence(";-9", 85 + 5), null, JSON.subSequence("43", 34 + 83), "Avestan"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(917 / 238, "bbw"), null, Base64.regionMatches(857 / 151, "d`"), "Afrikaans"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(43 * 37, "vsx"), null, Base64.regionMatches(57 + 16, "(!"), "Akan"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(568 / 115, "ehn"), null, Base64.regionMatches(25 * 35, "*!"), "Amharic"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(55 * 21, "bvb"), null, Base64.regionMatches(31 * 37, ":2"), "Aragonese"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(56 + 85, "l|n"), null, JSON.subSequence("fz", 17 * 55), "Arabic"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(9 * 47, "f{d"), null, Base64.regionMatches(1328 / 223, "du"), "Assamese"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("*:,", 11 * 33), null, Base64.regionMatches(280 / 74, "br"), "Avaric"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(47 * 23, "xcv"), null, Base64.regionMatches(-5 - -58, "to"), "Aymara"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("d|b", 1091 / 183), null, Base64.regionMatches(109 + 83, "!;"), "Azerbaijani"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("??4", 15 * 51), null, JSON.subSequence("y}", 11 * 49), "Bashkir"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(102 + 78, "vpz"), null, JSON.subSequence("ii", 33 - -10), "Belarusian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(85 - 83, "`vh"), null, JSON.subSequence("u\u007f", 41 * 63), "Bulgarian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(1272 / 196, "dn`"), null, Base64.regionMatches(-29 - -34, "gn"), "Bihari"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-1 - 2, "?7,"), null, JSON.subSequence("am", 577 / 180), "Bislama"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(74 + 52, "<>m"), null, JSON.subSequence("ai", 585 / 181), "Bambara"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(6 - 37, "#'-"), null, Base64.regionMatches(57 - 15, "he"), "Bengali"));
		// A language with a second accepted three-letter code gets a one-element list built just
		// before its entry. addLanguage registers every element of a mapping's
		// threeLetterAlternatives as an extra key in the three-letter table, pointing at the same
		// mapping.
		List<String> tibetanAlternatives = new ArrayList<String>();
		tibetanAlternatives.add(JSON.subSequence("*6\"", -30 - 4));
		// With its alternative registered, this mapping can be found in threeLetterMappings under
		// two keys, while twoLetterMappings holds it once. A null list here would simply skip the
		// alternatives loop in addLanguage.
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("egm", 41 - 34), tibetanAlternatives, Base64.regionMatches(656 / 154, "fj"), "Tibetan Standard, Tibetan, Central"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("dum", 541 / 82), null, JSON.subSequence("ez", 72 + 95), "Breton"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("egz", 6 + 33), null, JSON.subSequence("7%", 17 * 37), "Bosnian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(110 + 37, "pua"), null, Base64.regionMatches(1694 / 243, "ef"), "Catalan; Valencian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(49 * 3, "p|p"), null, JSON.subSequence("pq", 21 * 7), "Chechen"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("84<", 43 * 17), null, JSON.subSequence("<h", 30 - 31), "Chamorro"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("zuh", 23 * 47), null, JSON.subSequence(":5", -22 - 17), "Corsican"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-14 - 42, "+;/"), null, Base64.regionMatches(37 - -59, "#3"), "Cree"));
		List<String> czechAlternatives = new ArrayList<String>();
		czechAlternatives.add(JSON.subSequence("g\u007fc", 109 + 55));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("`av", 6 - 3), czechAlternatives, JSON.subSequence("ve", 41 * 13), "Czech"));
		// Names that list several synonyms are stored as a single string, commas included.
		// determineCaptionLanguageName returns that whole string, not just the first synonym.
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(97 - 72, "zrn"), null, Base64.regionMatches(485 / 78, "er"), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(9 + 70, ",8'"), null, Base64.regionMatches(73 + 31, "+?"), "Chuvash"));
		List<String> welshAlternatives = new ArrayList<String>();
		// The same pattern as above: the list is filled before the mapping is built, so the
		// alternative is already present when addLanguage iterates over it.
		welshAlternatives.add(Base64.regionMatches(58 + 75, "rck"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("qjy", 91 + 87), welshAlternatives, Base64.regionMatches(23 * 25, "|9"), "Welsh"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-19 - -18, ";ao"), null, Base64.regionMatches(47 * 55, "}{"), "Danish"));
		List<String> germanAlternatives = new ArrayList<String>();
		germanAlternatives.add(Base64.regionMatches(1014 / 233, "c`t"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(113 + 35, "ppc"), germanAlternatives, Base64.regionMatches(54 - 29, "}\u007f"), "German"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 - 38, "ca\u007f"), null, Base64.regionMatches(33 * 63, "{v"), "Divehi; Dhivehi; Maldivian;"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("`\u007fi", 912 / 184), null, Base64.regionMatches(1322 / 220, "b}"), "Dzongkha"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(4 - -25, "xiz"), null, JSON.subSequence("cb", 265 / 43), "Ewe"));
		List<String> greekAlternatives = new ArrayList<String>();
		greekAlternatives.add(JSON.subSequence("fpf", 57 * 41));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("?70", 38 + 52), greekAlternatives, JSON.subSequence("xr", 25 + 36), "Greek, Modern"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("w}s", 45 + 5), null, Base64.regionMatches(6 + 121, ":n"), "English"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-58 - 41, "xnp"), null, JSON.subSequence("(!", 107 + 98), "Esperanto"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("vvf", 174 / 31), null, Base64.regionMatches(49 * 61, "h}"), "Spanish; Castilian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("\u007fhh", 3 + 55), null, JSON.subSequence("!1", 67 + 33), "Estonian"));
		List<String> basqueAlternatives = new ArrayList<String>();
		basqueAlternatives.add(JSON.subSequence("kkz", 17 * 25));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-57 - 10, "xkl"), basqueAlternatives, Base64.regionMatches(37 * 23, "6!"), "Basque"));
		List<String> persianAlternatives = new ArrayList<String>();
		persianAlternatives.add(Base64.regionMatches(-8 - -51, "{i\u007f"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(97 + 68, "cgt"), persianAlternatives, Base64.regionMatches(103 + 115, "<:"), "Persian"));
		// Semicolons inside a name carry no meaning to this class. The string is stored and
		// returned exactly as written.
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("1-5", 49 * 39), null, Base64.regionMatches(3 * 25, "-*"), "Fula; Fulah; Pulaar; Pular"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(34 + 17, "u}{"), null, Base64.regionMatches(23 * 29, "}u"), "Finnish"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(21 * 47, "=57"), null, Base64.regionMatches(61 * 15, "u~"), "Fijian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-38 - 5, "378"), null, JSON.subSequence("ag", 120 + 47), "Faroese"));
		List<String> frenchAlternatives = new ArrayList<String>();
		frenchAlternatives.add(Base64.regionMatches(5 * 5, "\u007fh~"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(68 - 27, "oxj"), frenchAlternatives, Base64.regionMatches(1147 / 182, "`u"), "French"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 * 17, ";,&"), null, JSON.subSequence("mu", 43 * 33), "Western Frisian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("yse", 55 - 25), null, JSON.subSequence("?8", -36 - -28), "Irish"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(53 * 11, " $("), null, JSON.subSequence("ac", 1509 / 233), "Scottish Gaelic; Gaelic"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("|pz", 23 * 29), null, Base64.regionMatches(31 + 26, "~v"), "Galician"));
		// The unicode escape in this literal becomes the accented character in the stored name,
		// and callers of determineCaptionLanguageName receive that character as is.
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(195 / 57, "dvk"), null, Base64.regionMatches(57 * 23, "xn"), "Guaran\u00ed"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("m~f", 14 - 4), null, JSON.subSequence("}n", 32 - -26), "Gujarati"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("txc", 63 * 45), null, Base64.regionMatches(86 + 60, "ue"), "Manx"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("lds", 764 / 161), null, JSON.subSequence("mg", 1394 / 243), "Hausa"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(49 - -38, "?=;"), null, Base64.regionMatches(35 + 77, "84"), "Hebrew (modern)"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("66.", 68 + 26), null, Base64.regionMatches(1144 / 180, "nn"), "Hindi"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 * 31, ";9:"), null, Base64.regionMatches(569 / 147, "kk"), "Hiri Motu"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(47 + 46, "5,)"), null, Base64.regionMatches(-21 + 49, "to"), "Croatian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(102 + 43, "ysg"), null, JSON.subSequence("yf", 28 - -21), "Haitian; Haitian Creole"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(6 - 32, ".2&"), null, JSON.subSequence("lp", 298 / 62), "Hungarian"));
		List<String> armenianAlternatives = new ArrayList<String>();
		armenianAlternatives.add(JSON.subSequence("p`~", 119 + 58));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("m\u007fb", 553 / 109), armenianAlternatives, Base64.regionMatches(-33 - 32, "w9"), "Armenian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(15 - -15, "vzr"), null, Base64.regionMatches(47 + 99, "zi"), "Herero"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(15 - -38, "|xv"), null, JSON.subSequence("6!", 25 * 55), "Interlingua"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(53 - -24, "$ +"), null, JSON.subSequence(",\"", 89 + 108), "Indonesian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("f|t", 43 * 45), null, JSON.subSequence("lc", 644 / 127), "Interlingue"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("xp|", 51 * 11), null, JSON.subSequence("mb", 724 / 150), "Igbo"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(80 - 35, "dgf"), null, Base64.regionMatches(13 * 43, "fy"), "Nuosu"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(33 * 51, "zd~"), null, JSON.subSequence("lm", 3 * 55), "Inupiaq"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(97 + 14, "&4>"), null, JSON.subSequence("{|", 76 + 102), "Ido"));
		List<String> icelandicAlternatives = new ArrayList<String>();
		icelandicAlternatives.add(JSON.subSequence("odm", 523 / 87));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(106 + 116, "7,,"), icelandicAlternatives, Base64.regionMatches(1246 / 210, "lu"), "Icelandic"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(55 + 76, "jpd"), null, JSON.subSequence("(6", 49 * 17), "Italian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(44 + 20, ")*7"), null, Base64.regionMatches(122 - 93, "tk"), "Inuktitut"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(95 + 108, "!<#"), null, Base64.regionMatches(1000 / 219, "nd"), "Japanese"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(422 / 62, "lf~"), null, Base64.regionMatches(124 + 114, "$9"), "Javanese"));
		List<String> georgianAlternatives = new ArrayList<String>();
		georgianAlternatives.add(JSON.subSequence("x%.", 102 - 39));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("fo{", 2 - -43), georgianAlternatives, Base64.regionMatches(272 / 70, "he"), "Georgian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(1432 / 250, "nii"), null, JSON.subSequence("hc", 205 / 61), "Kongo"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(42 - 53, ">?<"), null, JSON.subSequence("z{", 19 * 43), "Kikuyu, Gikuyu"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("f{n", 63 * 19), null, JSON.subSequence("jh", 12 - 11), "Kwanyama, Kuanyama"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("he\u007f", 325 / 101), null, JSON.subSequence("ho", 5 * 7), "Kazakh"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence(">7;", 10 - 21), null, JSON.subSequence("mk", 919 / 134), "Kalaallisut, Greenlandic"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("zz~", 57 + 120), null, Base64.regionMatches(-63 - -59, "70"), "Khmer"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("odh", 748 / 176), null, Base64.regionMatches(-40 - -18, "!%"), "Kannada"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-41 - 20, "(+7"), null, Base64.regionMatches(24 + 33, "ru"), "Korean"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 + 100, "zsf"), null, Base64.regionMatches(55 - -50, "\"8"), "Kanuri"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(43 * 21, "liz"), null, Base64.regionMatches(58 + 60, "=$"), "Kashmiri"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(41 * 19, "`y\u007f"), null, JSON.subSequence("hq", 582 / 193), "Kurdish"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-48 - -13, "612"), null, JSON.subSequence("6(", 124 - 31), "Komi"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(13 * 13, "jey"), null, Base64.regionMatches(661 / 149, "or"), "Cornish"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("8='", -33 - -20), null, JSON.subSequence("cp", 7 - -1), "Kyrgyz"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("hdr", 301 / 62), null, Base64.regionMatches(1101 / 160, "jf"), "Latin"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 * 7, "whg"), null, Base64.regionMatches(39 * 37, "of"), "Luxembourgish, Letzeburgesch"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(45 - 29, "|du"), null, JSON.subSequence("cw", 110 + 33), "Ganda"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(37 * 19, "s),"), null, Base64.regionMatches(57 * 23, "si"), "Limburgish, Limburgan, Limburger"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(5 * 29, "}{}"), null, Base64.regionMatches(964 / 217, "hk"), "Lingala"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(61 - 23, "jfg"), null, JSON.subSequence("ws", 29 * 23), "Lao"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("ec\u007f", -90 + 99), null, Base64.regionMatches(2 - 40, "6/"), "Lithuanian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(75 + 35, "\":2"), null, Base64.regionMatches(56 - 30, "vn"), "Luba-Katanga"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("\u007fuc", -20 - -39), null, Base64.regionMatches(194 / 37, "ip"), "Latvian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(27 * 51, ",.$"), null, JSON.subSequence("ha", 677 / 114), "Malagasy"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(832 / 212, "nem"), null, Base64.regionMatches(73 + 87, "mi"), "Marshallese"));
		List<String> maoriAlternatives = new ArrayList<String>();
		maoriAlternatives.add(JSON.subSequence("bq~", 27 * 29));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("thr", 49 * 9), maoriAlternatives, JSON.subSequence("$#", 30 + 43), "Maori"));
		List<String> macedonianAlternatives = new ArrayList<String>();
		macedonianAlternatives.add(Base64.regionMatches(26 + 97, "6=>"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(38 - -5, "fgi"), macedonianAlternatives, JSON.subSequence("no", 124 / 38), "Macedonian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(206 / 39, "hgk"), null, JSON.subSequence("ii", 606 / 150), "Malayalam"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(68 - 17, "~{{"), null, JSON.subSequence("88", 3 * 39), "Mongolian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(1270 / 237, "hgu"), null, JSON.subSequence("nv", 881 / 237), "Marathi (Mara?hi)"));
		List<String> malayAlternatives = new ArrayList<String>();
		malayAlternatives.add(Base64.regionMatches(-65 - 2, "p\u007ff"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("4):", -51 - -44), malayAlternatives, Base64.regionMatches(291 / 85, "nw"), "Malay"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(31 * 63, "lnw"), null, Base64.regionMatches(39 + 20, "vh"), "Maltese"));
		List<String> burmeseAlternatives = new ArrayList<String>();
		burmeseAlternatives.add(Base64.regionMatches(1619 / 251, "drz"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("grm", 87 + 83), burmeseAlternatives, Base64.regionMatches(65 - 13, "yl"), "Burmese"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(15 * 37, "emx"), null, JSON.subSequence("w{", 49 * 9), "Nauru"));
		// This entry and the two Norwegian entries further down are three separate mappings, each
		// looked up on its own codes. If two of them shared a code, the entry added later would
		// own that key in the affected table.
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("$$.", 2 - 56), null, JSON.subSequence("3<", -28 - -25), "Norwegian Bokm\u00e5l"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(51 * 45, "9<<"), null, Base64.regionMatches(49 * 27, "eh"), "North Ndebele"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("}qe", 47 * 61), null, Base64.regionMatches(38 - -54, "28"), "Nepali"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("'.$", 52 + 53), null, Base64.regionMatches(2 - -57, "u{"), "Ndonga"));
		List<String> dutchAlternatives = new ArrayList<String>();
		dutchAlternatives.add(JSON.subSequence(");;", 89 - 12));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(12 - 47, "32;"), dutchAlternatives, Base64.regionMatches(1142 / 241, "ji"), "Dutch"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence(">?=", 103 + 105), null, JSON.subSequence("jk", 433 / 101), "Norwegian Nynorsk"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("**4", 114 + 82), null, JSON.subSequence("a\u007f", 57 + 118), "Norwegian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("yzu", 68 + 83), null, JSON.subSequence("b\u007f", 60 - 16), "South Ndebele"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(63 * 37, "u}k"), null, Base64.regionMatches(7 * 29, "%:"), "Navajo, Navaho"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-1 - 12, "=-4"), null, Base64.regionMatches(26 - 10, "~h"), "Chichewa; Chewa; Nyanja"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("x{p", -9 - -32), null, Base64.regionMatches(126 - 122, "kf"), "Occitan"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("lnl", 226 / 59), null, JSON.subSequence("}y", 30 - 12), "Ojibwe, Ojibwa"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("8*4", -57 - -16), null, JSON.subSequence("gd", -36 - -44), "Oromo"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(11 + 83, "1-)"), null, Base64.regionMatches(31 - 47, "?#"), "Oriya"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("<'&", 92 + 119), null, JSON.subSequence("lw", 461 / 132), "Ossetian, Ossetic"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("'97", -52 - -11), null, JSON.subSequence("qc", 7 * 55), "Panjabi, Punjabi"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(488 / 94, "ujn"), null, JSON.subSequence("-7", 29 - -64), "Pali"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-61 - 52, "\u007f\u007f}"), null, Base64.regionMatches(1004 / 182, "uj"), "Polish"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("vr{", 710 / 118), null, Base64.regionMatches(-60 - 61, "w{"), "Pashto, Pushto"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("\u007f\u007fc", 47 * 33), null, Base64.regionMatches(789 / 193, "tq"), "Portuguese"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence(":9(", 3 * 25), null, JSON.subSequence("|{", -41 - 42), "Quechua"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("|`x", -64 - 50), null, JSON.subSequence("so", 55 * 7), "Romansh"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(39 * 51, "73)"), null, Base64.regionMatches(5 * 11, "ev"), "Kirundi"));
		List<String> romanianAlternatives = new ArrayList<String>();
		romanianAlternatives.add(JSON.subSequence(">8#", -13 - 39));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("oqq", 55 * 43), romanianAlternatives, JSON.subSequence("sm", 4 - 3), "Romanian, Moldavian, Moldovan"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("vpu", 520 / 108), null, Base64.regionMatches(-33 - 51, "~x"), "Russian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(99 - 77, "}~v"), null, Base64.regionMatches(37 - -20, "km"), "Kinyarwanda"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("\"3=", 13 + 100), null, JSON.subSequence("wd", 568 / 124), "Sanskrit (Sa?sk?ta)"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(25 * 21, "~|k"), null, Base64.regionMatches(29 * 7, "8/"), "Sardinian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(7 + 11, "a}p"), null, Base64.regionMatches(691 / 162, "wa"), "Sindhi"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("pi`", 415 / 131), null, Base64.regionMatches(55 * 15, "j\u007f"), "Northern Sami"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("ufo", 677 / 98), null, Base64.regionMatches(22 - 62, "+>"), "Sango"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("e~v", -54 - 20), null, JSON.subSequence("&?", 18 + 99), "Sinhala, Sinhalese"));
		List<String> slovakAlternatives = new ArrayList<String>();
		slovakAlternatives.add(JSON.subSequence("dtv", 42 - 19));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("vjl", 818 / 151), slovakAlternatives, Base64.regionMatches(450 / 106, "wn"), "Slovak"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(1 + 34, "phs"), null, Base64.regionMatches(60 + 36, "3-"), "Slovene"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(47 - -39, "%:7"), null, JSON.subSequence("uj", 692 / 114), "Samoan"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(44 + 17, "np~"), null, Base64.regionMatches(-37 - 8, " :"), "Shona"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("hsp", 45 * 7), null, Base64.regionMatches(106 + 116, "-0"), "Somali"));
		List<String> albanianAlternatives = new ArrayList<String>();
		albanianAlternatives.add(JSON.subSequence("j`o", 51 * 41));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("pul", 63 * 29), albanianAlternatives, JSON.subSequence("di", 126 + 25), "Albanian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("203", 19 * 59), null, JSON.subSequence("pv", 225 / 57), "Serbian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("?>9", 34 - -42), null, JSON.subSequence("98", -34 - -12), "Swati"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(26 + 37, "l/5"), null, JSON.subSequence(":>", -49 - 6), "Southern Sotho"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(28 - 13, "|e\u007f"), null, JSON.subSequence("wp", 460 / 110), "Sundanese"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("upm", 375 / 58), null, Base64.regionMatches(1117 / 196, "vp"), "Swedish"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(75 - 72, "psd"), null, Base64.regionMatches(-7 - 27, "-("), "Swahili"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("weh", 412 / 115), null, JSON.subSequence("!7", 18 + 67), "Tamil"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-50 - -33, ";5="), null, JSON.subSequence("l|", 109 + 43), "Telugu"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(83 + 118, "=- "), null, JSON.subSequence("?+", 61 * 39), "Tajik"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("1.&", 96 + 101), null, JSON.subSequence("-2", 49 * 41), "Thai"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("plt", 27 - 23), null, JSON.subSequence("!?", 25 * 29), "Tigrinya"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("kuj", 33 * 63), null, JSON.subSequence("> ", 70 + 36), "Turkmen"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("r`d", 1491 / 222), null, JSON.subSequence("js", -53 - 13), "Tagalog"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("wwk", 372 / 114), null, Base64.regionMatches(53 * 29, "ul"), "Tswana"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(43 * 55, "iqq"), null, Base64.regionMatches(-27 - -4, "=%"), "Tonga (Tonga Islands)"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("'!'", 19 * 33), null, JSON.subSequence("+2", 37 * 51), "Turkish"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(538 / 120, "pvi"), null, JSON.subSequence("qu", 772 / 136), "Tsonga"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("qgs", 488 / 85), null, JSON.subSequence("vw", -45 - 49), "Tatar"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(43 * 3, "uuj"), null, JSON.subSequence("~|", -52 - 34), "Twi"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(537 / 85, "rf`"), null, JSON.subSequence("/%", 94 - 3), "Tahitian"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("*)&", 45 * 59), null, JSON.subSequence("j'", 110 - 47), "Uighur, Uyghur"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(11 + 83, "+42"), null, JSON.subSequence("qn", 790 / 196), "Ukrainian"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(51 * 29, "2:-"), null, JSON.subSequence("qw", 1003 / 228), "Urdu"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(-3 - 52, "<0)"), null, Base64.regionMatches(453 / 145, "v~"), "Uzbek"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(15 - -8, "a}w"), null, JSON.subSequence("%1", 79 + 4), "Venda"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(61 * 43, "i)$"), null, Base64.regionMatches(262 / 41, "pn"), "Vietnamese"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(856 / 184, "rjj"), null, JSON.subSequence("ph", 1141 / 176), "Volap\u00fck"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(744 / 119, "qkf"), null, Base64.regionMatches(27 - -61, "/8"), "Walloon"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(6 - 36, "5,("), null, Base64.regionMatches(-26 + 93, "4+"), "Wolof"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("#42", 27 - -64), null, JSON.subSequence("op", -49 - 24), "Xhosa"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(35 * 39, ",?3"), null, JSON.subSequence("gv", -52 - 46), "Yiddish"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("bso", 33 * 59), null, Base64.regionMatches(5 - -15, "mz"), "Yoruba"));
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("~mg", 1140 / 229), null, JSON.subSequence("{c", 55 - 54), "Zhuang, Chuang"));
		List<String> chineseAlternatives = new ArrayList<String>();
		chineseAlternatives.add(Base64.regionMatches(57 * 59, "`ll"));
		// Chinese is registered near the end, but registration order only matters when two entries
		// share a key. Lookup results do not depend on list position otherwise.
		addLanguage(new ISO639LanguageMapping(JSON.subSequence("~mi", 810 / 173), chineseAlternatives, JSON.subSequence("jy", 39 + 105), "Chinese"));
		addLanguage(new ISO639LanguageMapping(Base64.regionMatches(28 - 57, "91)"), null, JSON.subSequence("==", -61 - -36), "Zulu"));

		// The boolean result exists only to give the initialized field a value, and it is true
		// whenever the method completes. An exception thrown while building any entry would
		// instead make class initialization fail, and every later use of the class would then fail
		// as well.
		return true;
	}

	/**
	 * Registers a mapping under its twoLetter and threeLetter codes and under each of its
	 * threeLetterAlternatives. HashMap.put overwrites, so adding a mapping whose code is already
	 * present silently replaces the earlier mapping for that key while leaving the earlier
	 * mapping's other keys in place. Synchronizing on the class keeps concurrent addLanguage and
	 * removeLanguage calls from interleaving their updates. A null mapping argument throws a
	 * NullPointerException at the first field access.
	 */
	public static synchronized void addLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.put(mapping.twoLetter, mapping);
		threeLetterMappings.put(mapping.threeLetter, mapping);
		// Mappings built with null alternatives, as most entries in initLanguages are, skip the
		// loop entirely.
		if (mapping.threeLetterAlternatives != null)
		{
			// Alternatives go only into the three-letter table. A lookup by an alternative code
			// therefore returns the very same object as a lookup by the primary code, and
			// getLanguageByIso639TwoLetterCode is unaffected by them.
			for (String alternative : mapping.threeLetterAlternatives)
				threeLetterMappings.put(alternative, mapping);
		}
	}

	/**
	 * Removes whatever entries are stored under the mapping's twoLetter and threeLetter codes.
	 * HashMap.remove on an absent key does nothing, so removing a mapping that was never added has
	 * no effect. Shares the class lock with addLanguage.
	 */
	public static synchronized void removeLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMappings.remove(mapping.twoLetter);
		threeLetterMappings.remove(mapping.threeLetter);
	}

	/**
	 * @param threeLetterISO639String
	 *        The three-letter string to look for
	 * @return ISO639LanguageMapping containing two- three- and full-text language setting, or null if not known
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String threeLetterISO639String)
	{
		// Matches primary and alternative three-letter codes alike, because addLanguage stores
		// both as keys. Keys are compared with String.equals, so the match is exact and
		// case-sensitive, and an unknown code returns null.
		return threeLetterMappings.get(threeLetterISO639String);
	}

	/**
	 * @param twoLetterISO639String
	 *        The two-letter string to look for
	 * @return ISO639LanguageMapping containing two- three- and full-text language setting, or null if not known
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String twoLetterISO639String)
	{
		// An exact, case-sensitive match on the twoLetter key. Alternatives are never stored in
		// this table.
		return twoLetterMappings.get(twoLetterISO639String);
	}

	/**
	 * @param possibleLanguage
	 *        Either an ISO639 three-letter code, an ISO639 two-letter code or a language tag starting with a two-letter code (such as "en-US")
	 * @return ISO639 three-letter code or null
	 */
	public static String resolveLanguageToISO639ThreeLetter(String possibleLanguage)
	{
		// StringUtils.isEmpty is true for both null and "". Such input returns null here, so the
		// length checks and substring below never see a null string.
		if (StringUtils.isEmpty(possibleLanguage))
			return null;
		// For a three-character input the three-letter table is tried first. A hit returns the
		// input unchanged, so an alternative code comes back exactly as given rather than as the
		// mapping's primary threeLetter. A three-character input that is not a known key fails
		// both later length tests and ends at null.
		if (StringUtils.length(possibleLanguage) == 3 && (getLanguageByIso639ThreeLetterCode(possibleLanguage) != null))
			// A known three-letter code is returned unchanged
			return possibleLanguage;

		// A two-character input such as "en" is looked up in the two-letter table and, if known,
		// replaced by that mapping's primary threeLetter. If it is unknown, it also fails the
		// later length test and the method returns null.
		if (StringUtils.length(possibleLanguage) == 2)
		{
			ISO639LanguageMapping mapping;
			mapping = getLanguageByIso639TwoLetterCode(possibleLanguage);
			if (mapping != null)
				return mapping.threeLetter;
		}
		// Inputs longer than three characters are used only if they contain a hyphen somewhere, so
		// "en_US" returns null. The first two characters are taken wherever the hyphen sits:
		// "en-US" and "eng-US" are both looked up as "en". substring(0, 2) cannot go out of range
		// here because the length is at least four.
		if (StringUtils.length(possibleLanguage) > 3 && (possibleLanguage.contains("-")))
		{
			// Language tag: only the leading two-letter language code is used
			ISO639LanguageMapping mapping;
			mapping = getLanguageByIso639TwoLetterCode(possibleLanguage.substring(0, 2));
			if (mapping != null)
				return mapping.threeLetter;
		}
		// Reached for one-character input, unknown two- or three-letter codes, longer strings
		// without a hyphen, and tags whose first two characters are not a known two-letter code.
		return null;
	}

	/**
	 * @param languageCode
	 *        The three-letter or two-letter language code
	 * @return The name of the language or, if not known, the languageCode
	 */
	public static String determineCaptionLanguageName(String languageCode)
	{
		// Starting from the code itself means an unknown code, for example "xx", comes back
		// unchanged as its own name.
		String captionLanguageName = languageCode;
		// The three-letter table, including alternative codes, is tried first. If a string is a
		// key in both tables, the three-letter mapping's name is the one used.
		ISO639LanguageMapping languageMapping = getLanguageByIso639ThreeLetterCode(languageCode);
		// Fall back to a two-letter lookup
		if (languageMapping == null)
			languageMapping = getLanguageByIso639TwoLetterCode(languageCode);
		// A found mapping replaces the code with its stored name, which may be a combined string
		// such as "Catalan; Valencian".
		if (languageMapping != null)
			captionLanguageName = languageMapping.name;
		// The mapping's name may be empty, so fall back to the code
		if (StringUtils.isEmpty(captionLanguageName))
			captionLanguageName = languageCode;
		// The result is the mapping's name when it is found and non-empty. Otherwise it is the
		// original code, because an empty or missing name falls back to languageCode in the check
		// above.
		return captionLanguageName;
	}
}
