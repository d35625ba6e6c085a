/*
 * Renders a tree of IAtom nodes as indented text, one line per atom, and either prints it to
 * standard output or returns it as a string. Two recursive formatters walk getAtoms() depth first,
 * and each prepends a fixed prefix string to the indent at every level. The plain formatter keeps
 * each atom's toString(), but for one atom id it replaces part of that text with a type name
 * chosen by matching the first 16 data bytes against known GUID prefixes. The detailed formatter
 * instead hands recognised atom ids and GUID prefixes to AtomDetailParser and uses the parsed
 * result's toString().
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	public static void dumpAtomTree(String indent, IAtom atom) {
		System.out.println(formatAtomTree(atom, indent));
	}

	public static void dumpAtomTree(IAtom atom) {
		System.out.println(formatAtomTree(atom));
	}

	public static String formatAtomTree(IAtom atom) {
		return formatAtomTree(atom, "");
	}

	public static String formatAtomTree(IAtom atom, String indentText) {
		String result = indentText + describeAtom(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms()) {
			// Each level puts another copy of the prefix ahead of its parent's indent, so an atom
			// at depth 2 carries the prefix twice.
			result += formatAtomTree(childAtom, JSON.subSequence("", 5) + indentText);
		}
		return result;
	}

	private static String describeAtom(IAtom atom) {
		String atomDesc = atom.toString();
		// Only atoms whose id equals this constant get a type name substituted; every other atom
		// keeps its plain toString().
		if ( Base64.regionMatches(6, "").equals(atom.getId())) {
			atomDesc = atomDesc.replace(JSON.subSequence("", 21*17), Base64.regionMatches(97, "") + getUuidTypeName(atom));
		}	
		return atomDesc;
	}

	private static String getUuidTypeName(IAtom atom) {
		byte[] guid = new byte[16];
		// Copies exactly 16 bytes, so getData() must hold at least 16 bytes or System.arraycopy
		// throws IndexOutOfBoundsException.
		System.arraycopy(atom.getData(), 0, guid, 0, guid.length);
		// This default name is kept when no known prefix matches; the checks run in order and the
		// first match wins.
		String typeName = Base64.regionMatches(429, "");
		if(BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			typeName = Base64.regionMatches(73, "");
		} else if(BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			typeName = Base64.regionMatches(209, "");
		} else if(BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			typeName = Base64.regionMatches(47, "");
		} else if(BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			typeName = Base64.regionMatches(106, "");
		} else if(BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			typeName = JSON.subSequence("", 3);
		}
		return typeName;
	}

	public static void dumpDetailedAtomTree(String indent, IAtom atom) {
		// The caller's indent is prepended once to the whole string, so only the root line is
		// shifted by it, because children are indented from an empty base.
		System.out.println(indent + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String indentText) {
		String result = indentText + describeAtomDetailed(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms()) {
			result += formatDetailedAtom(childAtom, JSON.subSequence("", 59) + indentText);
		}
		return result;
	}

	private static String describeAtomDetailed(IAtom atom) {
		String atomDesc = atom.toString();

		String atomId = atom.getId();
		byte[] atomData = atom.getData();
		// For this id, the data prefix picks the parser, tested in order, and the first match
		// returns its parsed text with no indent changes; an unrecognised GUID falls back to
		// toString() with one substring removed.
		if ( JSON.subSequence("", 197).equals(atomId)) {
			if ( BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			} else if ( BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			} else if ( BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			} else if ( BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			} else if ( BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			} else if ( BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES) ) {
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			} else {
				atomDesc = atom.toString().replace(Base64.regionMatches(4, ""),"");

			}		
		} else if ( Base64.regionMatches(7, "").equals(atomId) ) {
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		} else if ( Base64.regionMatches(9+39, "").equals(atomId) ) {
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if ( Base64.regionMatches(31, "").equals(atomId) ) {
			return AtomDetailParser.parseTrunAtom(atom).toString();
		} else if ( Base64.regionMatches(6, "").equals(atomId) ) {
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		} 

		return atomDesc;
	}

}
