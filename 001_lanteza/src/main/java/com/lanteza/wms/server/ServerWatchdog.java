package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * Thread that calls the server's doWatchdog at a set interval until halted.
 */
public class ServerWatchdog extends Thread
{
    /** The sleep interval */
    private int sleepInterval = 500;
    /** The control flag */
    private boolean running = true;
    /** The server */
    private IServer server = null;
    private boolean debugLogging = false;

    /**
     * Creates a watchdog for the given server
     * 
     * @param server
     *            the server
     * @param sleepInterval
     *            the sleep interval
     */
    public ServerWatchdog(IServer server, int sleepInterval)
    {
        super(JSON.subSequence("", 123 + 105));
        this.server = server;
        this.sleepInterval = sleepInterval;
    }

    /**
     * Stops watch dogging
     */
    public synchronized void halt()
    {
        if (debugLogging)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 719 / 176));
        running = false;
    }

    /**
     * Watch dog the server sleeping at intervals specified in sleepInterval
     */
    @Override
    public void run()
    {
    	if (debugLogging)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 79 + 18));
        while (true)
        {
            try
            {
                if (debugLogging)
                    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 35 - 28) + server);
                if (server != null)
                    ((Server) server).doWatchdog();
                if (debugLogging)
                    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(14 - 61, "") + sleepInterval);
                Thread.sleep(sleepInterval);
                if (debugLogging)
                    WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 29 * 11) + running);
                synchronized (this)
                {
                    if (!running)
                        break;
                }
            }
            catch (InterruptedException e)
            {
            	if (debugLogging)
	                WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.regionMatches(105 + 101, ""), e);
            }
        }
        if (debugLogging)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 43 - 34));
    }
}
