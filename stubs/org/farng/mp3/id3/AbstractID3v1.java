/*
 * Stand-in for jid3lib's ID3v1 tag (org.farng.mp3.id3.AbstractID3v1), which no package registry
 * serves: the 128-byte "TAG" block at the end of an MP3 file (ID3v1 and v1.1).
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

/**
 * Concrete in this stub and built from the raw 128 bytes; jid3lib's AbstractID3v1 is abstract, and
 * its ID3v1 and ID3v1_1 subclasses read the tag from the file themselves.
 */
public class AbstractID3v1
{
	private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

	private String songTitle = null;
	private String leadArtist = null;
	private String albumTitle = null;
	private String yearReleased = null;
	private String songComment = null;
	private String songGenre = null;
	private String trackNumberOnAlbum = "";

	/**
	 * Reads the fields of a 128-byte tag that begins with "TAG".
	 */
	public AbstractID3v1(byte[] tag)
	{
		songTitle = field(tag, 3, 30);
		leadArtist = field(tag, 33, 30);
		albumTitle = field(tag, 63, 30);
		yearReleased = field(tag, 93, 4);
		// ID3v1.1 keeps the track number in the last byte of a 28-byte comment
		songComment = field(tag, 97, (tag[125] == 0 && tag[126] != 0) ? 28 : 30);
		if (tag[125] == 0 && tag[126] != 0)
			trackNumberOnAlbum = String.valueOf(tag[126] & 0xFF);
		int genre = tag[127] & 0xFF;
		songGenre = genre < GENRES.length ? GENRES[genre] : "";
	}

	private static String field(byte[] tag, int offset, int length)
	{
		int end = offset;
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	public String getLeadArtist()
	{
		return leadArtist;
	}

	public String getAlbumTitle()
	{
		return albumTitle;
	}

	public String getYearReleased()
	{
		return yearReleased;
	}

	public String getSongComment()
	{
		return songComment;
	}

	public String getSongGenre()
	{
		return songGenre;
	}

	public String getTrackNumberOnAlbum()
	{
		return trackNumberOnAlbum;
	}
}
