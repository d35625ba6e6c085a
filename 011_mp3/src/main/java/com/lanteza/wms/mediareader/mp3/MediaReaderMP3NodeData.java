package com.lanteza.wms.mediareader.mp3;

// per play item data of an MP3 reader (MediaReaderMP3.nodeData); the reader declares the field but sets and reads nothing in it
public class MediaReaderMP3NodeData
{
}
