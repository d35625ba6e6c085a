/*
 * Encrypts and decrypts media payloads with a PlayReady content key, choosing routines by
 * algorithm id: 1 selects the counter-mode routines and 2 selects the CBC routines. A caller first
 * runs init (for encryption, which also seeds an IV counter) or initDecrypt. Either one builds the
 * key and the cipher for the id read from the key info. Each sample then begins with startEncrypt
 * or startDecrypt, which load the first eight IV bytes into a shared counter block and reset the
 * per-sample block counter, followed by one or more chunk calls. The counter block, keystream
 * buffer, block counter and stream offset are instance state carried between these calls, so one
 * instance serves one stream at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
    /**
     * Process-wide flag cleared by the first initProvider call, so provider registration is
     * attempted at most once per class load; setting it false beforehand skips registration
     * entirely.
     */
    public static boolean initProvider = true;

    /** ctr encryption mode has 8-byte iv */
    public static final int CTR_IVSIZESMALL = 8;

    /** cbc encryption mode has 16-byte iv */
    public static final int CTR_IVSIZELARGE = 16;

    private SecretKeySpec key = null;
    private Cipher cipher = null;
    private PlayReadyKeyInfo keyInfo = null;
    /**
     * Source of the next generated IV; startEncrypt turns it into IV bytes and then increments it,
     * so consecutive samples get IVs from consecutive counter values.
     */
    private long ivCounter = 0;
    /**
     * Index of the next keystream block within the current sample, written big-endian into the
     * last bytes of counterBlock before each cipher call; every start method resets it to zero.
     */
    private int blockCounter = 0;
    private byte[] iv = null;
    private int algorithmId = 1;
    private int blockSize = 16;

    /**
     * Bytes 0-7 hold the sample IV and the last bytes hold the block counter; bytes 8-11 are never
     * written here, so they stay zero.
     */
    private byte[] counterBlock = new byte[16];
    /**
     * Holds the latest 16-byte cipher output, which the counter-mode loops XOR with the data.
     */
    private byte[] keyStream = new byte[16];
    /**
     * Running byte position in the sample's keystream, used only by encryptChunkCTRChunk, so one
     * sample can be split across calls without losing its place inside a block.
     */
    private int streamOffset = 0;

    public static void initProvider()
    {
        if (initProvider)
        {
            try
            {
                SystemUtils.addBouncyCastleSecurityProvider();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.regionMatches(23 - 54, "") + e.toString());
            }
            // Cleared even when registration threw, so a failure is logged once and never retried.
            initProvider = false;
        }
    }

    /**
     * Prepares for decryption only: unlike init it leaves ivCounter untouched, because each
     * sample's IV arrives through startDecrypt.
     */
    public void initDecrypt(PlayReadyKeyInfo keyInfo)
    {
        this.keyInfo = keyInfo;
        algorithmId = keyInfo.getAlgorithmId();

        initProvider();

        // convert content key
        byte[] contentKey = keyInfo.getContentKey();
        key = new SecretKeySpec(contentKey, JSON.subSequence("", 43 * 37));
        try
        {
            switch (algorithmId)
            {
                case 1:
                    cipher = Cipher.getInstance(Base64.regionMatches(107 - 90, ""), "");
                    // In counter mode the block cipher only turns counter blocks into keystream,
                    // so it is put in encrypt mode even here; XOR with the same keystream undoes
                    // the encryption.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    break;
                case 2:
                    cipher = Cipher.getInstance(Base64.regionMatches(29 - -52, ""), "");
                    // Left uninitialised because the CBC routines call cipher.init with the key
                    // and the current IV on every chunk.
                    break;
                default:
                    WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 63 * 3) + algorithmId);
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches(-17 - -41, ""), e);
        }
    }

    public void init(PlayReadyKeyInfo keyInfo)
    {
        init(keyInfo, null);
    }

    /**
     * A non-null seed is read as the starting IV counter, so the generated IVs are reproducible;
     * otherwise eight SecureRandom bytes provide the starting value.
     */
    public void init(PlayReadyKeyInfo keyInfo, byte[] seed)
    {
        this.keyInfo = keyInfo;
        algorithmId = keyInfo.getAlgorithmId();

        initProvider();

        if (seed != null)
            ivCounter = BufferUtils.byteArrayToLong(seed);
        else
        {
            SecureRandom rand = new SecureRandom();
            byte[] tmpIV = new byte[8];
            rand.nextBytes(tmpIV);
            ivCounter = BufferUtils.byteArrayToLong(tmpIV);
        }

        // convert content key
        byte[] contentKey = keyInfo.getContentKey();
        key = new SecretKeySpec(contentKey, Base64.regionMatches(21 - -29, "SVG"));
        try
        {
            switch (algorithmId)
            {
                case 1:
                    cipher = Cipher.getInstance(Base64.regionMatches(-21 - -35, ""), "");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    break;
                case 2:
                    cipher = Cipher.getInstance(Base64.regionMatches(517 / 119, ""), "");
                    break;
                default:
                    WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches(114 + 90, "") + algorithmId);
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 59 * 45), e);
        }
    }

    /**
     * Only replaces the counter used by the next no-argument startEncrypt; a null array leaves it
     * unchanged.
     */
    public void setIV(byte[] iv)
    {
        if (iv != null)
            ivCounter = BufferUtils.byteArrayToLong(iv);
    }

    /**
     * For id 1 the counter fills an eight-byte IV; for id 2 the same counter is written into both
     * halves of a sixteen-byte IV; any other id yields null.
     */
    private final byte[] buildIvBytes(long ivCounter)
    {
        byte[] newIv = null;
        switch (algorithmId)
        {
            case 1:
                newIv = new byte[CTR_IVSIZESMALL];
                BufferUtils.longToByteArray(ivCounter, newIv, 0, newIv.length);
                break;
            case 2:
                newIv = new byte[CTR_IVSIZELARGE];
                BufferUtils.longToByteArray(ivCounter, newIv, 0, newIv.length / 2);
                BufferUtils.longToByteArray(ivCounter, newIv, newIv.length / 2, newIv.length / 2);
                break;
        }

        return newIv;
    }

    public byte[] startEncrypt()
    {
        // The IV is built before the counter is incremented, so the returned bytes come from the
        // value ivCounter held on entry.
        iv = buildIvBytes(ivCounter);
        // Only the first eight IV bytes enter the counter block, even for a sixteen-byte CBC IV.
        System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
        ivCounter++;
        blockCounter = 0;
        streamOffset = 0;
        return iv;
    }

    /**
     * Uses the caller's IV as is and does not advance ivCounter.
     */
    public byte[] startEncrypt(byte[] iv)
    {
        this.iv = iv;
        System.arraycopy(this.iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
        blockCounter = 0;
        streamOffset = 0;
        return iv;
    }

    /**
     * streamOffset is not reset here; the decryption routines never read it.
     */
    public void startDecrypt(byte[] iv)
    {
        this.iv = iv;
        System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
        blockCounter = 0;
    }

    public void stopEncrypt()
    {
    }

    public void stopDecrypt()
    {
    }

    /**
     * The whole range is copied first and only the largest multiple of 16 bytes is encrypted over
     * the copy, so a trailing partial block stays as plaintext. For example, size 40 encrypts 32
     * bytes and leaves the last 8 in the clear.
     */
    private final byte[] encryptCbc(byte[] data, int offset, int size)
    {
        byte[] out = new byte[size];
        System.arraycopy(data, offset, out, 0, out.length);
        try
        {
            // Re-initialised for every chunk with the sample IV, so each chunk of a sample starts
            // a fresh CBC chain from the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            int ciphsize = size - (size % 16);
            cipher.doFinal(data, offset, ciphsize, out, 0);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 4 + 45), e);
        }
        return out;
    }

    private final void encryptCbcInPlace(byte[] data, int offset, int size)
    {
        try
        {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            int ciphsize = size - (size % 16);
            cipher.doFinal(data, offset, ciphsize, data, offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 530 / 76), e);
        }
    }

    private final void decryptCbcInPlace(byte[] data, int offset, int size)
    {
        try
        {
            // Like encryption, it leaves any trailing bytes short of a full 16-byte block
            // untouched.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            int ciphsize = size - (size % 16);
            cipher.doFinal(data, offset, ciphsize, data, offset);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 530 / 76), e);
        }
    }

    public byte[] encryptChunkCTRChunk(byte[] data, int offset, int size)
    {
        return encryptChunkCTRChunk(data, offset, size, new byte[size], 0);
    }

    /**
     * Streaming counter mode: a new keystream block is generated whenever streamOffset reaches a
     * block boundary, and streamOffset persists across calls. Example: after a 20-byte call,
     * blocks 0 and 1 are used and streamOffset is 20, so the next call first uses bytes 4-15 of
     * block 1 before generating block 2.
     */
    public byte[] encryptChunkCTRChunk(byte[] data, int offset, int size, byte[] out, int outOffset)
    {
        try
        {
            int outpos = outOffset;
            int datapos = offset;
            for (int i = 0; i < size; i++)
            {
                if ((streamOffset % blockSize) == 0)
                {
                    byte[] counterBlock = this.counterBlock;

                    // Big-endian counter in bytes 12-15; for example, blockCounter 258 gives 00 00
                    // 01 02.
                    counterBlock[12] = (byte) ((blockCounter >> 24) & 255);
                    counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
                    counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
                    counterBlock[15] = (byte) (blockCounter & 255);
                    cipher.update(counterBlock, 0, 16, keyStream, 0);
                    blockCounter++;
                }
                out[outpos++] = (byte) (keyStream[streamOffset++ % blockSize] ^ data[datapos++]);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 766 / 217), e);
        }
        return out;
    }

    /**
     * Splits the range into whole blockSize chunks plus a final partial one, using one keystream
     * block each, and ignores streamOffset. Example: size 40 gives chunks of 16, 16 and 8 and
     * advances blockCounter by three. The do-while runs once even for size 0, which uses up one
     * counter value while writing nothing.
     */
    private final byte[] encryptCtrCopy(byte[] data, int offset, int size)
    {
        byte[] out = new byte[size];
        try
        {
            byte[] counterBlock = this.counterBlock;

            counterBlock[12] = (byte) ((blockCounter >> 24) & 255);
            counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
            counterBlock[15] = (byte) (blockCounter & 255);
            int outpos = 0;
            int datpos = offset;
            do
            {
                int chsize = blockSize;
                if (outpos + blockSize > size)
                    chsize = size - outpos;
                cipher.update(counterBlock, 0, 16, keyStream, 0);
                for (int i = 0; i < chsize; i++)
                    out[outpos + i] = (byte) (keyStream[i] ^ data[datpos + i]);
                blockCounter++;
                counterBlock[12] = (byte) ((blockCounter >> 24) & 255);
                counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
                counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
                counterBlock[15] = (byte) (blockCounter & 255);
                outpos += chsize;
                datpos += chsize;
            }
            while (outpos < size);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 64 + 122), e);
        }
        return out;
    }

    /**
     * Same keystream walk as encryptCtrCopy, but it XORs over the caller's buffer instead of a new
     * array.
     */
    private final void encryptCtrInPlace(byte[] data, int offset, int size)
    {
        try
        {
            byte[] counterBlock = this.counterBlock;

            counterBlock[12] = (byte) ((blockCounter >> 24) & 255);
            counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
            counterBlock[15] = (byte) (blockCounter & 255);
            int outpos = 0;
            int datpos = offset;
            do
            {
                int chsize = blockSize;
                if (outpos + blockSize > size)
                    chsize = size - outpos;
                cipher.update(counterBlock, 0, 16, keyStream, 0);
                for (int i = 0; i < chsize; i++)
                    data[datpos + i] = (byte) (keyStream[i] ^ data[datpos + i]);
                blockCounter++;
                counterBlock[12] = (byte) ((blockCounter >> 24) & 255);
                counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
                counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
                counterBlock[15] = (byte) (blockCounter & 255);
                outpos += chsize;
                datpos += chsize;
            }
            while (outpos < size);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches(18 + 125, ""), e);
        }
    }

    /**
     * Decrypts only the encrypted runs listed in subSampleInfo and skips each run's clear bytes,
     * while one continuous keystream spans all runs; positions are relative to offset, and the
     * array needs at least one entry.
     */
    private final void decryptSubSamples(byte[] buffer, int offset, int len, PlayReadySubSampleInfo[] subSampleInfo)
    {
        try
        {
            byte[] counterBlock = this.counterBlock;

            counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
            counterBlock[15] = (byte) (blockCounter & 255);

            int encryptedBytesCount = 0;
            int subsampleIndex = 0;
            // Decryption begins just after the first sub-sample's clear bytes.
            int lastEncBytePos = subSampleInfo[subsampleIndex].bytesClear;

            do
            {
                int chsize = blockSize;
                if (lastEncBytePos + blockSize > len)
                    chsize = len - lastEncBytePos;
                cipher.update(counterBlock, 0, 16, keyStream, 0);

                for (int i = 0; i < chsize; i++)
                {
                    buffer[offset + lastEncBytePos + i] = (byte) (keyStream[i] ^ buffer[offset + lastEncBytePos + i]);

                    encryptedBytesCount++;
                    // When a run's encrypted bytes end in the middle of a block, the position
                    // jumps over the next run's clear bytes, and the rest of the current keystream
                    // block goes on over the following encrypted run. Example, with runs (clear 5,
                    // enc 20) and (clear 3, enc 10): block 0 covers bytes 5-20, block 1 covers
                    // 21-24, bytes 25-27 are skipped, and decryption continues at 28.
                    if (encryptedBytesCount >= subSampleInfo[subsampleIndex].bytesEncrypted)
                    {
                        // next sub-sample
                        subsampleIndex++;

                        // check for end
                        if (subsampleIndex >= subSampleInfo.length)
                            break;

                        // reset for next sub-sample
                        encryptedBytesCount = 0;
                        lastEncBytePos += subSampleInfo[subsampleIndex].bytesClear;
                    }

                }
                blockCounter++;
                counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
                counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
                counterBlock[15] = (byte) (blockCounter & 255);
                lastEncBytePos += chsize;
            }
            while (subsampleIndex < subSampleInfo.length && lastEncBytePos < len);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.regionMatches(45 * 17, ""), e);
        }
    }

    /**
     * Walks the keystream over positions relative to offset, writing the block counter into bytes
     * 13-15 of the counter block.
     */
    private final void decryptCtrInPlace(byte[] data, int offset, int size)
    {
        try
        {
            byte[] counterBlock = this.counterBlock;

            counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
            counterBlock[15] = (byte) (blockCounter & 255);
            int datpos = 0;
            do
            {
                int chsize = blockSize;
                if (datpos + blockSize > size)
                    chsize = size - datpos;
                cipher.update(counterBlock, 0, 16, keyStream, 0);
                for (int i = 0; i < chsize; i++)
                    data[offset + datpos + i] = (byte) (keyStream[i] ^ data[offset + datpos + i]);
                blockCounter++;
                counterBlock[13] = (byte) ((blockCounter >> 16) & 255);
                counterBlock[14] = (byte) ((blockCounter >> 8) & 255);
                counterBlock[15] = (byte) (blockCounter & 255);
                datpos += chsize;
            }
            while (datpos < size);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.subSequence("", 863 / 155), e);
        }
    }

    /**
     * Returns a new array, or null for any id other than 1 or 2.
     */
    public byte[] encryptChunk(byte[] data, int offset, int size)
    {
        switch (algorithmId)
        {
            case 1:
                return encryptCtrCopy(data, offset, size);
            case 2:
                return encryptCbc(data, offset, size);
            default:
                break;
        }
        return null;
    }

    public void encryptChunkInPlace(byte[] data, int offset, int size)
    {
        switch (algorithmId)
        {
            case 1:
                encryptCtrInPlace(data, offset, size);
                break;
            case 2:
                // CBC has no separate in-place encryption routine, so the result is built in a
                // copy and written back over the range.
                byte[] out = encryptCbc(data, offset, size);
                if (out != null)
                    System.arraycopy(out, 0, data, offset, out.length);
                break;
            default:
                break;
        }
    }

    public void decryptChunk(byte[] data, int offset, int size)
    {
        switch (algorithmId)
        {
            case 1:
                decryptCtrInPlace(data, offset, size);
                break;
            case 2:
                decryptCbcInPlace(data, offset, size);
                break;
            default:
                break;
        }
    }

    /**
     * In counter mode a null subSampleInfo decrypts the whole range; the CBC path does not use
     * sub-samples.
     */
    public void decryptChunk(byte[] data, int offset, int size, PlayReadySubSampleInfo[] subSampleInfo)
    {
        switch (algorithmId)
        {
            case 1:
                if (subSampleInfo == null)
                    decryptCtrInPlace(data, offset, size);
                else
                    decryptSubSamples(data, offset, size, subSampleInfo);
                break;
            case 2:
                decryptCbcInPlace(data, offset, size);
                break;
            default:
                break;
        }
    }

    public PlayReadyKeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    public int getAlgorithmId()
    {
        return algorithmId;
    }

    /**
     * init and initDecrypt overwrite this from the key info; changing it afterwards switches
     * routines without rebuilding the cipher.
     */
    public void setAlgorithmId(int algorithmId)
    {
        this.algorithmId = algorithmId;
    }

    /**
     * Because this is always true, PlayReadyUtils trims each NAL unit's encrypted length to a
     * multiple of getBlockSize and moves the remainder into the clear part.
     */
    public boolean isBlockAligned()
    {
        return true;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public void setBlockSize(int blockSize)
    {
        // Sets the chunk length and how often the keystream is refreshed; it must stay at most 16,
        // the length of the keyStream array that the chunk loops index.
        this.blockSize = blockSize;
    }
}
