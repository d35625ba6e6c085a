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
 * keeps idle times in milliseconds (setIdleTimeInMillis), holds the write listeners and
 * tells them of queued, written and completed write requests, and reports the received bytes
 * that wait in the session's decoder buffer.
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoService;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.IoFilter.WriteRequest;

/**
 * Base session that keeps the attribute map, traffic counters, idle state and close state;
 * concrete sessions must supply updateTrafficMask and override close0 and write0 to do real
 * transport work, since the defaults here only complete the futures. Counters and idle fields are
 * plain fields updated by the increase methods, while the scheduled-write counters and the flush
 * flag are atomics.
 */
public abstract class BaseIoSession implements IoSession {
    
    /**
     * One shared listener added to every session's close future by the constructor: once the
     * session closes, both scheduled-write counters drop to zero, so bytes and requests still
     * pending at close are no longer reported.
     */
    private static final IoFutureListener SCHEDULED_COUNTER_RESETTER =
        new IoFutureListener() {
            public void operationComplete(IoFuture future) {
                BaseIoSession s = (BaseIoSession) future.getSession();
                s.scheduledWriteBytes.set(0);
                s.scheduledWriteRequests.set(0);
            }
        };
    
    /**
     * Held only around the check and set of closing in close(), so two concurrent close() calls
     * cannot both get through to close0().
     */
    private final Object lock = new Object();

    /**
     * Null values are never stored, because setAttribute with null removes the key; that is why
     * containsAttribute can just test get() for null.
     */
    private final Map<String, Object> attributes = Collections
            .synchronizedMap(new HashMap<String, Object>(8));

    private final long creationTime;

    private final CloseFuture closeFuture = new DefaultCloseFuture(this);
    
    /**
     * Changed from false to true only by compare-and-set, so exactly one caller wins the right to
     * schedule a flush.
     */
    private final AtomicBoolean scheduledForFlush = new AtomicBoolean();
    
    /**
     * Raised by increaseScheduledWriteBytes, lowered by increaseWrittenBytes, and zeroed when the
     * session closes.
     */
    private final AtomicInteger scheduledWriteBytes = new AtomicInteger();

    private final AtomicInteger scheduledWriteRequests = new AtomicInteger();

    /**
     * Volatile because close() sets it under the lock while isClosing() and write() read it
     * without the lock.
     */
    private volatile boolean closing;

    // Configuration variables
    private final CopyOnWriteArrayList<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();

    // idle times in milliseconds
    private int idleTimeForRead;

    private int idleTimeForWrite;

    private int idleTimeForBoth;

    /**
     * Kept in seconds, unlike the idle times; getWriteTimeoutInMillis converts it, so 30 gives
     * 30000.
     */
    private int writeTimeout;

    private TrafficMask trafficMask = TrafficMask.ALL;

    // Status variables
    private long readBytes;

    private long writtenBytes;

    private long readMessages;

    private long writtenMessages;

    private long lastReadTime;

    private long lastWriteTime;

    /**
     * Idle counts go back to 0 on any positive byte read or write of the matching kind and rise by
     * one on each increaseIdleCount, so isIdle means at least one idle event since the last
     * activity.
     */
    private int idleCountForBoth;

    private int idleCountForRead;

    private int idleCountForWrite;

    private long lastIdleTimeForBoth;

    private long lastIdleTimeForRead;

    private long lastIdleTimeForWrite;

    /**
     * A single clock reading seeds the creation time and every last-activity and last-idle time,
     * so a new session measures idleness from the moment it was built.
     */
    protected BaseIoSession() {
        creationTime = lastReadTime = lastWriteTime = lastIdleTimeForBoth = lastIdleTimeForRead = lastIdleTimeForWrite = System
                .currentTimeMillis();
        closeFuture.addListener(SCHEDULED_COUNTER_RESETTER);
    }

    public boolean isConnected() {
        return !closeFuture.isClosed();
    }

    public boolean isClosing() {
        return closing || closeFuture.isClosed();
    }

    public CloseFuture getCloseFuture() {
        return closeFuture;
    }
    
    public boolean isScheduledForFlush() {
        return scheduledForFlush.get();
    }
    
    /**
     * Returns true for a set only when this call changed false to true; a second caller sees false
     * and must not schedule again. Clearing always succeeds and returns true.
     */
    public boolean setScheduledForFlush(boolean flag) {
        if (flag) {
            return scheduledForFlush.compareAndSet(false, true);
        } else {
            scheduledForFlush.set(false);
            return true;
        }
    }

    /**
     * The first caller marks the session closing under the lock and runs close0 outside it; any
     * later call, or a call on an already closed session, returns the same future without running
     * close0 again.
     */
    public CloseFuture close() {
        synchronized (lock) {
            if (isClosing()) {
                return closeFuture;
            } else {
                closing = true;
            }
        }

        close0();
        return closeFuture;
    }

    /**
     * The default marks the future closed at once; sessions that close asynchronously override
     * this.
     */
    protected void close0() {
        closeFuture.setClosed();
    }

