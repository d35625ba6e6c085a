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
 * a WriteRequest carries the id its session gives it when it is queued, and the id of
 * the client it is written for.
 */
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.filter.ReferenceCountingIoFilter;

/**
 * Defines a filter that is added to and removed from an IoFilterChain under a name, with hooks
 * before and after each step plus init and destroy. Its session events (created, opened, closed,
 * idle, exception, received, sent) and its outbound filterWrite and filterClose each receive a
 * NextFilter. NextFilter repeats those events without its own argument, so a filter passes an
 * event on by calling the method of the same name on it. Outbound data travels as a WriteRequest,
 * which bundles the message with a future, an optional destination, and a write id and client id
 * that stay -1 until set.
 */
public interface IoFilter {
    void init() throws Exception;

    void destroy() throws Exception;

    void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter)
            throws Exception;

    void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter)
            throws Exception;

    void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter)
            throws Exception;

    void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter)
            throws Exception;

    void sessionCreated(NextFilter nextFilter, IoSession session)
            throws Exception;

    void sessionOpened(NextFilter nextFilter, IoSession session)
            throws Exception;

    void sessionClosed(NextFilter nextFilter, IoSession session)
            throws Exception;

    void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status)
            throws Exception;

    void exceptionCaught(NextFilter nextFilter, IoSession session,
            Throwable cause) throws Exception;

    void messageReceived(NextFilter nextFilter, IoSession session,
            Object message) throws Exception;

    void messageSent(NextFilter nextFilter, IoSession session, Object message)
            throws Exception;

    void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

    void filterWrite(NextFilter nextFilter, IoSession session,
            WriteRequest writeRequest) throws Exception;

    public interface NextFilter {
        void sessionCreated(IoSession session);

        void sessionOpened(IoSession session);

        void sessionClosed(IoSession session);

        void sessionIdle(IoSession session, IdleStatus status);

        void exceptionCaught(IoSession session, Throwable cause);

        void messageReceived(IoSession session, Object message);

        void messageSent(IoSession session, Object message);

        void filterWrite(IoSession session, WriteRequest writeRequest);

        void filterClose(IoSession session);
    }

    public static class WriteRequest {
        /**
         * A single future shared by every request built without one. It reports not written,
         * ignores setWritten, has no session and is its own lock. Both join forms return at once,
         * and the timed join and isReady report true.
         */
        private static final WriteFuture UNUSED_FUTURE = new WriteFuture() {
            public boolean isWritten() {
                return false;
            }

            public void setWritten(boolean written) {
            }

            public IoSession getSession() {
                return null;
            }

            public void join() {
            }

            public boolean join(long timeoutInMillis) {
                return true;
            }

            public boolean isReady() {
                return true;
            }

            // Adding or removing a listener always throws IllegalStateException, so code that
            // registers listeners on getFuture() must build the request with a real future.
            public void addListener(IoFutureListener listener) {
                throw new IllegalStateException(
                        "You can't add a listener to a dummy future.");
            }

            public void removeListener(IoFutureListener listener) {
                throw new IllegalStateException(
                        "You can't add a listener to a dummy future.");
            }

            public Object getLock() {
                return this;
            }
        };

        /**
         * Never null: the full constructor rejects a null message, which also lets toString call
         * it without a check.
         */
        private final Object message;

        private final WriteFuture future;

        /**
         * May be null; the one- and two-argument constructors always pass null here.
         */
        private final SocketAddress destination;

        /**
         * -1 until setWriteId is called. The setter accepts any value and may be called again, and
         * the last call wins.
         */
        private long writeId = -1;

        /**
         * -1 until setClientId is called; no range is checked.
         */
        private int clientId = -1;

        public WriteRequest(Object message) {
            this(message, null, null);
        }

        public WriteRequest(Object message, WriteFuture future) {
            this(message, future, null);
        }

        /**
         * The other constructors delegate here. For example, new WriteRequest("x") yields the
         * shared no-op future, a null destination, write id -1 and client id -1. A null message
         * throws NullPointerException("message") before any field is set.
         */
        public WriteRequest(Object message, WriteFuture future,
                SocketAddress destination) {
            if (message == null) {
                throw new NullPointerException("message");
            }

            if (future == null) {
                // Swapping in the shared future means getFuture never returns null, so callers
                // need no null check.
                future = UNUSED_FUTURE;
            }

            this.message = message;
            this.future = future;
            this.destination = destination;
        }

        public WriteFuture getFuture() {
            return future;
        }

        public Object getMessage() {
            return message;
        }

        public SocketAddress getDestination() {
            return destination;
        }

        public long getWriteId() {
            return writeId;
        }

        public void setWriteId(long writeId) {
            this.writeId = writeId;
        }

        public int getClientId() {
            return clientId;
        }

        public void setClientId(int clientId) {
            this.clientId = clientId;
        }

        /**
         * The text comes only from the message; the ids, destination and future are not shown.
         */
        @Override
        public String toString() {
            return message.toString();
        }
    }
}
