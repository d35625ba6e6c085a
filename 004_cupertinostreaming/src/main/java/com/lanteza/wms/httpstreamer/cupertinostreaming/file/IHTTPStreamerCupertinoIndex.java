package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/*
 * The index of a VOD stream for HLS: its segments and playlists
 */
public interface IHTTPStreamerCupertinoIndex
{
}