    public WriteFuture write(Object message) {
        return write(message, null);
    }

    /**
     * On a closing or closed session write0 is never called and an already not-written future
     * comes back. Otherwise the returned future is the same one carried in the WriteRequest, so
     * the transport completes the caller's future.
     */
    public WriteFuture write(Object message, SocketAddress remoteAddress) {
        if (isClosing() ) {
            return DefaultWriteFuture.newNotWrittenFuture(this);
        }

        WriteFuture future = new DefaultWriteFuture(this);
        write0(new WriteRequest(message, future, remoteAddress));

        return future;
    }

    /**
     * The default fails every request; transport sessions override this to queue the request.
     */
    protected void write0(WriteRequest writeRequest) {
        writeRequest.getFuture().setWritten(false);
    }

    /**
     * The attachment is an ordinary attribute, so setAttachment(null) removes it and its key
     * appears in getAttributeKeys.
     */
    public Object getAttachment() {
        return getAttribute("");
    }

    public Object setAttachment(Object attachment) {
        return setAttribute("", attachment);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public Object setAttribute(String key, Object value) {
        if (value == null) {
            return removeAttribute(key);
        } else {
            return attributes.put(key, value);
        }
    }

    public Object setAttribute(String key) {
        return setAttribute(key, Boolean.TRUE);
    }

    public Object removeAttribute(String key) {
        return attributes.remove(key);
    }

    public boolean containsAttribute(String key) {
        return getAttribute(key) != null;
    }

    /**
     * Copies the keys while holding the map's own monitor, because iterating a synchronized map's
     * key set needs that lock; callers get a snapshot they may iterate freely.
     */
    public Set<String> getAttributeKeys() {
        synchronized (attributes) {
            return new HashSet<String>(attributes.keySet());
        }
    }

    /**
     * Integer division truncates the stored milliseconds: 1500 ms reads as 1 second, 999 ms as 0.
     */
    public int getIdleTime(IdleStatus status) {
        return (int) (getIdleTimeInMillis(status) / 1000L);
    }

    public long getIdleTimeInMillis(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleTimeForBoth;

        if (status == IdleStatus.READER_IDLE)
            return idleTimeForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return idleTimeForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    /**
     * Converts seconds to milliseconds, so 30 is stored as 30000; the millisecond setter repeats
     * the negative check on the result.
     */
    public void setIdleTime(IdleStatus status, int idleTime) {
        if (idleTime < 0)
            throw new IllegalArgumentException("Illegal idle time: " + idleTime);

        setIdleTimeInMillis(status, idleTime * 1000);
    }

    /**
     * The negative check runs before the status lookup, so a negative value is reported even when
     * the status is unknown.
     */
    public void setIdleTimeInMillis(IdleStatus status, int idleTime) {
        if (idleTime < 0)
            throw new IllegalArgumentException("Illegal idle time: " + idleTime);

        if (status == IdleStatus.BOTH_IDLE)
            idleTimeForBoth = idleTime;
        else if (status == IdleStatus.READER_IDLE)
            idleTimeForRead = idleTime;
        else if (status == IdleStatus.WRITER_IDLE)
            idleTimeForWrite = idleTime;
        else
            throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    /**
     * addIfAbsent means a listener added twice is notified once. The copy-on-write list lets the
     * fire methods loop over a snapshot, so adding or clearing during a notification does not
     * disturb the running loop.
     */
    public void addWriteListener(IWriteListener writeListener) {
        writeListeners.addIfAbsent(writeListener);
    }

    public void clearWriteListeners() {
        writeListeners.clear();
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one stops the
     * rest and goes back to the caller. The same holds for the two fire methods below.
     */
    public void fireQueWriteRequest(WriteRequest writeRequest) {
        for (IWriteListener listener : writeListeners)
            listener.onQueWriteRequest(writeRequest);
    }

    public void fireWriteWriteRequest(WriteRequest writeRequest, long writeSize) {
        for (IWriteListener listener : writeListeners)
            listener.onWriteWriteRequest(writeRequest, writeSize);
    }

    public void fireCompleteWriteRequest(WriteRequest writeRequest) {
        for (IWriteListener listener : writeListeners)
            listener.onCompleteWriteRequest(writeRequest);
    }

    // Sessions that queue their write requests (sockets) give the id of the oldest one.
    public long getFirstWriteRequestId() {
        return -1;
    }

    // Received bytes that wait in the decoder (CumulativeProtocolDecoder) for the rest of a message.
    public long getMessageBytesWaiting() {
        // The decoder buffer is found by its full attribute key string; only a ByteBuffer value
        // counts, and its position is reported. No attribute, or a value of another type, gives 0.
        Object buf = getAttribute("org.apache.mina.filter.codec.CumulativeProtocolDecoder.Buffer");
        return buf instanceof ByteBuffer ? ((ByteBuffer) buf).position() : 0;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Multiplies as long, so even the largest int timeout converts without wrapping.
     */
    public long getWriteTimeoutInMillis() {
        return writeTimeout * 1000L;
    }

    public void setWriteTimeout(int writeTimeout) {
        if (writeTimeout < 0)
            throw new IllegalArgumentException("Illegal write timeout: "
                    + writeTimeout);
        this.writeTimeout = writeTimeout;
    }

    public TrafficMask getTrafficMask() {
        return trafficMask;
    }

    /**
     * Null is rejected. The early return compares by identity, so passing the current instance
     * skips updateTrafficMask, while an equal but different instance still triggers it.
     */
    public void setTrafficMask(TrafficMask trafficMask) {
        if (trafficMask == null) {
            throw new NullPointerException("trafficMask");
        }

        if (this.trafficMask == trafficMask) {
            return;
        }

        this.trafficMask = trafficMask;
        updateTrafficMask();
    }

    public void suspendRead() {
        // Clears only the read bit of the current mask: starting from ALL it leaves write-only,
        // and resumeRead ORs the bit back in.
        setTrafficMask(getTrafficMask().and(TrafficMask.READ.not()));
    }

    public void suspendWrite() {
        setTrafficMask(getTrafficMask().and(TrafficMask.WRITE.not()));
    }

    public void resumeRead() {
        setTrafficMask(getTrafficMask().or(TrafficMask.READ));
    }

    public void resumeWrite() {
        setTrafficMask(getTrafficMask().or(TrafficMask.WRITE));
    }

    protected abstract void updateTrafficMask();

    public long getReadBytes() {
        return readBytes;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    /**
     * Returns the same counter as getWrittenMessages.
     */
    public long getWrittenWriteRequests() {
        return writtenMessages;
    }

    public long getReadMessages() {
        return readMessages;
    }

    public long getWrittenMessages() {
        return writtenMessages;
    }
    
    public int getScheduledWriteBytes() {
        return scheduledWriteBytes.get();
    }
    
    public int getScheduledWriteRequests() {
        return scheduledWriteRequests.get();
    }

    /**
     * Zero or negative increments change nothing. A real read resets the both and reader idle
     * counts, but not the writer count.
     */
    public void increaseReadBytes(int increment) {
        if (increment > 0) {
            readBytes += increment;
            lastReadTime = System.currentTimeMillis();
            idleCountForBoth = 0;
            idleCountForRead = 0;
        }
    }

    public void increaseWrittenBytes(int increment) {
        if (increment > 0) {
            writtenBytes += increment;
            lastWriteTime = System.currentTimeMillis();
            idleCountForBoth = 0;
            idleCountForWrite = 0;
            
            // Written bytes are taken off the scheduled total; for example, 100 scheduled and 60
            // written leaves 40.
            scheduledWriteBytes.addAndGet(-increment);
        }
    }
    
    /**
     * Message counters move the last-activity time but do not reset idle counts; only the byte
     * counters do that.
     */
    public void increaseReadMessages() {
        readMessages++;
        lastReadTime = System.currentTimeMillis();
    }

    public void increaseWrittenMessages() {
        writtenMessages++;
        lastWriteTime = System.currentTimeMillis();
        // Each written message takes one request off the scheduled count, pairing with
        // increaseScheduledWriteRequests.
        scheduledWriteRequests.decrementAndGet();
    }
    
    public void increaseScheduledWriteBytes(int increment) {
        scheduledWriteBytes.addAndGet(increment);
    }

    public void increaseScheduledWriteRequests() {
        scheduledWriteRequests.incrementAndGet();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastIoTime() {
        // Uses the later of the two timestamps, so either a read or a write counts as I/O.
        return Math.max(lastReadTime, lastWriteTime);
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public boolean isIdle(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleCountForBoth > 0;

        if (status == IdleStatus.READER_IDLE)
            return idleCountForRead > 0;

        if (status == IdleStatus.WRITER_IDLE)
            return idleCountForWrite > 0;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public int getIdleCount(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleCountForBoth;

        if (status == IdleStatus.READER_IDLE)
            return idleCountForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return idleCountForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public long getLastIdleTime(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return lastIdleTimeForBoth;

        if (status == IdleStatus.READER_IDLE)
            return lastIdleTimeForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return lastIdleTimeForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    /**
     * Each call adds one and stamps the time for that status; two reader-idle events without a
     * read leave the count at 2 and isIdle(READER_IDLE) true.
     */
    public void increaseIdleCount(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE) {
            idleCountForBoth++;
            lastIdleTimeForBoth = System.currentTimeMillis();
        } else if (status == IdleStatus.READER_IDLE) {
            idleCountForRead++;
            lastIdleTimeForRead = System.currentTimeMillis();
        } else if (status == IdleStatus.WRITER_IDLE) {
            idleCountForWrite++;
            lastIdleTimeForWrite = System.currentTimeMillis();
        } else
            throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    @Override
    public String toString() {
        // Built from IoSession getters that concrete sessions implement.
        return "(" + getTransportType() + ", R: " + getRemoteAddress()
                + ", L: " + getLocalAddress() + ", S: " + getServiceAddress()
                + ')';
    }
}
