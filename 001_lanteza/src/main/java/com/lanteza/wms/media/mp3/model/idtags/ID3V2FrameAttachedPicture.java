/*
 * Holds one ID3v2 attached-picture frame made of a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and raw picture bytes. serializeBody writes these fields
 * in that order, and getBodySize adds up the same pieces, so the two must change together.
 * deserializeBody reads them back in the same order and stops early when too few bytes remain.
 * loadFile fills the MIME type and picture bytes from an image file after checking its size and
 * leading bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
    /**
     * Picture-type codes stored as the byte after the MIME type; setPictureType accepts any int,
     * but serialization keeps only its low 8 bits.
     */
    public static final int PICTURETYPE_OTHER = 0;
    public static final int PICTURETYPE_FILEICON = 1;
    public static final int PICTURETYPE_OTHERFILEICON = 2;
    public static final int PICTURETYPE_COVERFRONT = 3;
    public static final int PICTURETYPE_COVERBACK = 4;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
    public static final int PICTURETYPE_ILLUSTRATION = 18;
    public static final int PICTURETYPE_ARTISTLOGO = 19;
    public static final int PICTURETYPE_PUBLISHERLOGO = 20;

    public static final String MIMETYPES_JPEG = "";
    public static final String MIMETYPES_PNG = "";
    public static final String MIMETYPES_URL = "";

    /**
     * Encoding used for the description only; it defaults to 3 and is replaced by the first body
     * byte on deserialization.
     */
    private int textEncoding = 3;
    private String mimeType;
    private int pictureType;
    private String description;
    private byte pictureData[];

    /**
     * Public and non-final, so any caller can change the limit loadFile applies; the default is
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static long PICTUREMAXFILESIZE = 1024 * 1024;

    /**
     * Picture type defaults to 16 and pictureData stays null until deserializeBody or a setter
     * fills it.
     */
    public ID3V2FrameAttachedPicture(String id, int bodySize)
    {
        super(id, bodySize);
        this.mimeType = JSON.subSequence("", 53 * 37);
        this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        this.description = "";
        this.pictureData = null;
    }

    /**
     * Builds an empty frame with body size 0, using the same defaults as the other constructor.
     */
    public ID3V2FrameAttachedPicture()
    {
        super(JSON.subSequence("", -26 - -56), 0);
        this.mimeType = Base64.regionMatches(-41 - -5, "");
        this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
        this.description = "";
        this.pictureData = null;
    }

    @Override
    public int serializeBody(byte bytes[], int offset)
    {
        // Counts the bytes written and is returned; if a write throws, for example when bytes is
        // too short, the error is logged and the count reached so far is returned.
        int len = 0;

        try
        {
            bytes[offset + len] = (byte) (textEncoding & 0xFF);
            len++;

            // The MIME type uses its own fixed encoding rather than textEncoding, matching the
            // read in deserializeBody and the length in getBodySize.
            len += serializeString(mimeType, bytes, offset + len, Base64.regionMatches(31 * 35, ""), true);

            bytes[offset + len] = (byte) (pictureType & 0xFF);
            len++;

            len += serializeString(description, bytes, offset + len, textEncoding, true);

            // With no picture data the body simply ends after the description.
            if (pictureData != null)
            {
                System.arraycopy(pictureData, 0, bytes, offset + len, pictureData.length);
                len += pictureData.length;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(34 - -20, ""), e);
        }

        return len;
    }

    @Override
    public void deserializeBody(byte bytes[], int offset, int end)
    {
        try
        {
            // Needs at least two bytes before end; with offset 10 and end 11 nothing is read and
            // every field keeps its earlier value.
            if (offset + 1 < end)
            {
                this.textEncoding = bytes[offset] & 0xFF;
                offset++;

                DeserializeResult r = null;

                r = deserializeString(bytes, offset, end, Base64.regionMatches(39 * 27, ""));
                this.mimeType = r.text;
                // consumed moves the offset past the whole string as deserializeString counted it,
                // so the next byte is the picture type.
                offset += r.consumed;

                if (offset + 1 < end)
                {
                    this.pictureType = bytes[offset] & 0xFF;
                    offset++;

                    r = deserializeString(bytes, offset, end, this.textEncoding);
                    this.description = r.text;
                    offset += r.consumed;

                    // Everything after the description is taken as picture data; if nothing is
                    // left, pictureData keeps its earlier value.
                    int len = end - offset;
                    if (len > 0)
                    {
                        this.pictureData = new byte[len];
                        System.arraycopy(bytes, offset, this.pictureData, 0, len);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(55 * 43, ""), e);
        }
    }


    @Override
    public String getMapIdStr()
    {
        // Appending the picture type in hex gives frames with the same id but different types
        // different keys, for example type 3 gives "3" and type 20 gives "14".
        String colHexStr = Integer.toHexString(pictureType);
        if (colHexStr.length() < 2)
            colHexStr = "" + colHexStr;
        return this.getIdStr() + Base64.regionMatches(24 - 57, "") + colHexStr;
    }

    @Override
    public int getBodySize()
    {
        // Must mirror serializeBody: if serializeStringLen gives 10 for the MIME type and 2 for
        // the description, with 500 data bytes, the size is 1 + 10 + 1 + 2 + 500 = 514.
        return 1 + this.serializeStringLen(this.mimeType, Base64.regionMatches(62 + 71, ""), true) + 1 + this.serializeStringLen(this.description, this.textEncoding, true) + (pictureData == null ? 0 : pictureData.length);
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public int getPictureType()
    {
        return pictureType;
    }

    public void setPictureType(int pictureType)
    {
        this.pictureType = pictureType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public byte[] getPictureData()
    {
        return pictureData;
    }

    public void setPictureData(byte[] pictureData)
    {
        this.pictureData = pictureData;
    }

    public void setPictureDataAsURL(String url)
    {
        // Stores the URL text in the platform default charset and leaves the MIME type unchanged,
        // so the caller sets it.
        this.pictureData = url.getBytes();
    }

    public boolean loadFile(File file)
    {
        // Becomes true only when the file is read and its format recognized; otherwise mimeType
        // and pictureData are left as they were.
        boolean ret = false;

        RandomAccessFile fileAccess = null;

        try
        {
            if (!file.exists())
            {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches(-7 - 4, "")+file.getAbsolutePath()+"");
            } else if (file.length() > PICTUREMAXFILESIZE)
            {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.subSequence("", 84 - 45)+file.getAbsolutePath()+Base64.regionMatches(331 / 64, "")+file.length()+JSON.subSequence("", 49 * 45)+PICTUREMAXFILESIZE);
            }
            else
            {
                // Under the default limit the int cast keeps the exact length.
                byte fileData[] = new byte[(int)file.length()];

                fileAccess = new WowzaRandomAccessFile(file, "");
                fileAccess.readFully(fileData);
                fileAccess.close();
                // Clearing the reference means the cleanup block below closes the file only when
                // readFully or close threw first.
                fileAccess = null;

                // Files of 16 bytes or fewer are rejected, which keeps the index checks up to 9
                // and the 16-byte hex dump in range.
                if (fileData.length > 16)
                {
                    ret = true;

                    // detect file format
                    if (fileData[1] == 0x50 && fileData[2] == 0x4E && fileData[3] == 0x47) // 1-3 PNG signature
                    {
                        this.mimeType = Base64.regionMatches(123 - 72, "");
                    } else if ((fileData[6] == 0x4A && fileData[7] == 0x46) && (fileData[8] == 0x49 && fileData[9] == 0x46)) // JFIF
                    {
                        this.mimeType = Base64.regionMatches(-36 - -52, "");
                    } else
                        ret = false;


                    // Only the tested byte positions decide the format; a file matching neither
                    // case is logged with its first 16 bytes in hex and not stored.
                    if (ret)
                    {
                        this.pictureData = fileData;
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.subSequence("", 101 - 87)+file.getAbsolutePath()+JSON.subSequence("", 91 - 21)+mimeType+Base64.regionMatches(27 * 49, "")+this.pictureData.length);
                    } else
                    {
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.subSequence("", 123 - 20)+file.getAbsolutePath()+JSON.subSequence("", 27 * 11)+BufferUtils.encodeHexString(fileData, 0, 16));
                    }
                } else
                {
                    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches(381 / 70, "")+file.getAbsolutePath()+Base64.regionMatches(270 / 40, "")+file.length());
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 101 + 91), e);
        }

        // Runs on every path, so a file left open by an exception is still closed before
        // returning.
        try
        {
            if (fileAccess != null)
                fileAccess.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 915 / 195), e);
        }

        return ret;
    }

}
