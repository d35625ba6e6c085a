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
 * adds the read buffer size, the size a session's first read buffer has.
 */
package org.apache.mina.transport.socket.nio;

import java.net.Socket;

import org.apache.mina.common.IoSessionConfig;

/**
 * Describes the socket options a session can carry: address reuse, kernel receive and send buffer
 * sizes, traffic class, keep-alive, inline out-of-band data, linger and TCP no-delay, plus the
 * size of a session's first read buffer. SocketSessionConfigImpl keeps these values in fields as
 * defaults for new sessions. The session's own config reads and writes them on its live socket,
 * and SocketSessionImpl copies the first into the second when a session is created.
 */
public interface SocketSessionConfig extends IoSessionConfig {
    boolean isReuseAddress();

    void setReuseAddress(boolean reuseAddress);

    int getReceiveBufferSize();

    void setReceiveBufferSize(int receiveBufferSize);

    int getSendBufferSize();

    void setSendBufferSize(int sendBufferSize);

    int getTrafficClass();

    void setTrafficClass(int trafficClass);

    /**
     * Not a socket option: the session uses it only to size its reads, and only a value above zero
     * is copied when a session starts.
     */
    int getReadBufferSize();

    void setReadBufferSize(int readBufferSize);

    boolean isKeepAlive();

    void setKeepAlive(boolean keepAlive);

    boolean isOobInline();

    void setOobInline(boolean oobInline);

    /**
     * A negative value means linger is off, both as a default and when the session applies it.
     */
    int getSoLinger();

    void setSoLinger(int soLinger);

    boolean isTcpNoDelay();

    void setTcpNoDelay(boolean tcpNoDelay);
}
