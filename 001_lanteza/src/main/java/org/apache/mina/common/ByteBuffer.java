/*
 *  Licensed to the Apache Software Foundation (ASF) under one
 *  or more contributor license agreements.  See the NOTICE file
 *  distributed with this work for additional information
 *  regarding copyright ownership.  The ASF licenses this file
 *  to you under the Apache License, Version 2.0 (the
 *  "License"); you may not use this file except in compliance
 *  with the License.  You may obtain a copy of the License at
 *  
 *    http://www.apache.org/licenses/LICENSE-2.0
 *  
 *  Unless required by applicable law or agreed to in writing,
 *  software distributed under the License is distributed on an
 *  "AS IS" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY
 *  KIND, either express or implied.  See the License for the
 *  specific language governing permissions and limitations
 *  under the License. 
 *  
 */
/*
 * Changed for this project (copy of the MINA 1.1.7 class, which it replaces on the classpath):
 * a buffer can carry an extra object (getExtra / setExtra), such as a FastMinaMessage whose
 * buffers SocketIoProcessor writes in place of this one; a ByteBufferProxy gives the extra of
 * the buffer it wraps.
 */
package org.apache.mina.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.support.ByteBufferHexDumper;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Abstract byte buffer. Position, limit, typed get/put and buffer management come from subclasses
 * made by the static allocator, while the concrete methods here build unsigned reads, stream
 * views, string and object codecs, fills and content-based equality on those primitives.
 */
public abstract class ByteBuffer implements Comparable<ByteBuffer> {
    /**
     * A single allocator shared by every allocate and wrap call in the process; it is a pooled
     * allocator by default.
     */
    private static ByteBufferAllocator allocator = new PooledByteBufferAllocator();

    /**
     * Only allocate(int) reads this flag; allocate(int, boolean) and the wrap methods ignore it.
     */
    private static boolean useDirectBuffers = true;

    public static ByteBufferAllocator getAllocator() {
        return allocator;
    }

    /**
     * The swap happens before the old allocator is disposed, so calls from then on already use the
     * new one.
     */
    public static void setAllocator(ByteBufferAllocator newAllocator) {
        if (newAllocator == null) {
            throw new NullPointerException("allocator");
        }

        ByteBufferAllocator oldAllocator = allocator;

        allocator = newAllocator;

        if (null != oldAllocator) {
            oldAllocator.dispose();
        }
    }

    public static boolean isUseDirectBuffers() {
        return useDirectBuffers;
    }

    public static void setUseDirectBuffers(boolean useDirectBuffers) {
        ByteBuffer.useDirectBuffers = useDirectBuffers;
    }

    /**
     * A direct allocation that fails with OutOfMemoryError is retried as a heap buffer, so a
     * caller still gets a buffer when direct memory runs out; other errors pass through.
     */
    public static ByteBuffer allocate(int capacity) {
        if (useDirectBuffers) {
            try {
                // first try to allocate direct buffer
                return allocate(capacity, true);
            } catch (OutOfMemoryError e) {
                // fall through to heap buffer
            }
        }

        return allocate(capacity, false);
    }

    public static ByteBuffer allocate(int capacity, boolean direct) {
        ByteBuffer buf = allocator.allocate(capacity, direct);
        // a pooled buffer may come back with the extra of its last use
        buf.extra = null;
        return buf;
    }

