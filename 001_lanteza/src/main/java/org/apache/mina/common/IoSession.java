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
 * adds write listeners, the id of the first queued write request, the received bytes
 * waiting for decoding and idle times in milliseconds.
 */
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;

/**
 * Defines what a session exposes: its service, handler, config and filter chain, writes and closes
 * that return futures, an attachment and string-keyed attributes, and its addresses. It also
 * covers idle and write-timeout settings, traffic-mask suspend and resume, and counters,
 * timestamps and idle statistics. Beyond these it offers write listeners, the id of the first
 * queued write request, and a count of received bytes still waiting.
 */
public interface IoSession {

    IoService getService();

    IoServiceConfig getServiceConfig();

    IoHandler getHandler();

    IoSessionConfig getConfig();

    IoFilterChain getFilterChain();

    WriteFuture write(Object message);

    CloseFuture close();

    Object getAttachment();

    Object setAttachment(Object attachment);

    Object getAttribute(String key);

    Object setAttribute(String key, Object value);

    Object setAttribute(String key);

    Object removeAttribute(String key);

    boolean containsAttribute(String key);

    Set<String> getAttributeKeys();

    TransportType getTransportType();

    boolean isConnected();

    boolean isClosing();

    CloseFuture getCloseFuture();

    SocketAddress getRemoteAddress();

    SocketAddress getLocalAddress();

    SocketAddress getServiceAddress();

    /**
     * Idle time can be read per IdleStatus as an int or, through getIdleTimeInMillis, as a long in
     * milliseconds.
     */
    int getIdleTime(IdleStatus status);

    long getIdleTimeInMillis(IdleStatus status);

    void setIdleTime(IdleStatus status, int idleTime);

    /**
     * Like idle time, the write timeout has an int getter and a long millisecond getter, but only
     * the int form can be set.
     */
    int getWriteTimeout();

    long getWriteTimeoutInMillis();

    void setWriteTimeout(int writeTimeout);

    TrafficMask getTrafficMask();

    void setTrafficMask(TrafficMask trafficMask);

    void suspendRead();

    void suspendWrite();

    void resumeRead();

    void resumeWrite();

    long getReadBytes();

    long getWrittenBytes();

    long getReadMessages();

    long getWrittenMessages();

    long getWrittenWriteRequests();

    /**
     * Counts of scheduled requests and bytes are int, while the cumulative counters above are
     * long.
     */
    int getScheduledWriteRequests();

    int getScheduledWriteBytes();

    long getCreationTime();

    long getLastIoTime();

    long getLastReadTime();

    long getLastWriteTime();

    boolean isIdle(IdleStatus status);

    int getIdleCount(IdleStatus status);

    long getLastIdleTime(IdleStatus status);

    /**
     * The millisecond value is an int, so at most 2,147,483,647 ms (about 24.8 days) can be given.
     */
    void setIdleTimeInMillis(IdleStatus status, int idleTimeInMillis);

    /**
     * Listeners can only be cleared all together with clearWriteListeners; the interface has no
     * call to remove a single one.
     */
    void addWriteListener(IWriteListener writeListener);

    void clearWriteListeners();

    /**
     * Returned as a long, the same type as WriteRequest.getWriteId, so the two can be compared
     * directly.
     */
    long getFirstWriteRequestId();

    long getMessageBytesWaiting();
}