    /**
     * Unlike allocate, the wrap methods leave extra as the allocator returns it.
     */
    public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer) {
        return allocator.wrap(nioBuffer);
    }

    public static ByteBuffer wrap(byte[] byteArray) {
        return wrap(java.nio.ByteBuffer.wrap(byteArray));
    }

    public static ByteBuffer wrap(byte[] byteArray, int offset, int length) {
        return wrap(java.nio.ByteBuffer.wrap(byteArray, offset, length));
    }

    /**
     * Class names that putObject writes with the full standard descriptor; every other class is
     * written by name only.
     */
    private static final Set<String> primitiveTypeNames = new HashSet<String>();
    
    static {
        primitiveTypeNames.add("void");
        primitiveTypeNames.add("boolean");
        primitiveTypeNames.add("byte");
        primitiveTypeNames.add("char");
        primitiveTypeNames.add("short");
        primitiveTypeNames.add("int");
        primitiveTypeNames.add("long");
        primitiveTypeNames.add("float");
        primitiveTypeNames.add("double");
    }

    private Object extra = null;

    protected ByteBuffer() {
    }

    /**
     * A proxy with no extra of its own reports the extra of the buffer it wraps, following chains
     * of proxies; an extra set on the proxy hides the inner one.
     */
    public Object getExtra() {
        if (extra == null && this instanceof ByteBufferProxy)
            return ((ByteBufferProxy) this).buf.getExtra();
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public abstract void acquire();

    public abstract void release();

    public abstract java.nio.ByteBuffer buf();

    public abstract boolean isDirect();

    public abstract boolean isReadOnly();

    public abstract int capacity();

    public abstract ByteBuffer capacity(int newCapacity);

    public abstract boolean isAutoExpand();

    public abstract ByteBuffer setAutoExpand(boolean autoExpand);

    public ByteBuffer expand(int expectedRemaining) {
        return expand(position(), expectedRemaining);
    }

    public abstract ByteBuffer expand(int pos, int expectedRemaining);

    public abstract boolean isPooled();

    public abstract void setPooled(boolean pooled);

    public abstract int position();

    public abstract ByteBuffer position(int newPosition);

    public abstract int limit();

    public abstract ByteBuffer limit(int newLimit);

    public abstract ByteBuffer mark();

    public abstract int markValue();

    public abstract ByteBuffer reset();

    public abstract ByteBuffer clear();

    /**
     * Clears, then fills from the position clear() leaves up to the limit and puts the position
     * back; the byte variant fills with value instead of zero.
     */
    public ByteBuffer sweep() {
        clear();
        return fillAndReset(remaining());
    }

    public ByteBuffer sweep(byte value) {
        clear();
        return fillAndReset(value, remaining());
    }

    public abstract ByteBuffer flip();

    public abstract ByteBuffer rewind();

    public int remaining() {
        return limit() - position();
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public abstract ByteBuffer duplicate();

    public abstract ByteBuffer slice();

    public abstract ByteBuffer asReadOnlyBuffer();

    public abstract byte[] array();

    public abstract int arrayOffset();

    public abstract byte get();

    /**
     * Masking with 0xff drops sign extension, so byte -1 reads as 255.
     */
    public short getUnsigned() {
        return (short) (get() & 0xff);
    }

    public abstract ByteBuffer put(byte b);

    public abstract byte get(int index);

    public short getUnsigned(int index) {
        return (short) (get(index) & 0xff);
    }

    public abstract ByteBuffer put(int index, byte b);

    public abstract ByteBuffer get(byte[] dst, int offset, int length);

    public ByteBuffer get(byte[] dst) {
        return get(dst, 0, dst.length);
    }

    public abstract ByteBuffer put(java.nio.ByteBuffer src);

    /**
     * Hands over src's underlying nio buffer, so how many bytes are copied and how far src's
     * position moves follow put(java.nio.ByteBuffer).
     */
    public ByteBuffer put(ByteBuffer src) {
        return put(src.buf());
    }

    public abstract ByteBuffer put(byte[] src, int offset, int length);

    public ByteBuffer put(byte[] src) {
        return put(src, 0, src.length);
    }

    public abstract ByteBuffer compact();

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (isDirect()) {
            buf.append("DirectBuffer");
        } else {
            buf.append("HeapBuffer");
        }
        buf.append("[pos=");
        buf.append(position());
        buf.append(" lim=");
        buf.append(limit());
        buf.append(" cap=");
        buf.append(capacity());
        buf.append(": ");
        buf.append(getHexDump());
        buf.append(']');
        return buf.toString();
    }

    /**
     * Hashes only the remaining bytes, walking from limit - 1 down to position with absolute gets.
     * Two buffers with the same remaining content therefore hash alike whatever their positions or
     * capacities, as equals requires. For example, remaining {1, 2} gives h = 31*1 + 2 = 33, then
     * 31*33 + 1 = 1024.
     */
    @Override
    public int hashCode() {
        int h = 1;
        int p = position();
        for (int i = limit() - 1; i >= p; i--) {
            h = 31 * h + get(i);
        }
        return h;
    }

    /**
     * Equal when the remaining byte sequences match; positions, limits, capacity, byte order and
     * extra are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteBuffer)) {
            return false;
        }

        ByteBuffer that = (ByteBuffer) o;
        if (this.remaining() != that.remaining()) {
            return false;
        }

        int p = this.position();
        // i and j walk back from each buffer's own limit, so the remaining regions are aligned at
        // their ends, which also aligns their starts because the lengths already match.
        for (int i = this.limit() - 1, j = that.limit() - 1; i >= p; i--, j--) {
            byte v1 = this.get(i);
            byte v2 = that.get(j);
            if (v1 != v2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by remaining content: the first differing byte decides, compared as signed values, so
     * 0x80 (-128) sorts before 0x01. When one region is a prefix of the other, the shorter sorts
     * first, so {1,2} against {1,2,3} gives -1.
     */
    public int compareTo(ByteBuffer that) {
        int n = this.position() + Math.min(this.remaining(), that.remaining());
        for (int i = this.position(), j = that.position(); i < n; i++, j++) {
            byte v1 = this.get(i);
            byte v2 = that.get(j);
            if (v1 == v2) {
                continue;
            }
            if (v1 < v2) {
                return -1;
            }

            return +1;
        }
        return this.remaining() - that.remaining();
    }

    public abstract ByteOrder order();

    public abstract ByteBuffer order(ByteOrder bo);

    public abstract char getChar();

    public abstract ByteBuffer putChar(char value);

    public abstract char getChar(int index);

    public abstract ByteBuffer putChar(int index, char value);

    public abstract CharBuffer asCharBuffer();

    public abstract short getShort();

    /**
     * The 0xffff mask turns short -1 into 65535; getUnsignedInt does the same for int with
     * 0xffffffffL.
     */
    public int getUnsignedShort() {
        return getShort() & 0xffff;
    }

    public abstract ByteBuffer putShort(short value);

    public abstract short getShort(int index);

    public int getUnsignedShort(int index) {
        return getShort(index) & 0xffff;
    }

    public abstract ByteBuffer putShort(int index, short value);

    public abstract ShortBuffer asShortBuffer();

    public abstract int getInt();

    public long getUnsignedInt() {
        return getInt() & 0xffffffffL;
    }

    public abstract ByteBuffer putInt(int value);

    public abstract int getInt(int index);

    public long getUnsignedInt(int index) {
        return getInt(index) & 0xffffffffL;
    }

    public abstract ByteBuffer putInt(int index, int value);

    public abstract IntBuffer asIntBuffer();

    public abstract long getLong();

    public abstract ByteBuffer putLong(long value);

    public abstract long getLong(int index);

    public abstract ByteBuffer putLong(int index, long value);

    public abstract LongBuffer asLongBuffer();

    public abstract float getFloat();

    public abstract ByteBuffer putFloat(float value);

    public abstract float getFloat(int index);

    public abstract ByteBuffer putFloat(int index, float value);

    public abstract FloatBuffer asFloatBuffer();

    public abstract double getDouble();

    public abstract ByteBuffer putDouble(double value);

    public abstract double getDouble(int index);

    public abstract ByteBuffer putDouble(int index, double value);

    public abstract DoubleBuffer asDoubleBuffer();

    /**
     * The stream reads through this buffer and moves its position, so stream reads and buffer
     * reads interleave. mark ignores readlimit and maps straight onto the buffer's mark, and reset
     * onto its reset.
     */
    public InputStream asInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                return ByteBuffer.this.remaining();
            }

            @Override
            public synchronized void mark(int readlimit) {
                ByteBuffer.this.mark();
            }

            @Override
            public boolean markSupported() {
                return true;
            }

            @Override
            public int read() {
                // Returns -1 as end of stream once position reaches limit; & 0xff keeps byte
                // values in 0..255 as InputStream requires.
                if (ByteBuffer.this.hasRemaining()) {
                    return ByteBuffer.this.get() & 0xff;
                } else {
                    return -1;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) {
                int remaining = ByteBuffer.this.remaining();
                if (remaining > 0) {
                    // Copies at most what remains, so a short read returns fewer than len bytes
                    // instead of failing.
                    int readBytes = Math.min(remaining, len);
                    ByteBuffer.this.get(b, off, readBytes);
                    return readBytes;
                } else {
                    return -1;
                }
            }

            @Override
            public synchronized void reset() {
                ByteBuffer.this.reset();
            }

            @Override
            public long skip(long n) {
                // Counts above Integer.MAX_VALUE cannot be cast safely, so they skip everything
                // left; smaller counts are capped at remaining.
                int bytes;
                if (n > Integer.MAX_VALUE) {
                    bytes = ByteBuffer.this.remaining();
                } else {
                    bytes = Math.min(ByteBuffer.this.remaining(), (int) n);
                }
                ByteBuffer.this.skip(bytes);
                return bytes;
            }
        };
    }

    /**
     * Writes go through put, so they follow this buffer's auto-expand setting and advance its
     * position.
     */
    public OutputStream asOutputStream() {
        return new OutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                ByteBuffer.this.put(b, off, len);
            }

            @Override
            public void write(int b) {
                ByteBuffer.this.put((byte) b);
            }
        };
    }

    public String getHexDump() {
        return ByteBufferHexDumper.getHexdump(this);
    }

    ////////////////////////////////
    // String getters and putters //
    ////////////////////////////////

    public String getString(CharsetDecoder decoder)
            throws CharacterCodingException {
        // Reads a NUL-terminated string from position. It scans for the terminator, narrows the
        // limit to the text, decodes it, then leaves position just past the terminator. With
        // nothing remaining it returns an empty string and moves nothing.
        if (!hasRemaining()) {
            return "";
        }

        // Any charset whose name starts with UTF-16 (UTF-16, UTF-16BE, UTF-16LE) uses a terminator
        // of two zero bytes, read in byte pairs.
        boolean utf16 = decoder.charset().name().startsWith("UTF-16");

        int oldPos = position();
        int oldLimit = limit();
        int end;

        if (!utf16) {
            while (hasRemaining()) {
                if (get() == 0) {
                    break;
                }
            }

            end = position();
            // Without a terminator the scan stops at the old limit and every byte read is text; if
            // the last byte read is 0, it is the terminator and is cut off. For example, bytes
            // 'a','b',0,'c' from 0 stop the scan at 3, the limit becomes 2, "ab" is decoded, and
            // position ends at 3 with 'c' unread.
            if (end == oldLimit && get(end - 1) != 0) {
                limit(end);
            } else {
                limit(end - 1);
            }
        } else {
            while (remaining() >= 2) {
                boolean highZero = (get() == 0);
                boolean lowZero = (get() == 0);
                if (highZero && lowZero) {
                    break;
                }
            }

            end = position();
            // When the pair scan ran out at the old limit or one byte before it, the limit goes to
            // end; otherwise the last pair read is the terminator and is cut off. A trailing odd
            // byte stays unread.
            if (end == oldLimit || end == oldLimit - 1) {
                limit(end);
            } else {
                limit(end - 2);
            }
        }

        // An empty text, such as a terminator right at position, still moves position past the
        // terminator before returning.
        position(oldPos);
        if (!hasRemaining()) {
            limit(oldLimit);
            position(end);
            return "";
        }
        // Resetting keeps state from an earlier use of this decoder out of this decode.
        decoder.reset();

        // The first output size is remaining bytes times average chars per byte, plus one: 10
        // bytes at 1.0 give 11 chars. Each overflow grows the output by that amount again.
        int expectedLength = (int) (remaining() * decoder.averageCharsPerByte()) + 1;
        CharBuffer out = CharBuffer.allocate(expectedLength);
        for (;;) {
            CoderResult cr;
            // decode runs with endOfInput true; once input is used up, flush drains the decoder,
            // and underflow from either means all output is produced.
            if (hasRemaining()) {
                cr = decoder.decode(buf(), out, true);
            } else {
                cr = decoder.flush(out);
            }

            if (cr.isUnderflow()) {
                break;
            }

            if (cr.isOverflow()) {
                CharBuffer o = CharBuffer.allocate(out.capacity()
                        + expectedLength);
                out.flip();
                o.put(out);
                out = o;
                continue;
            }

            if (cr.isError()) {
                // Revert the buffer back to the previous state.
                limit(oldLimit);
                position(oldPos);
                cr.throwException();
            }
        }

        // Restores the limit narrowed for decoding and puts position at end, past the terminator,
        // not where the decoder stopped.
        limit(oldLimit);
        position(end);
        return out.flip().toString();
    }

    /**
     * Reads a string from a fixed field of fieldSize bytes. The text ends at the first NUL (two
     * zero bytes for UTF-16) or at the field end, and position always ends at the field end. For
     * example, fieldSize 8 holding 'h','i',0 and five other bytes gives "hi" and advances 8.
     */
    public String getString(int fieldSize, CharsetDecoder decoder)
            throws CharacterCodingException {
        checkFieldSize(fieldSize);

        if (fieldSize == 0) {
            return "";
        }

        if (!hasRemaining()) {
            return "";
        }

        boolean utf16 = decoder.charset().name().startsWith("UTF-16");

        // UTF-16 text is read in byte pairs, and an odd field cannot be split into pairs.
        if (utf16 && ((fieldSize & 1) != 0)) {
            throw new IllegalArgumentException("fieldSize is not even.");
        }

        int oldPos = position();
        int oldLimit = limit();
        int end = position() + fieldSize;

        // The whole field must be present before any byte is read, so the underflow leaves
        // position untouched.
        if (oldLimit < end) {
            throw new BufferUnderflowException();
        }

        int i;

        if (!utf16) {
            for (i = 0; i < fieldSize; i++) {
                if (get() == 0) {
                    break;
                }
            }

            // i reaching fieldSize means no terminator was found, so the whole field is text;
            // otherwise position() - 1 drops the NUL just read.
            if (i == fieldSize) {
                limit(end);
            } else {
                limit(position() - 1);
            }
        } else {
            for (i = 0; i < fieldSize; i += 2) {
                boolean highZero = (get() == 0);
                boolean lowZero = (get() == 0);
                if (highZero && lowZero) {
                    break;
                }
            }

            if (i == fieldSize) {
                limit(end);
            } else {
                limit(position() - 2);
            }
        }

        // Even an empty text consumes the whole field.
        position(oldPos);
        if (!hasRemaining()) {
            limit(oldLimit);
            position(end);
            return "";
        }
        decoder.reset();

        int expectedLength = (int) (remaining() * decoder.averageCharsPerByte()) + 1;
        CharBuffer out = CharBuffer.allocate(expectedLength);
        for (;;) {
            CoderResult cr;
            if (hasRemaining()) {
                cr = decoder.decode(buf(), out, true);
            } else {
                cr = decoder.flush(out);
            }

            if (cr.isUnderflow()) {
                break;
            }

            if (cr.isOverflow()) {
                CharBuffer o = CharBuffer.allocate(out.capacity()
                        + expectedLength);
                out.flip();
                o.put(out);
                out = o;
                continue;
            }

            if (cr.isError()) {
                // Revert the buffer back to the previous state.
                limit(oldLimit);
                position(oldPos);
                cr.throwException();
            }
        }

        limit(oldLimit);
        position(end);
        return out.flip().toString();
    }

    /**
     * Encodes val at position with no terminator or length, and an empty val writes nothing. With
     * auto-expand on, the first overflow grows the buffer by an average-bytes-per-char estimate
     * for the unencoded rest, the second by a max-bytes-per-char estimate, and a third throws
     * RuntimeException. Without auto-expand, an overflow throws BufferOverflowException from
     * throwException.
     */
    public ByteBuffer putString(CharSequence val, CharsetEncoder encoder)
            throws CharacterCodingException {
        if (val.length() == 0) {
            return this;
        }

        CharBuffer in = CharBuffer.wrap(val);
        encoder.reset();

        int expandedState = 0;

        for (;;) {
            CoderResult cr;
            // buf() is fetched on every pass, so the encoder writes into whatever nio buffer the
            // buffer holds at that point, including after an expand.
            if (in.hasRemaining()) {
                cr = encoder.encode(in, buf(), true);
            } else {
                cr = encoder.flush(buf());
            }

            if (cr.isUnderflow()) {
                break;
            }
            if (cr.isOverflow()) {
                if (isAutoExpand()) {
                    // For example, 10 unencoded chars at 2.0 bytes per char ask for 20 more bytes.
                    switch (expandedState) {
                    case 0:
                        autoExpand((int) Math.ceil(in.remaining()
                                * encoder.averageBytesPerChar()));
                        expandedState++;
                        break;
                    case 1:
                        autoExpand((int) Math.ceil(in.remaining()
                                * encoder.maxBytesPerChar()));
                        expandedState++;
                        break;
                    default:
                        throw new RuntimeException("Expanded by "
                                + (int) Math.ceil(in.remaining()
                                        * encoder.maxBytesPerChar())
                                + " but that wasn't enough for '" + val + "'");
                    }
                    continue;
                }
            } else {
                expandedState = 0;
            }
            cr.throwException();
        }
        return this;
    }

    /**
     * Writes val into a fixed field of fieldSize bytes. Text that does not fit is cut off without
     * error, one NUL (two zero bytes for UTF-16) follows when room is left, and position always
     * ends at the field end, leaving later field bytes as they were. For example, fieldSize 6 and
     * "abc" in a one-byte charset write 'a','b','c',0 and skip 2 bytes.
     */
    public ByteBuffer putString(CharSequence val, int fieldSize,
            CharsetEncoder encoder) throws CharacterCodingException {
        checkFieldSize(fieldSize);

        if (fieldSize == 0)
            return this;

        // Expanding first lets an auto-expanding buffer pass the check below; a fixed buffer
        // throws BufferOverflowException when the field would pass its limit.
        autoExpand(fieldSize);

        boolean utf16 = encoder.charset().name().startsWith("UTF-16");

        if (utf16 && ((fieldSize & 1) != 0)) {
            throw new IllegalArgumentException("fieldSize is not even.");
        }

        int oldLimit = limit();
        int end = position() + fieldSize;

        if (oldLimit < end) {
            throw new BufferOverflowException();
        }

        // An empty val still gets its terminator, and the rest of the field is skipped.
        if (val.length() == 0) {
            if (!utf16) {
                put((byte) 0x00);
            } else {
                put((byte) 0x00);
                put((byte) 0x00);
            }
            position(end);
            return this;
        }

        CharBuffer in = CharBuffer.wrap(val);
        // With the limit at the field end, an overflow means the field is full, which the loop
        // treats like completion.
        limit(end);
        encoder.reset();

        for (;;) {
            CoderResult cr;
            if (in.hasRemaining()) {
                cr = encoder.encode(in, buf(), true);
            } else {
                cr = encoder.flush(buf());
            }

            if (cr.isUnderflow() || cr.isOverflow()) {
                break;
            }
            cr.throwException();
        }

        limit(oldLimit);

        // The terminator is written only if the encoded text left room, so a full field carries no
        // NUL.
        if (position() < end) {
            if (!utf16) {
                put((byte) 0x00);
            } else {
                put((byte) 0x00);
                put((byte) 0x00);
            }
        }

        position(end);
        return this;
    }

    /**
     * Uses a 2-byte length prefix.
     */
    public String getPrefixedString(CharsetDecoder decoder)
            throws CharacterCodingException {
        return getPrefixedString(2, decoder);
    }

    /**
     * Reads a string whose encoded byte length, not char count, is stored in a 1-, 2- or 4-byte
     * prefix. prefixedDataAvailable first checks that prefix and data are both present without
     * moving position, and it throws for other prefix sizes, so the switch needs no default.
     * Position ends just past the data.
     */
    public String getPrefixedString(int prefixLength, CharsetDecoder decoder)
            throws CharacterCodingException {
        if (!prefixedDataAvailable(prefixLength)) {
            throw new BufferUnderflowException();
        }

        int fieldSize = 0;

        switch (prefixLength) {
        case 1:
            // 1- and 2-byte lengths are read unsigned, up to 255 and 65535. A 4-byte length is a
            // signed int, which prefixedDataAvailable has already rejected when negative.
            fieldSize = getUnsigned();
            break;
        case 2:
            fieldSize = getUnsignedShort();
            break;
        case 4:
            fieldSize = getInt();
            break;
        }

        if (fieldSize == 0) {
            return "";
        }

        boolean utf16 = decoder.charset().name().startsWith("UTF-16");

        if (utf16 && ((fieldSize & 1) != 0)) {
            throw new BufferDataException(
                    "fieldSize is not even for a UTF-16 string.");
        }

        int oldLimit = limit();
        int end = position() + fieldSize;

        if (oldLimit < end) {
            throw new BufferUnderflowException();
        }

        // The limit stops the decoder at the field end so following bytes are not decoded; it is
        // restored afterwards.
        limit(end);
        decoder.reset();

        int expectedLength = (int) (remaining() * decoder.averageCharsPerByte()) + 1;
        CharBuffer out = CharBuffer.allocate(expectedLength);
        for (;;) {
            CoderResult cr;
            if (hasRemaining()) {
                cr = decoder.decode(buf(), out, true);
            } else {
                cr = decoder.flush(out);
            }

            if (cr.isUnderflow()) {
                break;
            }

            if (cr.isOverflow()) {
                CharBuffer o = CharBuffer.allocate(out.capacity()
                        + expectedLength);
                out.flip();
                o.put(out);
                out = o;
                continue;
            }

            cr.throwException();
        }

        limit(oldLimit);
        position(end);
        return out.flip().toString();
    }

    public ByteBuffer putPrefixedString(CharSequence in, CharsetEncoder encoder)
            throws CharacterCodingException {
        return putPrefixedString(in, 2, 0, encoder);
    }

    public ByteBuffer putPrefixedString(CharSequence in, int prefixLength,
            CharsetEncoder encoder) throws CharacterCodingException {
        return putPrefixedString(in, prefixLength, 0, encoder);
    }

    public ByteBuffer putPrefixedString(CharSequence in, int prefixLength,
            int padding, CharsetEncoder encoder)
            throws CharacterCodingException {
        return putPrefixedString(in, prefixLength, padding, (byte) 0, encoder);
    }

    /**
     * Writes a length prefix, the encoded text and optional padding, with the prefix counting
     * every byte after it, padding included. It reserves the prefix with skip, encodes, pads, then
     * writes the length back in front. Unlike putString, every overflow with auto-expand grows the
     * buffer by the same expectedLength, with no limit on rounds.
     */
    public ByteBuffer putPrefixedString(CharSequence val, int prefixLength,
            int padding, byte padValue, CharsetEncoder encoder)
            throws CharacterCodingException {
        int maxLength;
        switch (prefixLength) {
        case 1:
            maxLength = 255;
            break;
        case 2:
            maxLength = 65535;
            break;
        case 4:
            maxLength = Integer.MAX_VALUE;
            break;
        default:
            throw new IllegalArgumentException("prefixLength: " + prefixLength);
        }

        // This checks chars before encoding; encoded bytes are checked again in the loop, since a
        // multi-byte charset can turn 200 chars into more than 255 bytes.
        if (val.length() > maxLength) {
            throw new IllegalArgumentException(
                    "The specified string is too long.");
        }
        // An empty string writes only a zero prefix, with no padding.
        if (val.length() == 0) {
            switch (prefixLength) {
            case 1:
                put((byte) 0);
                break;
            case 2:
                putShort((short) 0);
                break;
            case 4:
                putInt(0);
                break;
            }
            return this;
        }

        // padMask is padding - 1 for padding 2 or 4, and the fill adds padding - (length &
        // padMask) bytes. For example, padding 4 and 5 encoded bytes give 5 & 3 = 1, so 3 pad
        // bytes bring the data to 8. Padding 0 adds none; padding 1 always adds one.
        int padMask;
        switch (padding) {
        case 0:
        case 1:
            padMask = 0;
            break;
        case 2:
            padMask = 1;
            break;
        case 4:
            padMask = 3;
            break;
        default:
            throw new IllegalArgumentException("padding: " + padding);
        }

        CharBuffer in = CharBuffer.wrap(val);
        int expectedLength = (int) (in.remaining() * encoder
                .averageBytesPerChar()) + 1;

        skip(prefixLength); // make a room for the length field
        int oldPos = position();
        encoder.reset();

        for (;;) {
            CoderResult cr;
            if (in.hasRemaining()) {
                cr = encoder.encode(in, buf(), true);
            } else {
                cr = encoder.flush(buf());
            }

            if (position() - oldPos > maxLength) {
                throw new IllegalArgumentException(
                        "The specified string is too long.");
            }

            if (cr.isUnderflow()) {
                break;
            }
            if (cr.isOverflow() && isAutoExpand()) {
                autoExpand(expectedLength);
                continue;
            }
            cr.throwException();
        }

        // Write the length field
        fill(padValue, padding - ((position() - oldPos) & padMask));
        // length is measured after padding, so it includes the pad bytes; absolute puts write it
        // into the reserved room without moving position.
        int length = position() - oldPos;
        switch (prefixLength) {
        case 1:
            put(oldPos - 1, (byte) length);
            break;
        case 2:
            putShort(oldPos - 2, (short) length);
            break;
        case 4:
            putInt(oldPos - 4, length);
            break;
        }
        return this;
    }

    /**
     * Resolves classes through the calling thread's context class loader.
     */
    public Object getObject() throws ClassNotFoundException {
        return getObject(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Reads an object written by putObject: a 4-byte length, then a serialization stream whose
     * class descriptors use putObject's tagged format. The limit is narrowed to the object while
     * reading and restored in finally, and IOExceptions are wrapped in BufferDataException.
     */
    public Object getObject(final ClassLoader classLoader)
            throws ClassNotFoundException {
        if (!prefixedDataAvailable(4)) {
            throw new BufferUnderflowException();
        }

        // A Java serialization stream header alone takes 4 bytes, so a length of 4 or less cannot
        // hold an object.
        int length = getInt();
        if (length <= 4) {
            throw new BufferDataException(
                    "Object length should be greater than 4: " + length);
        }

        int oldLimit = limit();
        limit(position() + length);
        try {
            ObjectInputStream in = new ObjectInputStream(asInputStream()) {
                @Override
                protected ObjectStreamClass readClassDescriptor()
                        throws IOException, ClassNotFoundException {
                    // The tag byte comes from putObject: 0 is followed by a standard descriptor
                    // (primitive type names), and 1 by a class name that is loaded with
                    // classLoader and looked up locally, so the local class supplies the
                    // descriptor.
                    int type = read();
                    if (type < 0) {
                        throw new EOFException();
                    }
                    switch (type) {
                    case 0: // Primitive types
                        return super.readClassDescriptor();
                    case 1: // Non-primitive types
                        String className = readUTF();
                        Class<?> clazz =
                            Class.forName(className, true, classLoader);
                        return ObjectStreamClass.lookup(clazz);
                    default:
                        throw new StreamCorruptedException(
                                "Unexpected class descriptor type: " + type);
                    }
                }
                
                // Tries classLoader first without initializing the class, then falls back to
                // ObjectInputStream's default lookup.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    try {
                        return Class.forName(name, false, classLoader);
                    } catch (ClassNotFoundException ex) {
                        return super.resolveClass(desc);
                    }
                }
            };
            return in.readObject();
        } catch (IOException e) {
            throw new BufferDataException(e);
        } finally {
            limit(oldLimit);
        }
    }

    /**
     * Writes a 4-byte length, then the serialized object, with the length counting only the bytes
     * after the prefix. Non-primitive class descriptors are written as tag byte 1 plus the class
     * name only, so the reader must have the same classes; getObject reads this format.
     */
    public ByteBuffer putObject(Object o) {
        int oldPos = position();
        skip(4); // Make a room for the length field.
        try {
            ObjectOutputStream out = new ObjectOutputStream(asOutputStream()) {
                @Override
                protected void writeClassDescriptor(ObjectStreamClass desc)
                        throws IOException {
                    String className = desc.getName();
                    if (primitiveTypeNames.contains(className)) {
                        write(0);
                        super.writeClassDescriptor(desc);
                    } else {
                        write(1);
                        writeUTF(desc.getName());
                    }
                }
            };
            out.writeObject(o);
            out.flush();
        } catch (IOException e) {
            throw new BufferDataException(e);
        }

        // Fill the length field
        int newPos = position();
        // Goes back to the reserved room, writes newPos - oldPos - 4 there and returns to the end;
        // for example, a prefix at 100 and a stream ending at 164 store 60.
        position(oldPos);
        putInt(newPos - oldPos - 4);
        position(newPos);
        return this;
    }

    public boolean prefixedDataAvailable(int prefixLength) {
        return prefixedDataAvailable(prefixLength, Integer.MAX_VALUE);
    }

    /**
     * Peeks the length at position with absolute gets, so position never moves. For example,
     * prefix 2 with bytes 00 05 and three more bytes leaves 5 - 2 = 3, short of 5, so the result
     * is false. A negative 4-byte length, or one above maxDataLength, throws BufferDataException
     * instead of returning false.
     */
    public boolean prefixedDataAvailable(int prefixLength, int maxDataLength) {
        if (remaining() < prefixLength) {
            return false;
        }

        int dataLength;
        switch (prefixLength) {
        case 1:
            dataLength = getUnsigned(position());
            break;
        case 2:
            dataLength = getUnsignedShort(position());
            break;
        case 4:
            dataLength = getInt(position());
            break;
        default:
            throw new IllegalArgumentException("prefixLength: " + prefixLength);
        }

        if (dataLength < 0 || dataLength > maxDataLength) {
            throw new BufferDataException("dataLength: " + dataLength);
        }

        return remaining() - prefixLength >= dataLength;
    }

    //////////////////////////
    // Skip or fill methods //
    //////////////////////////

    public ByteBuffer skip(int size) {
        // With auto-expand on, room for size bytes is made first; otherwise the buffer is not
        // grown and position(int) handles a position past the limit.
        autoExpand(size);
        return position(position() + size);
    }

    /**
     * Writes size bytes at position in chunks of 8, 4, 2 and 1 to cut the number of put calls:
     * size 13 is one putLong (5 left), one putInt (1 left), no putShort and one put.
     */
    public ByteBuffer fill(byte value, int size) {
        autoExpand(size);
        int q = size >>> 3;
        int r = size & 7;

        if (q > 0) {
            int intValue = value | (value << 8) | (value << 16) | (value << 24);
            long longValue = intValue;
            longValue <<= 32;
            longValue |= intValue;

            for (int i = q; i > 0; i--) {
                putLong(longValue);
            }
        }

        q = r >>> 2;
        r = r & 3;

        if (q > 0) {
            int intValue = value | (value << 8) | (value << 16) | (value << 24);
            putInt(intValue);
        }

        q = r >> 1;
        r = r & 1;

        if (q > 0) {
            short shortValue = (short) (value | (value << 8));
            putShort(shortValue);
        }

        if (r > 0) {
            put(value);
        }

        return this;
    }

    /**
     * Position is restored in finally, so even a failing fill leaves position where it started;
     * any bytes already written stay.
     */
    public ByteBuffer fillAndReset(byte value, int size) {
        autoExpand(size);
        int pos = position();
        try {
            fill(value, size);
        } finally {
            position(pos);
        }
        return this;
    }

    /**
     * Same chunking as fill(byte, int), with zero values.
     */
    public ByteBuffer fill(int size) {
        autoExpand(size);
        int q = size >>> 3;
        int r = size & 7;

        for (int i = q; i > 0; i--) {
            putLong(0L);
        }

        q = r >>> 2;
        r = r & 3;

        if (q > 0) {
            putInt(0);
        }

        q = r >> 1;
        r = r & 1;

        if (q > 0) {
            putShort((short) 0);
        }

        if (r > 0) {
            put((byte) 0);
        }

        return this;
    }

    public ByteBuffer fillAndReset(int size) {
        autoExpand(size);
        int pos = position();
        try {
            fill(size);
        } finally {
            position(pos);
        }

        return this;
    }

    /**
     * With auto-expand off this does nothing, so any lack of room shows up in the write that
     * follows.
     */
    protected ByteBuffer autoExpand(int expectedRemaining) {
        if (isAutoExpand()) {
            expand(expectedRemaining);
        }
        return this;
    }

    protected ByteBuffer autoExpand(int pos, int expectedRemaining) {
        if (isAutoExpand()) {
            expand(pos, expectedRemaining);
        }
        return this;
    }

    /**
     * Zero is allowed, and the callers return an empty result for it.
     */
    private static void checkFieldSize(int fieldSize) {
        if (fieldSize < 0) {
            throw new IllegalArgumentException("fieldSize cannot be negative: "
                    + fieldSize);
        }
    }
}
